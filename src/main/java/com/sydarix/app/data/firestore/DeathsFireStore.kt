/*
 * Stores Death records as documents in the Firestore "deaths" collection, each keyed by its id,
 * and reads them back by the "batchId" field. Reads finish inside Firestore completion or snapshot
 * listeners and report through BaseDataSource callbacks, so no result comes back from the call
 * itself. Writes attach no completion listener.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.BaseDataSource.DataItemCallback
import com.sydarix.app.data.BaseDataSource.DataLoadCallback
import com.sydarix.app.data.DeathDataSource
import com.sydarix.app.data.models.Death

class DeathsFireStore: DeathDataSource {

    private val db = FirebaseFirestore.getInstance().collection("deaths")
    override fun getAll(batchId: String, callback: DataLoadCallback<Death>) {

        // A failed query and a query with no matches both end in onEmptyData. For example, three
        // matching documents give onDataLoaded with a three-item list.
        db.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (it.isSuccessful) {
                val list = mutableListOf<Death>()
                for (item in it.result!!) {
                    list.add(item.toObject(Death::class.java))
                }
                if (list.size > 0)
                    callback.onDataLoaded(list)
                else callback.onEmptyData()
            } else {
                callback.onEmptyData()
            }
        }
    }

    override fun getOne(id: String, batchId: String, callback: DataItemCallback<Death>) {
        db.document(id).get().addOnCompleteListener {
            // Three cases all become null here and end in onDataItemNotAvailable: a failed read, a
            // missing document, and a null from toObject. batchId plays no part in the lookup.
            val data = if (it.isSuccessful) it.result?.toObject(Death::class.java) else null
            if (data != null) {
                callback.onDataItemLoaded(data)
            } else {
                callback.onDataItemNotAvailable()
            }
        }
    }

    override fun saveData(data: Death) {
        db.document(data.id).set(data)
    }

    /**
     * Makes the same call as saveData: set replaces the whole document at data.id rather than
     * merging fields.
     */
    override fun updateData(data: Death) {
        db.document(data.id).set(data)
    }

    override fun deleteDataItem(item: Death, batchId: String) {
        db.document(item.id).delete()
    }

    override fun observeData(callback: DataLoadCallback<Death>, vararg referenceIds: String) {

        // Only referenceIds[0] is used, so extra ids are ignored and an empty vararg throws before
        // any listener is added. Unlike getAll, an empty match calls onDataLoaded with an empty
        // list. A snapshot that is null because of an error calls nothing.
        db.whereEqualTo("batchId", referenceIds[0])
            .addSnapshotListener(MetadataChanges.INCLUDE) { value, error ->
                value?.let {
                    // skip snapshots carrying local writes not yet committed to the server
                    if (!value.metadata.hasPendingWrites()) {
                        val list = mutableListOf<Death>()
                        for (item in value) {
                            list.add(item.toObject(Death::class.java))
                        }
                        callback.onDataLoaded(list)
                    }
                }
            }
    }

    override fun refreshData() {
    }

    override fun notifyDataChanged() {
    }

    override fun clearCache() {
    }

    override fun deleteAllData(batchId: String) {
    }

    override fun getMortalityRate(batchId: String, callback: DeathDataSource.OnMortalityRate) {
    }
}
