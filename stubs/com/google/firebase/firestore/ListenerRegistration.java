// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): the handle of a
// snapshot listener; remove() stops further events.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
