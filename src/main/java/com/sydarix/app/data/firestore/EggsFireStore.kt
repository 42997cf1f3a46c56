/*
 * Keeps Eggs records in the Firestore "eggs" collection, one document per record id. List queries
 * and the live listener filter on the "batchId" field. Each read answers through a BaseDataSource
 * callback once Firestore completes. saveData, updateData and deleteDataItem attach no completion
 * listener, so callers learn nothing about a write's outcome.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.BaseDataSource.DataItemCallback
import com.sydarix.app.data.BaseDataSource.DataLoadCallback
import com.sydarix.app.data.EggsDataSource
import com.sydarix.app.data.models.Eggs

class EggsFireStore : EggsDataSource {

    /**
     * Created once per instance, and every read and write below goes through this reference.
     */
    private val db = FirebaseFirestore.getInstance().collection("eggs")

    override fun getAll(batchId: String, callback: DataLoadCallback<Eggs>) {

        // Success with at least one document gives onDataLoaded. Success with none, or any
        // failure, gives onEmptyData.
        db.whereEqualTo("batchId", batchId)
            .get().addOnCompleteListener {
                if (it.isSuccessful) {
                    val list = mutableListOf<Eggs>()
                    for (item in it.result!!) {
                        list.add(item.toObject(Eggs::class.java))
                    }
                    if (list.size > 0)
                        callback.onDataLoaded(list)
                    else callback.onEmptyData()
                } else {
                    callback.onEmptyData()
                }
            }
    }

    override fun getOne(id: String, batchId: String, callback: DataItemCallback<Eggs>) {
        db.document(id).get().addOnCompleteListener {
            // A failed read ends in onDataItemNotAvailable, and so does a document that is missing
            // or does not convert. Only the id is used, not batchId.
            if (it.isSuccessful) {
                val data = it.result?.toObject(Eggs::class.java)
                if (data != null) callback.onDataItemLoaded(data)
                else callback.onDataItemNotAvailable()
            } else {
                callback.onDataItemNotAvailable()
            }
        }
    }

    /**
     * saveData and updateData both call set with the full object, so either one overwrites an
     * existing document with the same id.
     */
    override fun saveData(data: Eggs) {
        db.document(data.id).set(data)
    }

    override fun updateData(data: Eggs) {
        db.document(data.id).set(data)
    }

    /**
     * Deletes by item.id alone, so batchId does not narrow the delete.
     */
    override fun deleteDataItem(item: Eggs, batchId: String) {
        db.document(item.id).delete()
    }

    override fun observeData(callback: DataLoadCallback<Eggs>, vararg referenceIds: String) {
        // Reads only referenceIds[0] as the batch id. With MetadataChanges.INCLUDE the listener
        // also fires on metadata-only changes. So once a pending local write is confirmed, a fresh
        // snapshot without pending writes arrives and is delivered, even when it is empty.
        db.whereEqualTo("batchId", referenceIds[0])
            .addSnapshotListener(MetadataChanges.INCLUDE) { value, error ->
                value?.let {
                    // skip snapshots carrying local writes not yet committed to the server
                    if (!value.metadata.hasPendingWrites()) {
                        val list = mutableListOf<Eggs>()
                        for (item in value) {
                            list.add(item.toObject(Eggs::class.java))
                        }
                        callback.onDataLoaded(list)
                    }
                }
            }
    }

    override fun refreshData() {
        // do nothing
    }

    override fun notifyDataChanged() {
        // do nothing
    }

    override fun clearCache() {
        // do nothing

    }

    override fun deleteAllData(batchId: String) {
    }

    override fun getTotalEggs(batchId: String, callback: EggsDataSource.OnEggsTotal) {
    }
}
