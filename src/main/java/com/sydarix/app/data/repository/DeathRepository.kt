/*
 * Serves deaths per batch from an in-memory cache in front of a local and a remote
 * DeathDataSource, and forwards every write to both sources. Reads try the cache, then local, then
 * remote; a remote list replaces that batch's local rows and rebuilds the cache from them.
 * mCacheIsDirty, set by refreshData, makes getAll skip cache and local and go straight to remote
 * until a remote list arrives. Writes update the cached batch and then notify the single
 * registered listener. One shared instance comes from getInstance.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.DeathDataSource
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.utils.Logger
import java.util.LinkedHashMap

class DeathRepository private constructor(
    private val mDeathRemoteDataSource: DeathDataSource,
    private val mDeathLocalDataSource: DeathDataSource
) : DeathDataSource {

    /**
     * Only one listener is held; setDataUpdateCallback replaces any earlier one, and
     * notifyDataChanged does nothing while it is null.
     */
    private var mListener: DeathDataSource.DataUpdatedListener? = null

    /**
     * Deaths cached per batch id, keyed by death id.
     */
    internal var mCachedDeaths: MutableMap<String, MutableMap<String, Death>>? = null

    /**
     * Set by refreshData and cleared only when a remote list is loaded; remote onEmptyData or
     * onError leave it set.
     */
    private var mCacheIsDirty = false

    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Death>) {

        // Observing first means the callback can also get onDataLoaded later, whenever the remote
        // source pushes a list for this batch, besides the result below.
        observeData(callback, batchId)

        if (mCachedDeaths != null) {
            // A batch map that exists while the cache is clean answers with a copy of its values,
            // in insertion order, even when that map is empty.
            if (mCachedDeaths!![batchId] != null && !mCacheIsDirty) {
                val deaths = mCachedDeaths!![batchId]!!.values
                callback.onDataLoaded(ArrayList(deaths))
                return
            }
        }

        // A dirty cache skips local entirely, so stale local rows are not returned.
        if (mCacheIsDirty) {
            getDeathsFromRemoteSource(batchId, callback)
        } else {

            // Local failure or empty local data falls through to remote; a local list fills the
            // cache without asking the remote source.
            mDeathLocalDataSource.getAll(batchId,
                    object : BaseDataSource.DataLoadCallback<Death> {
                        override fun onError(message: String) {
                            getDeathsFromRemoteSource(batchId, callback)
                        }

                        override fun onDataLoaded(data: List<Death>) {
                            refreshCache(batchId, data)
                            callback.onDataLoaded(data)
                        }

                        override fun onEmptyData() {
                            getDeathsFromRemoteSource(batchId, callback)
                        }
                    })
        }
    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Death>) {

        if (mCachedDeaths != null) {
            // With the batch cached and clean, the lookup ends here when the id is found in it.
            if (mCachedDeaths!![batchId] != null && !mCacheIsDirty) {
                val cachedDeath = mCachedDeaths!![batchId]!![id]
                if (cachedDeath != null) {
                    callback.onDataItemLoaded(cachedDeath)
                    return
                }
            }
        }

        mDeathLocalDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Death> {

            override fun onError(message: String) {
                callback.onError(message)
            }

            override fun onDataItemLoaded(data: Death) {

                if (mCachedDeaths == null) {
                    mCachedDeaths = LinkedHashMap()
                }
                // getOrPut creates the inner map for a batch seen for the first time, so the item
                // is cached even when no list of that batch was loaded before.
                mCachedDeaths!!.getOrPut(batchId) { LinkedHashMap() }[data.id] = data
                callback.onDataItemLoaded(data)
            }

            // Remote is asked before reporting the item unavailable.
            override fun onDataItemNotAvailable() {
                mDeathRemoteDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Death> {

                    override fun onError(message: String) {
                        callback.onError(message)
                    }

                    override fun onDataItemLoaded(data: Death) {
                        if (mCachedDeaths == null) {
                            mCachedDeaths = LinkedHashMap()
                        }
                        mCachedDeaths!!.getOrPut(batchId) { LinkedHashMap() }[data.id] = data

                        callback.onDataItemLoaded(data)
                    }

                    override fun onDataItemNotAvailable() {
                        if (mCachedDeaths == null) {
                            mCachedDeaths = LinkedHashMap()
                        }
                        mCachedDeaths!!.remove(id)

                        callback.onDataItemNotAvailable()

                    }
                })
            }
        })
    }

    override fun saveData(data: Death) {

        Logger.log(data.batchId, "added", "${data.count} birds to deaths, cause ${data.comment}")

        // Both sources are written before the cache, and the listener is told last; the cache
        // entry is keyed by data.id inside data.batchId.
        mDeathLocalDataSource.saveData(data)
        mDeathRemoteDataSource.saveData(data)

        // isCacheAvailable creates any missing maps and always returns true, so this branch always
        // runs.
        if (isCacheAvailable(data.batchId)) {
            mCachedDeaths!![data.batchId]!![data.id] = data
        }

        notifyDataChanged()
    }

    override fun updateData(data: Death) {

        Logger.log(data.batchId, "updated", "deaths for ${data.date}")

        mDeathLocalDataSource.updateData(data)
        mDeathRemoteDataSource.updateData(data)

        if (isCacheAvailable(data.batchId)) {
            mCachedDeaths!![data.batchId]!![data.id] = data
        }

        notifyDataChanged()
    }

    override fun refreshData() {
        // Only marks the cache; the next getAll goes to remote.
        mCacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {

        mDeathLocalDataSource.deleteAllData(batchId)
        mDeathRemoteDataSource.deleteAllData(batchId)

        if (isCacheAvailable(batchId)) {
            // The batch map is emptied but kept, so a later clean getAll reports an empty list
            // from the cache instead of reading local.
            mCachedDeaths!![batchId]!!.clear()
        }
        notifyDataChanged()
    }

    override fun deleteDataItem(item: Death, batchId: String) {

        Logger.log(batchId, "deleted", "deaths for ${item.date}")

        mDeathLocalDataSource.deleteDataItem(item, batchId)
        mDeathRemoteDataSource.deleteDataItem(item, batchId)

        if (isCacheAvailable(batchId)) {
            mCachedDeaths!![batchId]!!.remove(item.id)
        }
        notifyDataChanged()
    }

    override fun clearCache() {
        // Drops every batch, so the next getAll or getOne reads local again.
        mCachedDeaths = null
        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        /* Notify the listener that the data changed */
        mListener?.onDataUpdated()

    }

    /**
     * Only referenceIds[0] is used, so at least one id must be passed; remote errors and empty
     * results are ignored, and each pushed list reaches the callback before it replaces local rows
     * and cache.
     */
    override fun observeData(callback: BaseDataSource.DataLoadCallback<Death>, vararg referenceIds: String) {

        mDeathRemoteDataSource.observeData(object : BaseDataSource.DataLoadCallback<Death> {
            override fun onEmptyData() {
            }

            override fun onError(message: String) {
            }

            override fun onDataLoaded(data: List<Death>) {
                callback.onDataLoaded(data)
                refreshLocalData(referenceIds[0], data)
            }
        }, referenceIds[0])

    }

    fun getDeathsFromRemoteSource(batchId: String, callback: BaseDataSource.DataLoadCallback<Death>) {

        // The remote list replaces the local batch before the caller sees it; empty or error
        // results leave local, cache and the dirty flag as they were.
        mDeathRemoteDataSource.getAll(batchId, object : BaseDataSource.DataLoadCallback<Death> {
            override fun onError(message: String) {
                callback.onError(message)
            }

            override fun onDataLoaded(data: List<Death>) {
                refreshLocalData(batchId, data)
                callback.onDataLoaded(data)
                mCacheIsDirty = false
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }
        })
    }

    private fun refreshLocalData(batchId: String, data: List<Death>) {
        // Resets the whole cache, not just this batch, so other batches are read from local next
        // time; local is then emptied for the batch and refilled one save at a time.
        mCachedDeaths = null
        mDeathLocalDataSource.deleteAllData(batchId)
        data.forEach {
            mDeathLocalDataSource.saveData(it)
        }

        refreshCache(batchId, data)
        mCacheIsDirty = false
    }

    private fun refreshCache(batchId: String, data: List<Death>) {
        // Adds or overwrites entries by id without removing ones absent from data; with an empty
        // list isCacheAvailable is never reached, so no batch map is created and the next getAll
        // goes past the cache.
        data.forEach {
            if (isCacheAvailable(batchId)) {
                mCachedDeaths!![batchId]!![it.id] = it
            }
        }
    }

    override fun getMortalityRate(batchId: String, callback: DeathDataSource.OnMortalityRate) {

        mDeathLocalDataSource.getMortalityRate(batchId, object : DeathDataSource.OnMortalityRate {
            override fun onMortalityLoaded(mortality: Int) {

                // A negative value from local is reported as 0, so -3 becomes 0; zero and positive
                // values pass unchanged.
                if (mortality >= 0) {
                    callback.onMortalityLoaded(mortality)
                } else {
                    callback.onMortalityLoaded(0)
                }
            }
        })
    }

    fun setDataUpdateCallback(listener: DeathDataSource.DataUpdatedListener) {
        mListener = listener
    }

    /**
     * Lazily creates the outer map and the batch map; callers depend on this to use !! on the
     * batch map right after.
     */
    private fun isCacheAvailable(batchId: String): Boolean {
        if (mCachedDeaths == null) {
            mCachedDeaths = LinkedHashMap()
            mCachedDeaths!![batchId] = LinkedHashMap()
        } else if (mCachedDeaths!![batchId] == null) {
            mCachedDeaths!![batchId] = LinkedHashMap()
        }
        return true
    }


    companion object {
        private var INSTANCE: DeathRepository? = null

        fun getInstance(
                remoteSource: DeathDataSource,
                localSource: DeathDataSource): DeathRepository {

            // The first call fixes the sources; later calls return the same instance and ignore
            // their arguments.
            if (INSTANCE == null) {
                INSTANCE = DeathRepository(remoteSource, localSource)
            }
            return INSTANCE!!
        }
    }
}
