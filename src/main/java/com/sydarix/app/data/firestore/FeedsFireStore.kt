/*
 * Stores Feeds records in the "feeding" Firestore collection under each record's own id, and reads
 * older Feeding records from the "feeds" collection. Writes and deletes call onSuccess only after
 * Firestore reports success; on failure no callback is made. Listing by batch keeps a live
 * snapshot listener, so its callback can run many times as data changes, while listing older
 * records is a single read.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.FeedsDataSource
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds

class FeedsFireStore: FeedsDataSource {

    private val db = FirebaseFirestore.getInstance().collection("feeding")
    private val oldDb = FirebaseFirestore.getInstance().collection("feeds")

    /**
     * Set replaces the whole document, so creating with an id that already exists overwrites that
     * record, the same as updateFeeds.
     */
    override fun createFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit) {
        db.document(feeds.id).set(feeds)
            .addOnSuccessListener { onSuccess(feeds) }
    }

    override fun listFeeds(batchId: String, onSuccess: (List<Feeds>) -> Unit) {
        // INCLUDE also delivers metadata-only events; the check below drops snapshots holding
        // unconfirmed local writes, so callers see a list only once the server has confirmed it.
        db.whereEqualTo("batchId",batchId).addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, ex ->
            if (snapshot != null && !snapshot.metadata.hasPendingWrites()) {
                onSuccess(snapshot.toObjects(Feeds::class.java))
            }
        }
    }

    override fun listOldFeeds(batchId: String, onSuccess: (List<Feeding>) -> Unit) {
        // A one-shot read rather than a listener, so later changes to these records are not
        // reported.
        oldDb.whereEqualTo("batchId",batchId).get().addOnSuccessListener {
            if (it != null) {
                onSuccess(it.toObjects(Feeding::class.java))
            }
        }
    }

    override fun updateFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit) {
        db.document(feeds.id).set(feeds)
            .addOnSuccessListener { onSuccess(feeds) }
    }

    override fun deleteFeeds(feeds: Feeds, onSuccess: () -> Unit) {
        db.document(feeds.id).delete()
            .addOnSuccessListener { onSuccess() }
    }

    override fun getFeeds(id: String, onSuccess: (Feeds) -> Unit) {

    }
}
