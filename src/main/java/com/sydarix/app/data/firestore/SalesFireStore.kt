/*
 * Stores sales in Firestore, one document per sale under the sale's id, and reads them by farm, by
 * batch or by id. observeData attaches a live listener to a farm's sales and then starts a one-off
 * migration. The migration loads the farm's batches, fetches each batch's sales through getAll,
 * and writes back through updateData any sale that lacks a farm id. saveData and updateData both
 * write the whole sale under its id, so they behave alike.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.BaseDataSource.DataItemCallback
import com.sydarix.app.data.BaseDataSource.DataLoadCallback
import com.sydarix.app.data.SalesDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Sale

class SalesFireStore : SalesDataSource {

    private val db: CollectionReference = FirebaseFirestore.getInstance().collection("sales")
    /**
     * Only migrateSales reads this, to find which batches belong to a farm.
     */
    private val batchDb: CollectionReference = FirebaseFirestore.getInstance().collection("batches")

    override fun observeData(callback: DataLoadCallback<Sale>, vararg referenceIds: String) {
        // The first reference id is taken as the farm id. The listener stays registered and fires
        // on metadata-only changes too.
        db.whereEqualTo("farmId", referenceIds[0])
            .addSnapshotListener(MetadataChanges.INCLUDE) { queriedData, firebaseFirestoreException ->
                queriedData?.let {
                    // Snapshots that still hold unconfirmed local writes are skipped. With
                    // MetadataChanges.INCLUDE, a later metadata-only snapshot delivers the same
                    // data once the server acknowledges the write.
                    if (!it.metadata.hasPendingWrites()) {
                        val sales = mutableListOf<Sale>()
                        for (document in it) {
                            val foundObject = document.toObject(Sale::class.java)
                            sales.add(foundObject)
                        }
                        callback.onDataLoaded(sales)
                    }
                }
            }
        // Sales that the migration fixes come back to the callback through the listener registered
        // above.
        migrateSales(referenceIds[0])
    }

    override fun getAll(batchId: String, callback: DataLoadCallback<Sale>) {
        db.whereEqualTo("batchId", batchId).get()
            .addOnCompleteListener { queriedData ->
                if (queriedData.isSuccessful) {
                    val sales = mutableListOf<Sale>()
                    for (document in queriedData.result!!) {
                        val foundObject = document.toObject(Sale::class.java)
                        sales.add(foundObject)
                    }
                    // A query with no matches ends in onEmptyData; a failed query ends in onError.
                    if (sales.size > 0) {
                        callback.onDataLoaded(sales)
                    } else {
                        callback.onEmptyData()
                    }
                } else {
                    callback.onError(queriedData.exception?.message ?: "Failed to load sales")
                }
            }
    }

    override fun getOne(
        id: String,
        batchId: String,
        callback: DataItemCallback<Sale>
    ) {
        // batchId is not used, since the sale is found by its id alone. A missing document and a
        // failed read both end in onDataItemNotAvailable.
        db.document(id).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val foundDataItem = task.result!!.toObject(Sale::class.java)
                if (foundDataItem != null) {
                    callback.onDataItemLoaded(foundDataItem)
                } else {
                    callback.onDataItemNotAvailable()
                }
            } else {
                callback.onDataItemNotAvailable()
            }
        }
    }

    override fun deleteAllData(batchId: String) {
    }

    override fun deleteDataItem(item: Sale, batchId: String) {
        db.document(item.id).delete()
    }

    override fun saveData(data: Sale) {
        // set replaces the whole document, and creates it if none exists.
        db.document(data.id).set(data)
    }

    override fun updateData(data: Sale) {
        db.document(data.id).set(data)
    }

    override fun getTotalSales(batchId: String, callback: SalesDataSource.OnTotalSales) {
    }

    override fun clearCache() {
        // no-op
    }

    override fun refreshData() {
    }

    override fun notifyDataChanged() {
    }

    // Fills in the missing farmId on the sales of every batch that belongs to the farm
    private fun migrateSales(farmId: String) {
        batchDb.whereEqualTo("farmId", farmId).get().addOnCompleteListener { queriedData ->
            if (queriedData.isSuccessful) {
                // Each batch triggers its own getAll, so a farm with three batches issues three
                // sale queries.
                for (data in queriedData.result!!) {
                    updateSales(data.toObject(Batch::class.java))
                }
            }
        }
    }
    private fun updateSales(batch: Batch) {
        getAll(batch.id, object : DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                for (sale in data) {
                    // Null and empty farm ids both count as missing. Sales that already carry a
                    // farm id are left alone, so repeating the migration writes nothing.
                    if (sale.farmId == null || sale.farmId == "") {
                        sale.farmId = batch.farmId
                        updateData(sale)
                    }
                }
            }
            // A batch without sales, or a failed query, leaves nothing to migrate.
            override fun onEmptyData() {}
            override fun onError(message: String) {}
        })
    }

}
