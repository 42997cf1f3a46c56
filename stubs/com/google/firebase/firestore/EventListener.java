// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): the callback of a
// snapshot listener; value is null when error is not.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
