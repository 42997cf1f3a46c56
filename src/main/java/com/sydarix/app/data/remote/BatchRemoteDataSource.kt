/*
 * Keeps batches in a map held by the companion object, keyed by batch id and shared by every
 * instance. saveBatch and updateBatch put a batch into that map, and deleteBatch removes one by
 * id. getAllBatches replies through onDataNotAvailable, and most other overrides have empty
 * bodies. Callers get one instance through the companion's lazily created instance property.
 */
package com.sydarix.app.data.remote

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchRecords
import com.sydarix.app.data.models.BatchUser

/**
 * Remote data source for batches, currently backed by an in-memory map.
 */
class BatchRemoteDataSource private constructor() : BatchDataSource {

    /**
     * Calls onDataNotAvailable on every call, without reading the map.
     */
    override fun getAllBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        return callback.onDataNotAvailable()
    }


    override fun observeMyBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {

    }

    override fun observeOtherBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {

    }

    override fun getArchivedBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {

    }

    override fun observeBatchesUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {

    }


    override fun saveBatch(batch: Batch, callback: BatchDataSource.CreateBatchCallback) {
        // Keys by batch.id, so saving a batch whose id is already stored replaces the earlier
        // entry.
        BATCHES_SERVICE_DATA!![batch.id] = batch
    }

    override fun updateBatch(batch: Batch) {
        // Does the same as saveBatch: it inserts the batch, or replaces the entry with the same
        // id.
        BATCHES_SERVICE_DATA!!.apply {
            put(batch.id, batch)
        }
    }

    override fun deleteBatch(batchId: String) {
        // Removing an id that is not in the map leaves the map unchanged.
        BATCHES_SERVICE_DATA!!.remove(batchId)
    }

    override fun deleteAllMyBatches(farmId: String) {

    }

    override fun deleteAllOtherBatches(farmId: String) {

    }



    override fun getBatch(batchId: String, callback: BatchDataSource.GetBatchCallback) {
        BATCHES_SERVICE_DATA!![batchId]
    }

    override fun getBatchUser(batchId: String, userId: String, callback: BaseDataSource.DataItemCallback<BatchUser>) {

    }

    override fun getBatchUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {

    }

    override fun updateBatchUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<BatchUser>) {
    }

    override fun deleteAllBatchUsers(batchId: String) {

    }

    override fun closeBatch(batchId: String) {
    }

    override fun notifyDataChanged() {
    }

    override fun removeUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
    }

    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {
        TODO("Not yet implemented")
    }

    override fun addUser(users: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
    }
    override fun refreshBatches() {
    }

    override fun clearMemoryCache(notify: Boolean) {
    }


    companion object {

        private val SERVICE_LATENCY_IN_MILLIS = 3000

        /**
         * LinkedHashMap keeps insertion order, and replacing an existing key keeps that key's
         * original position. The field is declared nullable, so each use above goes through !!.
         */
        private var BATCHES_SERVICE_DATA: MutableMap<String, Batch>? = LinkedHashMap(2)
        private var INSTANCE: BatchRemoteDataSource? = null

        /**
         * Runs once, when the companion object is initialized, and passes two fixed sets of batch
         * values to addBatch.
         */
        init {
            addBatch("2017-08-08", "House One", "Biyinzika", 2500, 4000.0, "Layers")
            addBatch("2017-07-07", "House Two", "UgaChick", 2000, 3000.0, "Broilers")
        }

        /**
         * Creates the instance on first read and returns that same object on later reads.
         */
        val instance: BatchRemoteDataSource?
            get() {
                if (INSTANCE == null) {
                    INSTANCE = BatchRemoteDataSource()
                }
                return INSTANCE
            }

        private fun addBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String) {
        }
    }
}
