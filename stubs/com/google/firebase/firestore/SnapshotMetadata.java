// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): how fresh a
// snapshot is. Writes go straight into the in-process store, so none is ever pending.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    static final SnapshotMetadata CONFIRMED = new SnapshotMetadata();

    private SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
