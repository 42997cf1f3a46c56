// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): where a get()
// reads from. The in-process store is both server and cache, so every source reads the same data.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
