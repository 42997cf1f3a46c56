/*
 * Stores batches and their users through BatchDao and serves them to callers through
 * BatchDataSource and to the sync engine through Syncable. Each callback method runs its DAO work
 * on the disk IO executor and then posts the result or the not-available signal through the
 * main-thread executor. Saving, updating or deleting a batch then calls sync(), which hands this
 * object to the Sync singleton. The Syncable hooks (getNew, getUpdated, getTrash and the handle
 * methods) call the DAO directly on whatever thread invokes them. Instances come only from
 * getInstance, so the process shares one source and one DAO.
 */
package com.sydarix.app.data.local

import com.google.gson.Gson
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.local.dao.BatchDao
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchRecords
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.sync.Sync
import com.sydarix.app.data.sync.Syncable
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.executors.AppExecutors
import org.json.JSONArray
import org.json.JSONException

class BatchLocalDataSource private constructor(
    private val mAppExecutors: AppExecutors,
    private val batchDao: BatchDao
) : BatchDataSource, Syncable<Batch> {

    override fun notifyDataChanged() {

    }

    /**
     * The farm's batches and those shared with the user. An empty result is reported as
     * onDataNotAvailable rather than as an empty list.
     */
    override fun getAllBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        val batchRunnable = Runnable {
            // The whole table is loaded and then filtered in memory, so the cost grows with every
            // stored batch and not only this farm's. The user id is read from preferences at run
            // time on the disk thread.
            val batches = batchDao.getAllBatches().filter { it.isListedOn(farmId, PreferenceUtils.userId) }
            // The list is computed on the disk thread and only read inside the posted block, so
            // the callback always runs on the main thread with a finished list.
            mAppExecutors.mainThread().execute {
                if (batches.isNotEmpty()) {
                    callback.onBatchesLoaded(batches)
                } else {
                    callback.onDataNotAvailable()
                }
            }
        }

        mAppExecutors.diskIO().execute(batchRunnable)
    }

    override fun observeMyBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {

    }

    override fun observeOtherBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {

    }

    override fun notifyRepository() {

    }

    override fun getArchivedBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        val batchRunnable = Runnable {
            // Unlike getAllBatches, the farm filter runs inside the DAO query. An empty result is
            // again reported as onDataNotAvailable.
            val batches = batchDao.getArchivedBatches(farmId)
            mAppExecutors.mainThread().execute {
                if (batches.isNotEmpty()) {
                    callback.onBatchesLoaded(batches)
                } else {
                    callback.onDataNotAvailable()
                }
            }
        }

        mAppExecutors.diskIO().execute(batchRunnable)
    }

    override fun getBatch(batchId: String, callback: BatchDataSource.GetBatchCallback) {
        val batchRunnable = Runnable {
            val batch: Batch? = batchDao.getBatchById(batchId)
            mAppExecutors.mainThread().execute {
                // A null row means no batch with that id is stored locally.
                if (batch != null) callback.onBatchLoaded(batch) else callback.onDataNotAvailable()
            }
        }

        mAppExecutors.diskIO().execute(batchRunnable)
    }

    override fun saveBatch(batch: Batch, callback: BatchDataSource.CreateBatchCallback) {
        val batchRunnable = Runnable {
            batchDao.insertBatch(batch)

            mAppExecutors.mainThread().execute {
                // The id reported is the one already on the passed batch, not a value returned by
                // the insert. The callback is posted before sync() runs, so the caller can learn
                // of the creation before the push starts.
                callback.onBatchCreated(batch.id)
            }

            sync()
        }

        mAppExecutors.diskIO().execute(batchRunnable)

    }

    override fun updateBatch(batch: Batch) {
        val batchRunnable = Runnable {
            // The update is written locally first, so the sync that follows sees the changed row.
            batchDao.updateBatch(batch)
            sync()
        }

        mAppExecutors.diskIO().execute(batchRunnable)
    }

    override fun deleteAllMyBatches(farmId: String) {
        val batchRunnable = Runnable {
            // The rows are removed only locally, and no sync is started afterwards.
            batchDao.deleteAllMyBatches(farmId)
        }

        mAppExecutors.diskIO().execute(batchRunnable)
    }

    override fun deleteAllOtherBatches(farmId: String) {
        val batchRunnable = Runnable {
            batchDao.deleteSharedBatches(PreferenceUtils.userId)
        }

        mAppExecutors.diskIO().execute(batchRunnable)
    }

    override fun deleteBatch(batchId: String) {
        val batchRunnable = Runnable {
            // The batch row and its vaccination checks, deaths, eggs, expenses, feeds and sales,
            // all keyed by the same batch id, are removed one after another before a single sync.
            batchDao.deleteVaccinationChecks(batchId)
            batchDao.deleteBatchById(batchId)
            batchDao.deleteDeaths(batchId)
            batchDao.deleteEggs(batchId)
            batchDao.deleteExpenses(batchId)
            batchDao.deleteFeeds(batchId)
            batchDao.deleteSales(batchId)
            sync()
        }

        mAppExecutors.diskIO().execute(batchRunnable)
    }

    override fun closeBatch(batchId: String) {

    }


    override fun addUser(users: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        val runnable = Runnable {
            batchDao.addBatchUser(users)
            mAppExecutors.mainThread().execute {
                callback.onDataItemLoaded("")
            }
        }

        mAppExecutors.diskIO().execute(runnable)
    }

    override fun observeBatchesUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {

    }

    override fun removeUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        val runnable = Runnable {
            // The user link is matched by the batch id and user id pair, so other fields on the
            // passed object do not affect which row goes.
            batchDao.removeBatchUser(user.batchId, user.userId)
            mAppExecutors.mainThread().execute {
                callback.onDataItemLoaded("")
            }
        }

        mAppExecutors.diskIO().execute(runnable)
    }

    override fun getBatchUsers(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<BatchUser>
    ) {
        val runnable = Runnable {
            val users = batchDao.getBatchUsers(batchId)
            mAppExecutors.mainThread().execute {
                // The list is passed on even when it is empty; this method has no not-available
                // branch.
                callback.onDataLoaded(users)
            }
        }

        mAppExecutors.diskIO().execute(runnable)
    }

    override fun getBatchUser(
        batchId: String,
        userId: String,
        callback: BaseDataSource.DataItemCallback<BatchUser>
    ) {
        val runnable = Runnable {
            val user = batchDao.getBatchUser(batchId, userId)
            mAppExecutors.mainThread().execute {
                // A missing user link goes to onDataItemNotAvailable instead of onDataItemLoaded.
                user?.let {
                    callback.onDataItemLoaded(it)
                } ?: callback.onDataItemNotAvailable()

            }
        }

        mAppExecutors.diskIO().execute(runnable)
    }

    override fun updateBatchUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<BatchUser>) {
        val runnable = Runnable {
            batchDao.updateBatchUser(user)
            mAppExecutors.mainThread().execute {
                // The callback gets back the object that was passed in, not a fresh read of the
                // stored row.
                callback.onDataItemLoaded(user)
            }
        }

        mAppExecutors.diskIO().execute(runnable)
    }

    override fun deleteAllBatchUsers(batchId: String) {
        val runnable = Runnable {
            // The user links are cleared only locally, and no sync is started.
            batchDao.deleteALlBatchUsers(batchId)
        }

        mAppExecutors.diskIO().execute(runnable)
    }

    override fun refreshBatches() {

    }

    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {
        val runnable = Runnable {
            // The day is taken once, so all five queries for every batch use the same day even if
            // midnight passes during the loop.
            val day = DateUtils.today()
            val batchRecords  = BatchRecords()

            // Every stored batch is used here, with no farm or user filter, unlike getAllBatches.
            // Each batch costs five DAO queries, so three batches make fifteen, and their rows are
            // added to five flat lists.
            batchRecords.batches = batchDao.getAllBatches()
            for (batch in batchRecords.batches) {
                batchRecords.feeds.addAll(batchDao.todayFeeds(batch.id, day))
                batchRecords.water.addAll(batchDao.todayWater(batch.id, day))
                batchRecords.weight.addAll(batchDao.todayWeight(batch.id, day))
                batchRecords.mortality.addAll(batchDao.todayDeaths(batch.id, day))
                batchRecords.eggs.addAll(batchDao.todayEggs(batch.id, day))
            }

            mAppExecutors.mainThread().execute {
                onResults(batchRecords)
            }
        }

        mAppExecutors.diskIO().execute(runnable)
    }

    override fun clearMemoryCache(notify: Boolean) {

    }

    override fun getTable(): String {
        return "batches"
    }

    /**
     * This hook and the ones after it call the DAO on the calling thread, not through
     * mAppExecutors.
     */
    override fun getNew(): List<Batch> {
        return batchDao.getNew()
    }

    override fun getUpdated(): List<Batch> {
        return batchDao.getUpdated()
    }

    override fun getLocalData(): List<Batch> {
        return batchDao.getLocal()
    }

    override fun getTrash(): List<Long> {
        return batchDao.getTrash()
    }

    override fun getLastServerId(): Long {
        return  batchDao.getLastServerId()
    }

    override fun handleNewData(newData: JSONArray) {
        val gson = Gson()
        for (i in 0 until newData.length()) {
            try {
                // Each element is turned back into a JSON string and parsed by Gson into a Batch.
                val batch = gson.fromJson(newData.get(i).toString(), Batch::class.java)
                // The batch is rebuilt with the current preference farm id in place of the parsed
                // one, so every downloaded batch is stored under the active farm.
                val newBatch =
                    Batch(
                        batch.id,
                        batch.serverId,
                        batch.date,
                        batch.name,
                        batch.supplier,
                        batch.quantity,
                        batch.rate,
                        batch.type,
                        batch.age,
                        batch.vaccinationSchedule,
                        batch.status,
                        batch.lastModified,
                        batch.userId,
                        PreferenceUtils.farmId
                    )

                batchDao.insertBatch(newBatch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun handleModified(modified: JSONArray) {
        val gson = Gson()
        for (i in 0 until modified.length()) {
            try {
                val batch =
                    gson.fromJson(modified.get(i).toString(), Batch::class.java)
                // Unlike handleNewData, the parsed object is written as is, so its farm id comes
                // from the payload.
                batchDao.updateBatch(batch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun handleSynced(synced: JSONArray) {
        for (i in 0 until synced.length()) {
            try {
                // Each entry must carry id, serverId and lastModified. If a key is missing,
                // getString or getLong throws JSONException, and only that entry is skipped while
                // the loop goes on.
                val id = synced.getJSONObject(i).getString("id")
                val serverId = synced.getJSONObject(i).getLong("serverId")
                val lastModified = synced.getJSONObject(i).getLong("lastModified")
                // An id whose local row is gone (deleted meanwhile) is skipped.
                val batch = batchDao.getBatchById(id) ?: continue
                // Local fields are kept, serverId and lastModified come from the server, and the
                // farm id is reset to the active farm.
                val updatedBatch =
                    Batch(
                        batch.id,
                        serverId,
                        batch.date,
                        batch.name,
                        batch.supplier,
                        batch.quantity,
                        batch.rate,
                        batch.type,
                        batch.age,
                        batch.vaccinationSchedule,
                        batch.status,
                        lastModified,
                        batch.userId,
                        PreferenceUtils.farmId
                    )
                // The constructor takes no users, so they are copied over separately to keep them
                // on the rewritten row.
                updatedBatch.users = batch.users

                batchDao.updateBatch(updatedBatch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun handleUpdates(updates: JSONArray) {
        for (i in 0 until updates.length()) {
            try {
                val id = updates.getJSONObject(i).getString("id")
                val lastModified = updates.getJSONObject(i).getLong("lastModified")
                // Only lastModified changes here; serverId stays as stored. An id with no local
                // row is skipped.
                val batch = batchDao.getBatchById(id) ?: continue
                val updatedBatch =
                    Batch(
                        batch.id,
                        batch.serverId,
                        batch.date,
                        batch.name,
                        batch.supplier,
                        batch.quantity,
                        batch.rate,
                        batch.type,
                        batch.age,
                        batch.vaccinationSchedule,
                        batch.status,
                        lastModified,
                        batch.userId,
                        PreferenceUtils.farmId
                    )
                updatedBatch.users = batch.users

                batchDao.updateBatch(updatedBatch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    override fun handleTrash(trash: Array<String>) {
        for (id in trash) {
            // Only the batch rows are deleted. Their child records stay in place, unlike in
            // deleteBatch.
            batchDao.deleteBatchById(id)
        }
    }

    private fun sync() {
        // Passing this lets Sync call back into the Syncable hooks above.
        Sync.getInstance().sync(this )
    }

    companion object {

        /**
         * Volatile lets a thread that reads INSTANCE outside the lock see an instance that another
         * thread has fully built.
         */
        @Volatile
        private var INSTANCE: BatchLocalDataSource? = null

        fun getInstance(appExecutors: AppExecutors, batchDao: BatchDao): BatchLocalDataSource {
            // The second null check inside the lock stops two threads from both building an
            // instance. Once it exists, the arguments of later calls are ignored.
            if (INSTANCE == null) {
                synchronized(BatchLocalDataSource::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE =
                                BatchLocalDataSource(appExecutors, batchDao)
                    }
                }
            }

            return INSTANCE!!
        }
    }
}
