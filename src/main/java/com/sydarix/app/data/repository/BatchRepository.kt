package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchRecords
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.Logger

/**
 * Concrete implementation to load batches from the data sources into a cache.
 *
 * Obtained as a singleton through [getInstance].
 */
class BatchRepository
// Prevent direct instantiation.
private constructor(
        private val mBatchRemoteDataSource: BatchDataSource,
        private val mBatchLocalDataSource: BatchDataSource) : BatchDataSource {

    /**
     * Cached batches, mapped by farm id and then by batch id.
     */
    private var mCachedBatch: MutableMap<String, MutableMap<String, Batch>>? = null

    /**
     * Map used to cache batch users and their batch relationship
     */
    private var mCachedBatchUsers: MutableMap</*batchId*/String, MutableMap</*usersId*/String, BatchUser>>? = null

    /**
     * Marks the cache as invalid, to force an update the next time data is requested.
     */
    private var mCacheIsDirty = false

    /** Listens for batch data updated events.  */
    private var mListener: BatchDataSource.DataUpdatedListener? = null

    /**
     * Gets batches from cache if available, otherwise from the local data source,
     * and observes the remote data source for updates.
     */
    override fun getAllBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        // Respond immediately with cache if available and not dirty
        if (mCachedBatch != null && mCachedBatch!![farmId] != null && !mCacheIsDirty) {

            callback.onBatchesLoaded(mCachedBatch!!.values.flatMap { it.values }
                .filter { it.isListedOn(farmId, PreferenceUtils.userId) })

            // On a cache hit no remote observers are registered; they start only on the local-load
            // path below.
            return
        }

        // Query the local storage, then observe the remote data source.
        mBatchLocalDataSource.getAllBatches(farmId, object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                // The cache is rebuilt before the caller is told, so a getBatch issued from inside
                // the callback is answered from memory.
                refreshCache(batches)
                callback.onBatchesLoaded(batches)

                // there could be local batch that does not contain user id,
                // assign the current user to it
                for (batch in batches) {
                    if (batch.userId == null) {
                        batch.userId = PreferenceUtils.userId
                        val users = ArrayList<String>()
                        users.add(PreferenceUtils.userId)
                        batch.users = users
                        // Each updateBatch here clears the cache that refreshCache just rebuilt.
                        // It also fires the listener once for every batch without a user id.
                        updateBatch(batch)
                    }
                }
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }
        })

        // Both observers start on every call that misses the cache, and each remote update calls
        // back again. The caller should therefore expect onBatchesLoaded more than once: once from
        // local, then once per update of either group.
        observeMyBatches(farmId, callback)
        observeOtherBatches(farmId, callback)

    }

    override fun getArchivedBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        // Get archived batches from local source
        mBatchLocalDataSource.getArchivedBatches(farmId, object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                callback.onBatchesLoaded(batches)
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }
        })
    }

    // The same callback goes to both the local and remote writes, so onBatchCreated may be called
    // twice for one save.
    override fun saveBatch(batch: Batch, callback: BatchDataSource.CreateBatchCallback) {
        Logger.log(batch.id, "created", "this batch")

        // update local database
        mBatchLocalDataSource.saveBatch(batch, callback)
        // update remote database
        mBatchRemoteDataSource.saveBatch(batch, callback)

        // update memory cache
        addToCache(batch)

        // notify data changes
        notifyDataChanged()
    }

    // The whole batch cache is cleared rather than patched, for every farm. The map stays non-null
    // but empty, so the next getAllBatches misses on farmId and reloads from local.
    override fun updateBatch(batch: Batch) {
        Logger.log(batch.id, "updated", "this batch")
        // flush cache for update
        // this avoid incorrect display of data
        mCachedBatch?.clear()

        // update local database
        mBatchLocalDataSource.updateBatch(batch)
        // update remote database
        mBatchRemoteDataSource.updateBatch(batch)

        // notify data changes
        notifyDataChanged()
    }

    /**
     * Gets batch with the given id from the cache, the local data source if unavailable,
     * and the remote data source if both of them are unavailable
     */
    override fun getBatch(batchId: String, callback: BatchDataSource.GetBatchCallback) {

        val cachedBatch = getBatchWithId(batchId)

        // Respond immediately with cache if available
        if (cachedBatch != null) {
            callback.onBatchLoaded(cachedBatch)
            return
        }

        // Is the batches in the local data source? If not, query the network.
        mBatchLocalDataSource.getBatch(batchId, object : BatchDataSource.GetBatchCallback {
            // A local hit is returned without being cached; only a remote hit is added to memory.
            override fun onBatchLoaded(batch: Batch) {
                callback.onBatchLoaded(batch)
            }

            override fun onDataNotAvailable() {
                mBatchRemoteDataSource.getBatch(batchId, object : BatchDataSource.GetBatchCallback {
                    override fun onBatchLoaded(batch: Batch) {
                        // Do in memory cache update to keep the app UI up to date
                        addToCache(batch)
                        callback.onBatchLoaded(batch)
                    }

                    override fun onDataNotAvailable() {
                        callback.onDataNotAvailable()
                    }
                })
            }
        })
    }

    // The dirty flag is cleared again only when refreshCache runs.
    override fun refreshBatches() {
        mCacheIsDirty = true
    }

    // The cache is dropped without notifying the listener.
    override fun deleteBatch(batchId: String) {
        // delete from local & remote database
        mBatchLocalDataSource.deleteBatch(batchId)
        mBatchRemoteDataSource.deleteBatch(batchId)

        // no callback is given on success, simply delete cache
        clearMemoryCache(false)
    }

    override fun closeBatch(batchId: String) {

    }

    // Only the batch cache is dropped; cached batch users are kept.
    override fun clearMemoryCache(notify: Boolean) {
        mCachedBatch = null

        if (notify)
            notifyDataChanged()
    }

    // Only the single listener set through setDataUpdatedListener is called. With none set, this
    // does nothing.
    override fun notifyDataChanged() {
        if (mListener != null)
            mListener!!.onDataUpdated()
    }

    override fun deleteAllMyBatches(farmId: String) {}

    override fun deleteAllOtherBatches(farmId: String) {

    }

    override fun deleteAllBatchUsers(batchId: String) {

    }

    /**
     * Observes the user's batches on the remote data source, on each update
     * refreshes the local data source, then delegates the data with a callback
     */
    override fun observeMyBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        // A remote report of no data is treated as an empty list. refreshMyLocalDataSource then
        // deletes every local batch owned by the user for this farm and writes none back.
        mBatchRemoteDataSource.observeMyBatches(farmId, object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                refreshMyLocalDataSource(farmId, true, batches, callback)
            }

            override fun onDataNotAvailable() {
                refreshMyLocalDataSource(farmId, true, ArrayList(), callback)
            }
        })
    }

    /**
     * Observes other users' batches on the remote data source, on each update
     * refreshes the local data source, then delegates the data with a callback
     */
    override fun observeOtherBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        mBatchRemoteDataSource.observeOtherBatches(farmId, object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                // isMine = false makes the refresh delete and rewrite only other users' batches,
                // leaving the user's own local rows untouched.
                refreshMyLocalDataSource(farmId, false, batches, callback)
            }

            override fun onDataNotAvailable() {
                refreshMyLocalDataSource(farmId, false, ArrayList(), callback)
            }
        })
    }

    /**
     * Adds new user into the batch
     */
    override fun addUser(users: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        Logger.log(users.batchId, "added", users.name + " to this batch")
        // flush cache and force retrieve data
        if (mCachedBatchUsers != null) {
            mCachedBatchUsers!!.clear()
        }

        // update local database
        mBatchLocalDataSource.addUser(users, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {
                callback.onDataItemLoaded(data)

                // add user to cache
                addToCache(users)
            }

            override fun onError(message: String) {
                callback.onError(message)
            }

            override fun onDataItemNotAvailable() {

            }
        })

        // update remote database
        mBatchRemoteDataSource.addUser(users, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {

            }

            override fun onError(message: String) {

            }

            override fun onDataItemNotAvailable() {

            }
        })
    }

    /**
     * Removes user from the batch
     */
    override fun removeUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        Logger.log(user.batchId, "removed", user.name + " from this batch")
        // flush cache and force retrieve data
        if (mCachedBatchUsers != null) {
            mCachedBatchUsers!!.clear()
        }

        // remove from local db
        mBatchLocalDataSource.removeUser(user, callback)

        // synchronise removal with remote db
        mBatchRemoteDataSource.removeUser(user, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {

            }

            override fun onError(message: String) {

            }

            override fun onDataItemNotAvailable() {

            }
        })
    }

    // The observer is registered before reading. Its updates rewrite local users and the user
    // cache, but they never reach this callback.
    override fun getBatchUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {
        // includes realtime updates
        observeBatchesUsers(batchId, callback)

        if (mCachedBatchUsers != null && mCachedBatchUsers!![batchId] != null) {
            val cachedValues = mCachedBatchUsers!![batchId]!!.values
            callback.onDataLoaded(ArrayList(cachedValues))
        } else {
            mBatchLocalDataSource.getBatchUsers(batchId, object : BaseDataSource.DataLoadCallback<BatchUser> {
                override fun onDataLoaded(data: List<BatchUser>) {
                    // An empty local list is handled like onEmptyData and falls through to the
                    // remote source.
                    if (!data.isEmpty()) {
                        callback.onDataLoaded(data)
                        refreshUserCache(data)
                    } else {
                        fetchBatchUsersFromRemote(batchId, callback)
                    }
                }

                override fun onEmptyData() {
                    fetchBatchUsersFromRemote(batchId, callback)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            })
        }
    }

    private fun fetchBatchUsersFromRemote(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {
        mBatchRemoteDataSource.getBatchUsers(batchId, object : BaseDataSource.DataLoadCallback<BatchUser> {
            override fun onDataLoaded(data: List<BatchUser>) {
                // An empty remote result leaves the local rows untouched and reports onEmptyData.
                if (!data.isEmpty()) {
                    // synchronise local db with remote db
                    refreshUserLocalDataSource(batchId, data)
                    // return data
                    callback.onDataLoaded(data)
                } else {
                    callback.onEmptyData()
                }
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * Gets specific user batch
     */
    override fun getBatchUser(batchId: String, userId: String, callback: BaseDataSource.DataItemCallback<BatchUser>) {
        // includes realtime updates
        observeBatchesUsers(batchId, object : BaseDataSource.DataLoadCallback<BatchUser> {
            override fun onDataLoaded(data: List<BatchUser>) {

            }

            override fun onError(message: String) {

            }

            override fun onEmptyData() {

            }
        })

        // A user is served from cache only if both its batch entry and its own entry are present.
        if (mCachedBatchUsers != null && mCachedBatchUsers!![batchId] != null
                && mCachedBatchUsers!![batchId]!![userId] != null) {
            val user = mCachedBatchUsers!![batchId]!![userId]!!
            callback.onDataItemLoaded(user)
            return
        }

        // query local db, fall back to remote db if unavailable
        mBatchLocalDataSource.getBatchUser(batchId, userId, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
                // re-add in cache according to latest data, into the batch's cached list only:
                // getBatchUsers serves a cached list as all of the batch's users
                if (mCachedBatchUsers != null && mCachedBatchUsers!![batchId] != null) addToCache(data)
                callback.onDataItemLoaded(data)
            }

            override fun onError(message: String) {
                callback.onError(message)
            }

            override fun onDataItemNotAvailable() {
                getBatchUserFromRemote(batchId, userId, callback)
            }
        })
    }

    private fun getBatchUserFromRemote(batchId: String, userId: String,
                                       callback: BaseDataSource.DataItemCallback<BatchUser>) {
        mBatchRemoteDataSource.getBatchUser(batchId, userId, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
                callback.onDataItemLoaded(data)
            }

            override fun onError(message: String) {
                callback.onError(message)
            }

            override fun onDataItemNotAvailable() {
                callback.onDataItemNotAvailable()
            }
        })
    }

    override fun updateBatchUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<BatchUser>) {
        // flush cache and force retrieve data
        if (mCachedBatchUsers != null) {
            mCachedBatchUsers!!.clear()
        }

        // update on local db
        mBatchLocalDataSource.updateBatchUser(user, callback)
        // update on remote db
        mBatchRemoteDataSource.updateBatchUser(user, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {

            }

            override fun onError(message: String) {

            }

            override fun onDataItemNotAvailable() {

            }
        })
    }

    override fun observeBatchesUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {
        mBatchRemoteDataSource.observeBatchesUsers(batchId, object : BaseDataSource.DataLoadCallback<BatchUser> {
            // Every remote update replaces the batch's local users with the full received list.
            override fun onDataLoaded(data: List<BatchUser>) {
                // synchronise local db with remote db
                refreshUserLocalDataSource(batchId, data)
            }

            override fun onEmptyData() {
                // synchronise local db with remote db
                refreshUserLocalDataSource(batchId, ArrayList())
            }

            // Errors from the remote observer are dropped.
            override fun onError(message: String) {

            }
        })
    }

    /**
     * Get summary of today's batch records
     */
    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {
        mBatchLocalDataSource.getTodayRecords(onResults)
    }

    /**
     * Gets batches from the remote data source and refreshes the local data source
     */
    private fun getBatchFromRemoteDataSource(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        mBatchRemoteDataSource.getAllBatches(farmId, object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                refreshMyLocalDataSource(farmId, true, batches, callback)
                mCacheIsDirty = false
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }
        })
    }

    /**
     * incorporate batch into cache
     */
    private fun addToCache(batch: Batch?) {
        // A null batch is ignored, so callers may pass a lookup result directly.
        if (batch == null) return

        if (mCachedBatch == null)
            // The outer LinkedHashMap keeps farms in insertion order. The inner HashMap keeps no
            // order of batches.
            mCachedBatch = LinkedHashMap()

        // map batch to farm id
        if (mCachedBatch!![batch.farmId] == null)
            mCachedBatch!![batch.farmId] = HashMap()

        // add batch to cache mapped by its id
        mCachedBatch!![batch.farmId]!![batch.id] = batch
    }

    /**
     * incorporate user to cache
     */
    private fun addToCache(batchUser: BatchUser) {
        if (mCachedBatchUsers == null)
            mCachedBatchUsers = LinkedHashMap()

        // map users to batch id
        if (mCachedBatchUsers!![batchUser.batchId] == null)
            mCachedBatchUsers!![batchUser.batchId] = HashMap()

        // add user to cache mapped by its id
        mCachedBatchUsers!![batchUser.batchId]!![batchUser.id] = batchUser
    }

    /**
     * refresh in memory bach cache from retrieved data
     * after synchronizing local and remote data source
     *
     * flush all possible old data to avoid incorrect display
     */
    private fun refreshCache(batches: List<Batch>) {
        // Cached batches of every farm are replaced by exactly this list, and the dirty flag is
        // cleared.
        if (mCachedBatch == null) {
            mCachedBatch = LinkedHashMap()
        }

        // flush all the data
        mCachedBatch!!.clear()

        // re-build cache
        for (batch in batches) {
            addToCache(batch)
        }
        mCacheIsDirty = false
    }

    private fun refreshUserCache(batchUsers: List<BatchUser>) {
        if (mCachedBatchUsers == null) {
            mCachedBatchUsers = LinkedHashMap()
        }

        // flush all the data
        mCachedBatchUsers!!.clear()

        // re-build cache
        for (users in batchUsers) {
            addToCache(users)
        }
    }

    /**
     * refresh local data source
     */
    private fun refreshMyLocalDataSource(farmId: String, isMine: Boolean, batches: List<Batch>, callback: BatchDataSource.LoadBatchesCallback) {
        // The cache is dropped first so nothing is served from memory while local rows are deleted
        // and rewritten. The getAllBatches below rebuilds it.
        mCachedBatch = null

        // delete from local db, for a fresh start
        if (isMine) {
            mBatchLocalDataSource.deleteAllMyBatches(farmId)
        } else {
            mBatchLocalDataSource.deleteAllOtherBatches(farmId)
        }

        // re-create batches
        for (batch in batches) {
            // Save results are ignored. The data reported to the caller comes from the local read
            // that follows.
            mBatchLocalDataSource.saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
                override fun onBatchCreated(batchId: String) {

                }
            })
        }

        // retrieve updated data; a listener of a farm that is no longer chosen tells no one
        mBatchLocalDataSource.getAllBatches(farmId, object : BatchDataSource.LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                if (farmId != PreferenceUtils.farmId) return
                refreshCache(batches)
                callback.onBatchesLoaded(batches)
            }

            override fun onDataNotAvailable() {
                if (farmId == PreferenceUtils.farmId) callback.onDataNotAvailable()
            }
        })
    }

    /**
     * refresh local data source for batch users
     */
    private fun refreshUserLocalDataSource(batchId: String, batchUsers: List<BatchUser>) {
        mCachedBatchUsers = null

        // delete the batch's users from local db, for a fresh start, also when none are left
        mBatchLocalDataSource.deleteAllBatchUsers(batchId)

        // insert all users
        for (users in batchUsers) {
            mBatchLocalDataSource.addUser(users, object : BaseDataSource.DataItemCallback<String> {
                override fun onDataItemLoaded(data: String) {

                }

                override fun onError(message: String) {

                }

                override fun onDataItemNotAvailable() {

                }
            })
        }

        // post update, let the avaliable data populate ui
        refreshUserCache(batchUsers)
    }

    /**
     * Get batch from cache using their id
     */
    private fun getBatchWithId(id: String): Batch? {

        // Both a null cache and an empty one mean a miss, so callers fall back to the data
        // sources.
        if (mCachedBatch == null || mCachedBatch!!.isEmpty()) {
            return null
        } else {
            val ordersList = ArrayList<Batch>()
            // Every farm is scanned. If two farms hold the same batch id, the first one found in
            // farm insertion order wins.
            for (orderMap in ArrayList(mCachedBatch!!.values)) {
                ordersList.addAll(orderMap.values)
            }

            for (batch in ordersList) {
                if (batch.id == id) {
                    return batch
                }
            }
        }
        return null
    }

    // Only one listener is kept; a later call replaces the earlier one.
    fun setDataUpdatedListener(listener: BatchDataSource.DataUpdatedListener) {
        mListener = listener
    }

    companion object {
        private var INSTANCE: BatchRepository? = null

        fun getInstance(batchesRemoteDataSource: BatchDataSource,
                        batchesLocalDataSource: BatchDataSource): BatchRepository {
            // Only the first call creates the instance. Later calls return it and ignore the data
            // sources passed in.
            if (INSTANCE == null) {
                INSTANCE = BatchRepository(batchesRemoteDataSource, batchesLocalDataSource)
            }
            return INSTANCE as BatchRepository
        }

        /**
         * Each call returns a new repository that is not stored, so it never affects the one
         * returned by getInstance.
         */
        fun getTestInstance(batchesRemoteDataSource: BatchDataSource,
                            batchesLocalDataSource: BatchDataSource): BatchRepository {
            return BatchRepository(batchesRemoteDataSource, batchesLocalDataSource)
        }
    }


}
