/*
 * Puts a remote and a local FeedingDataSource behind one FeedingDataSource and keeps an in-memory
 * cache of feedings, grouped by batch id and then by feeding id. Reads use the cache first. If it
 * is missing or dirty they fall back to the local store, then to remote, and remote results are
 * written over the local store and the cache. Writes, updates and deletes go to local and then to
 * remote, patch the cache and notify the one registered listener. refreshData only marks the cache
 * dirty, so the next getAll goes straight to remote.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource.DataItemCallback
import com.sydarix.app.data.BaseDataSource.DataLoadCallback
import com.sydarix.app.data.FeedingDataSource
import com.sydarix.app.data.FeedingDataSource.DataUpdatedListener
import com.sydarix.app.data.FeedingDataSource.OnMortalityRate
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.utils.Logger
import java.util.LinkedHashMap

/**
 * A Repository class between data sources - [mFeedsRemoteDataSource] and 
 * [mFeedsLocalDataSource] in order to properly handle data retrieval
 * and syncing with the network
 */
class FeedingRepository private constructor(
    private val mFeedsRemoteDataSource: FeedingDataSource,
    private val mFeedsLocalDataSource: FeedingDataSource
) : FeedingDataSource {

    /**
     * Null means nothing is cached. The outer key is the batch id and the inner key is the feeding
     * id; LinkedHashMap keeps insertion order, so cached lists come back in the order the entries
     * were added.
     */
    private var mCachedFeeds: MutableMap<String, MutableMap<String, Feeding>>? = null
    /**
     * Set only by refreshData and cleared only after a remote getAll succeeds; while true, getAll
     * and getOne skip the cache.
     */
    private var mCacheIsDirty = false
    /**
     * Holds a single listener; setDataUpdateCallback replaces any earlier one.
     */
    private var mListener: DataUpdatedListener? = null

    override fun getAll(batchId: String, callback: DataLoadCallback<Feeding>) {
        // Runs on every call, before the cache check, so live remote pushes are wired up even when
        // the cache answers.
        observeData(callback, batchId)
        if (mCachedFeeds != null && mCachedFeeds!![batchId] != null && !mCacheIsDirty) {
            // Example: a clean cache with three feedings for this batch returns a new list of
            // those three, and no source is asked.
            callback.onDataLoaded(ArrayList(mCachedFeeds!![batchId]!!.values))
            return
        }
        // A dirty cache means the local store may be stale too, so it is skipped.
        if (mCacheIsDirty) {
            getFeedsFromRemoteSource(batchId, callback)
        } else {
            mFeedsLocalDataSource.getAll(batchId, object : DataLoadCallback<Feeding> {
                override fun onDataLoaded(data: List<Feeding>) {
                    refreshCache(batchId, data)
                    callback.onDataLoaded(data)
                }

                override fun onEmptyData() {
                    // An empty local store falls back to remote, which also refills the local
                    // store and the cache.
                    getFeedsFromRemoteSource(batchId, callback)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            })
        }
    }

    override fun getOne(id: String, batchId: String, callback: DataItemCallback<Feeding>) {
        // A cached batch that lacks this id reports the item as not available without asking
        // either source.
        if (mCachedFeeds != null && mCachedFeeds!![batchId] != null && !mCacheIsDirty) {
            val feed = mCachedFeeds!![batchId]!![id]
            if (feed != null) {
                callback.onDataItemLoaded(feed)
            } else {
                callback.onDataItemNotAvailable()
            }
            return
        }

        // On a cache miss only the remote source is asked; the local store is never read here.
        mFeedsRemoteDataSource.getOne(id, batchId, object : DataItemCallback<Feeding> {
            override fun onDataItemLoaded(data: Feeding) {
                if (mCachedFeeds == null) {
                    mCachedFeeds = LinkedHashMap()
                }
                // The safe call stores the item only if its batch map already exists, so a freshly
                // created empty cache stays empty.
                mCachedFeeds!![batchId]?.put(data.id, data)
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                // Asks the remote source once more before reporting the item as missing
                mFeedsRemoteDataSource.getOne(id, batchId, object: DataItemCallback<Feeding> {
                    override fun onDataItemLoaded(data: Feeding) {
                        if (mCachedFeeds == null) {
                            mCachedFeeds = LinkedHashMap()
                        }
                        mCachedFeeds!![batchId]?.put(data.id, data)
                        callback.onDataItemLoaded(data)
                    }

                    override fun onDataItemNotAvailable() {
                        if (mCachedFeeds == null) {
                            mCachedFeeds = LinkedHashMap()
                        }
                        // Drops a stale cached copy when the second remote lookup also finds
                        // nothing.
                        mCachedFeeds!![batchId]?.remove(id)
                        callback.onDataItemNotAvailable()
                    }

                    override fun onError(message: String) {
                        callback.onError(message)
                    }
                })
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    override fun saveData(data: Feeding) {
        var separator = " of "
        // The unit is "Ltr" only when item equals "WaterActivity" and "kg" otherwise, so a feeding
        // of Maize logs "<quantity>kg of Maize to Feeding".
        Logger.log(data.batchId, "added", "${data.quantity}" +
                (if (data.item == "WaterActivity") "Ltr" else "kg") + "$separator${data.item} to Feeding" )

        mFeedsLocalDataSource.saveData(data)
        mFeedsRemoteDataSource.saveData(data)

        // Only patches a batch that is already cached; otherwise the next getAll loads it. batchId
        // and id must be non-null or !! throws.
        if (mCachedFeeds?.get(data.batchId!!) != null)
            mCachedFeeds!![data.batchId!!]!![data.id!!] = data

        notifyDataChanged()
    }

    override fun updateData(data: Feeding) {
        Logger.log(data.batchId, "updated", "${data.item} for ${data.date} in feeding records")

        mFeedsLocalDataSource.updateData(data)
        mFeedsRemoteDataSource.updateData(data)

        if (mCachedFeeds?.get(data.batchId!!) != null)
            mCachedFeeds!![data.batchId!!]!![data.id!!] = data

        notifyDataChanged()
    }

    override fun refreshData() {
        // Fetches nothing; the effect shows on the next getAll or getOne.
        mCacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {
        mFeedsLocalDataSource.deleteAllData(batchId)
        mFeedsRemoteDataSource.deleteAllData(batchId)

        // isCacheAvailable creates the batch map if it is missing and always returns true, so this
        // clear always runs.
        if (isCacheAvailable(batchId))
            mCachedFeeds!![batchId]!!.clear()

        notifyDataChanged()
    }

    override fun deleteDataItem(item: Feeding, batchId: String) {
        Logger.log(batchId, "deleted", "${item.item} on ${item.date} from feeding records")
        mFeedsLocalDataSource.deleteDataItem(item, batchId)
        mFeedsRemoteDataSource.deleteDataItem(item, batchId)

        if (isCacheAvailable(batchId))
            mCachedFeeds!![batchId]!!.remove(item.id)

        notifyDataChanged()
    }

    override fun clearCache() {
        // Drops every batch but leaves mCacheIsDirty unchanged.
        mCachedFeeds = null
        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        mListener?.onDataUpdated()
    }

    /**
     * Each remote push goes to the caller and is then written over the local store and the cache
     * for the first reference id. Empty and error pushes are ignored.
     */
    override fun observeData(callback: DataLoadCallback<Feeding>, vararg referenceIds: String) {
        mFeedsRemoteDataSource.observeData(object : DataLoadCallback<Feeding> {
            override fun onDataLoaded(data: List<Feeding>) {
                callback.onDataLoaded(data)

                // At least one reference id must be passed or indexing [0] throws.
                refreshLocalData(referenceIds[0], data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        }, *referenceIds)
    }

    private fun getFeedsFromRemoteSource(batchId: String, callback: DataLoadCallback<Feeding>) {
        mFeedsRemoteDataSource.getAll(batchId, object : DataLoadCallback<Feeding> {
            override fun onDataLoaded(data: List<Feeding>) {
                refreshLocalData(batchId, data)
                callback.onDataLoaded(data)
                // On empty or error results the flag stays set, so later reads keep going to
                // remote.
                mCacheIsDirty = false
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    private fun refreshLocalData(batchId: String, data: List<Feeding>) {
        // Clears the whole cache, not just this batch, so other batches must be loaded again.
        mCachedFeeds = null
        mFeedsLocalDataSource.deleteAllData(batchId)
        for (feed in data) {
            mFeedsLocalDataSource.saveData(feed)
        }
        refreshCache(batchId, data)

    }

    /**
     * isCacheAvailable creates the batch map on the first item; an empty list leaves the cache
     * untouched.
     */
    private fun refreshCache(batchId: String, data: List<Feeding>) {
        for (feed in data) {
            if (isCacheAvailable(batchId)) {
                mCachedFeeds!![batchId]!![feed.id!!] = feed
            }
        }
    }

    override fun getMortalityRate(batchId: String, callback: OnMortalityRate) {
        mFeedsLocalDataSource.getMortalityRate(batchId, object: OnMortalityRate {
            override fun onMortalityLoaded(rate: Int) {
                // Negative rates from the local source are reported as 0, so -3 becomes 0; the
                // remote source is never asked.
                if (rate >= 0) {
                    callback.onMortalityLoaded(rate)
                } else {
                    callback.onMortalityLoaded(0)
                }
            }

        })
    }

    fun setDataUpdateCallback(listener: DataUpdatedListener) {
        mListener = listener
    }

    /**
     * Makes sure both the outer map and this batch's inner map exist before callers index them
     * with !!.
     */
    private fun isCacheAvailable(batchId: String): Boolean {
        if (mCachedFeeds == null) {
            mCachedFeeds = LinkedHashMap()
            mCachedFeeds!![batchId] = LinkedHashMap()
        } else if (mCachedFeeds!![batchId] == null) {
            mCachedFeeds!![batchId] = LinkedHashMap()
        }
        return  true
    }

    companion object {

        private var instance: FeedingRepository? = null

        /**
         * The first call's sources are kept; arguments passed to later calls are ignored.
         */
        fun getInstance(remoteSource: FeedingDataSource,
                      localSource: FeedingDataSource): FeedingRepository {
            if (instance == null) {
                instance = FeedingRepository(
                    remoteSource,
                    localSource
                )
            }
            return instance!!
        }
    }
}
