/*
 * Contract for a farm's batches and for the users attached to each batch. It loads, saves,
 * archives and observes batches per farm, and manages batch users through the shared
 * BaseDataSource callbacks. Creation reports only the new batch id, and most removals and updates
 * return nothing, so callers learn of changes through observers or notifyDataChanged.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchRecords
import com.sydarix.app.data.models.BatchUser

interface BatchDataSource {

    interface LoadBatchesCallback {
        fun onBatchesLoaded(batches: List<Batch>)
        fun onDataNotAvailable()
    }

    interface CreateBatchCallback {
        fun onBatchCreated(batchId: String)
    }

    interface DataUpdatedListener {
        fun onDataUpdated()
    }

    interface GetBatchCallback {
        fun onBatchLoaded(batch: Batch)
        fun onDataNotAvailable()
    }

    /**
     * LoadBatchesCallback has no error method, so onDataNotAvailable is its only outcome other
     * than success.
     */
    fun getAllBatches(farmId: String, callback: LoadBatchesCallback)

    fun getArchivedBatches(farmId: String, callback: LoadBatchesCallback)

    fun saveBatch(batch: Batch, callback: CreateBatchCallback)

    fun getBatch(batchId: String, callback: GetBatchCallback)

    fun addUser(users: BatchUser, callback: BaseDataSource.DataItemCallback<String>)

    fun removeUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String>)

    fun updateBatchUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<BatchUser>)

    fun getBatchUser(batchId: String, userId: String, callback: BaseDataSource.DataItemCallback<BatchUser>)

    fun getBatchUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>)

    /**
     * Observes the users of one batch.
     */
    fun observeBatchesUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>);

    fun deleteBatch(batchId: String)

    fun deleteAllBatchUsers(batchId: String)

    fun closeBatch(batchId: String)

    fun updateBatch(batch: Batch)

    fun observeOtherBatches(farmId: String, callback: LoadBatchesCallback)

    fun observeMyBatches(farmId: String, callback: LoadBatchesCallback)

    fun deleteAllMyBatches(farmId: String)

    fun deleteAllOtherBatches(farmId: String)

    /**
     * Takes a Kotlin lambda instead of a callback interface, and takes no farm or batch id.
     */
    fun getTodayRecords(onResults: (BatchRecords) -> Unit)

    fun notifyDataChanged()

    fun refreshBatches()

    /**
     * thenNotify chooses whether clearing the in-memory cache is followed by a change
     * notification.
     */
    fun clearMemoryCache(thenNotify: Boolean)
}
