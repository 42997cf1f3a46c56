// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): how set() writes.
// Only merge() is called: the given fields are written and the document's other fields stay.
package com.google.firebase.firestore;

public final class SetOptions {

    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
