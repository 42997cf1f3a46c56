// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): whether a
// listener also hears changes that touch only a snapshot's metadata. Writes here are never
// pending, so no such change happens and both values listen alike.
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
