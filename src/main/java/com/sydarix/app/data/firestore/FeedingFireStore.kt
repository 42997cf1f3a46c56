/*
 * Reads and writes Feeding documents in the top-level "feeds" collection, each keyed by its id and
 * tied to a batch through its batchId field. getAll and observeData select by batchId, while
 * getOne, saveData, updateData and deleteDataItem address a single document by id. Save, update
 * and delete start the write with no completion listener, so callers get no result from them, and
 * changes reach callers through observeData. Reads use the default source, which can answer from
 * the local cache when the server can't be reached.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.FeedingDataSource
import com.sydarix.app.data.models.Feeding

class FeedingFireStore : FeedingDataSource {
    private val db = FirebaseFirestore.getInstance().collection("feeds")

    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Feeding>) {
        // An empty batch goes to onEmptyData, not to onDataLoaded.
        db.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (it.isSuccessful) {
                val feeds = arrayListOf<Feeding>()
                for (task in it.result!!) {
                    feeds.add(task.toObject<Feeding>(Feeding::class.java))
                }
                if (feeds.size > 0) {
                    callback.onDataLoaded(feeds)
                } else {
                    callback.onEmptyData()
                }
            } else {
                // The Firestore error message is passed on when there is one.
                callback.onError(it.exception?.message ?: "Failed to load feedings")
            }
        }
    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Feeding>) {
        // batchId is not used; the document is looked up by id alone, and a missing document is
        // reported as not available.
        db.document(id).get().addOnCompleteListener {
            if (it.isSuccessful) {
                val feeding = it.result?.toObject<Feeding>(Feeding::class.java)
                if (feeding != null) {
                    callback.onDataItemLoaded(feeding)
                } else {
                    callback.onDataItemNotAvailable()
                }
            } else {
                callback.onDataItemNotAvailable()
            }
        }
    }

    override fun saveData(data: Feeding) {
        // set replaces the whole document, so saving an existing id overwrites it.
        db.document(data.id).set(data)
    }

    override fun updateData(data: Feeding) {
        // Identical to saveData: a full replace keyed by data.id.
        db.document(data.id).set(data)
    }

    override fun deleteDataItem(item: Feeding, batchId: String) {
        // batchId is not used; the document is deleted by id alone.
        db.document(item.id).delete()
    }

    override fun deleteAllData(batchId: String) {

    }

    override fun refreshData() {

    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Feeding>, vararg referenceIds: String) {
        // referenceIds[0] is the batch id and must be present.
        db.whereEqualTo("batchId", referenceIds[0])
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, e ->
                if (snapshot != null) {
                    // Snapshots that still hold unconfirmed local writes are skipped. Unlike
                    // getAll, an empty batch is delivered as an empty list to onDataLoaded.
                    if (!snapshot.metadata.hasPendingWrites()) {
                        val feeds = arrayListOf<Feeding>()
                        for (task in snapshot) {
                            feeds.add(task.toObject<Feeding>(Feeding::class.java))
                        }
                        callback.onDataLoaded(feeds)
                    }
                }
            }
    }

    override fun getMortalityRate(batchId: String, callback: FeedingDataSource.OnMortalityRate) {

    }

    override fun notifyDataChanged() {

    }

    override fun clearCache() {

    }
}
