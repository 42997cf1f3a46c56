// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): the entry point
// to one in-process document store shared by the whole app.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final DocumentStore store = new DocumentStore();

    private FirebaseFirestore() {
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** A top-level collection, e.g. "batches". */
    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(store, PathUtil.checkSegment(collectionPath, "collection"));
    }
}
