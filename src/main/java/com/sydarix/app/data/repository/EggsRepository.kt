/*
 * Serves egg records per batch from a remote and a local EggsDataSource behind that same
 * interface, with an in-memory cache keyed first by batch id and then by egg id. Reads try the
 * cache, then the local store, then the remote one, and remote results overwrite the local batch
 * and fill the cache. Writes and deletes go to both sources and the cache, then call the single
 * registered listener. refreshData marks the cache dirty so the next getAll goes straight to the
 * remote source.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource.DataItemCallback
import com.sydarix.app.data.BaseDataSource.DataLoadCallback
import com.sydarix.app.data.EggsDataSource
import com.sydarix.app.data.EggsDataSource.OnEggsTotal
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.utils.Logger

class EggsRepository private constructor(
    private val remoteDataSource: EggsDataSource,
    private val localDataSource: EggsDataSource
) : EggsDataSource {

    /**
     * Stays null until isCacheAvailable first creates it, and clearCache sets it back to null.
     */
    private var cachedEggs: MutableMap<String, MutableMap<String, Eggs>>? = null
    /**
     * Set only by refreshData; reset by refreshCache and at the end of a remote getAll load.
     */
    private var cacheIsDirty = false
    private var listener:EggsDataSource.DataUpdatedListener? = null

    override fun getAll(batchId: String, callback: DataLoadCallback<Eggs>) {
        // The callback can also receive later remote pushes for this batch through observeData,
        // besides the result chosen below.
        observeData(callback, batchId)

        // An existing but empty bucket still counts as a hit, so the caller gets onDataLoaded with
        // an empty list rather than onEmptyData.
        cachedEggs?.let { cache ->
            cache[batchId]?.let {
                if (!cacheIsDirty) {
                    callback.onDataLoaded(ArrayList(it.values))
                    return
                }
            }
        }

        if (cacheIsDirty) {
            getBatchFromRemoteDataSource(batchId, callback)
        } else {
            // Empty and failed local loads both fall back to the remote source, so the caller sees
            // a local error only if the remote one also fails.
            localDataSource.getAll(batchId, object : DataLoadCallback<Eggs> {
                override fun onDataLoaded(data: List<Eggs>) {
                    refreshCache(data)
                    callback.onDataLoaded(data)
                }

                override fun onEmptyData() {
                    getBatchFromRemoteDataSource(batchId, callback)
                }

                override fun onError(message: String) {
                    getBatchFromRemoteDataSource(batchId, callback)
                }

            })

        }

    }

    override fun getOne(id: String, batchId: String, callback: DataItemCallback<Eggs>) {
        cachedEggs?.let { cache ->
            cache[batchId]?.get(id)?.let {
                if (!cacheIsDirty) {
                    callback.onDataItemLoaded(it)
                    return
                }
            }
        }
        // Reached on a cache miss or a dirty cache; unlike getAll, a dirty cache does not skip the
        // local store here.
        localDataSource.getOne(id, batchId, object : DataItemCallback<Eggs> {
            override fun onDataItemLoaded(data: Eggs) {
                callback.onDataItemLoaded(data)
                // Called for its side effect of creating the batch bucket, so the !! lookups on
                // the next line cannot fail.
                isCacheAvailable(batchId)
                cachedEggs!![batchId]!![id] = data
            }

            override fun onDataItemNotAvailable() {
                remoteDataSource.getOne(id, batchId, object : DataItemCallback<Eggs> {
                    override fun onDataItemLoaded(data: Eggs) {
                        if (isCacheAvailable(batchId)) {
                            cachedEggs!![data.batchId]!![id] = data
                        }
                        callback.onDataItemLoaded(data)
                    }

                    override fun onDataItemNotAvailable() {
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

    override fun saveData(data: Eggs) {
        // The modulo gives the eggs left over after the full trays, the part not already counted
        // by treys.
        Logger.log(data.batchId,"added","${data.treys} Trays, ${data.eggs% Eggs.EGGS_IN_A_TREY}eggs  and ${data.damage} damage to eggs.")
        localDataSource.saveData(data)
        remoteDataSource.saveData(data)
        val batchId = data.batchId
        // isCacheAvailable always returns true, so the cache is always written, and its bucket is
        // created if needed.
        if (isCacheAvailable(batchId))
            cachedEggs!![data.batchId]!![data.id] = data
        notifyDataChanged()
    }

    override fun updateData(data: Eggs) {
        Logger.log(data.batchId,"updated","eggs for ${data.date}")
        localDataSource.updateData(data)
        remoteDataSource.updateData(data)
        val batchId = data.batchId
        if (isCacheAvailable(batchId))
            cachedEggs!![data.batchId]!![data.id] = data
        notifyDataChanged()
    }

    override fun refreshData() {
        // Nothing is fetched here; the flag only changes how the next getAll and getOne read.
        cacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {
        localDataSource.deleteAllData(batchId)
        remoteDataSource.deleteAllData(batchId)
        if (isCacheAvailable(batchId))
            cachedEggs!![batchId]!!.clear()
        notifyDataChanged()
    }

    override fun deleteDataItem(item: Eggs, batchId: String) {
        Logger.log(batchId,"deleted","eggs for ${item.date}")
        // The condition always holds, so both sources and the cache always lose the item.
        if (isCacheAvailable(batchId)) {
            localDataSource.deleteDataItem(item, batchId)
            remoteDataSource.deleteDataItem(item, batchId)
            cachedEggs!![batchId]!!.remove(item.id)
        }
        notifyDataChanged()
    }

    override fun clearCache() {
        // cacheIsDirty is left as it was, so a pending refresh still applies once the cache is
        // rebuilt.
        cachedEggs = null
        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        if(null != listener){
            listener!!.onDataUpdated()
        }
    }

    override fun observeData(callback: DataLoadCallback<Eggs>, vararg referenceIds: String) {
        // Only the first reference id is used; calling with none throws
        // ArrayIndexOutOfBoundsException. Remote empty and error pushes are ignored.
        remoteDataSource.observeData(object : DataLoadCallback<Eggs> {
            override fun onDataLoaded(data: List<Eggs>) {
                callback.onDataLoaded(data)
                // Each pushed list replaces the local batch and updates the cache after the caller
                // has been told.
                refreshLocalDataSource(referenceIds[0], data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        }, referenceIds[0])

    }

    private fun getBatchFromRemoteDataSource(batchId: String, callback: DataLoadCallback<Eggs>) {
        remoteDataSource.getAll(batchId, object : DataLoadCallback<Eggs> {
            override fun onDataLoaded(data: List<Eggs>) {
                if (isCacheAvailable(batchId)) {
                    cachedEggs!![batchId]!!.clear()
                }
                refreshLocalDataSource(batchId, data)
                if (isCacheAvailable(batchId)) {
                    // The list comes from the cache bucket, not from data. The bucket is cleared
                    // before the refresh, so ids absent from data are not returned.
                    callback.onDataLoaded(ArrayList(cachedEggs!![batchId]!!.values))
                }
                cacheIsDirty = false
            }

            // An empty remote batch is passed on without clearing the local store or the cache.
            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    private fun refreshLocalDataSource(batchId: String, eggs: List<Eggs>) {
        // The local batch is wiped and then rewritten item by item, so it ends up holding exactly
        // the remote list.
        localDataSource.deleteAllData(batchId)
        for (eggs in eggs) {
            localDataSource.saveData(eggs)
        }
        refreshCache(eggs)
    }

    /**
     * Adds or overwrites entries under each egg's own batchId but never removes ids missing from
     * the list; getBatchFromRemoteDataSource clears the bucket first for that reason.
     */
    private fun refreshCache(eggs: List<Eggs>) {
        for (egg in eggs) {
            val batchId = egg.batchId
            if (isCacheAvailable(batchId)) {
                cachedEggs!![egg.batchId]!![egg.id] = egg
            }
        }
        cacheIsDirty = false
    }


    override fun getTotalEggs(batchId: String, callback: OnEggsTotal) {
        // Totals come only from the local store, never from the cache or the remote source.
        localDataSource.getTotalEggs(batchId, object : OnEggsTotal {
            override fun onTotal(total: EggCount) {
                    callback.onTotal(total)
            }

        })
    }

    fun setDataChangedListener(listener:EggsDataSource.DataUpdatedListener){
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener
    }

    // Ensures a cache bucket exists for the batch; always returns true.
    internal fun isCacheAvailable(batchId: String): Boolean {
        // LinkedHashMap keeps insertion order, so lists built from a bucket follow the order the
        // items were loaded.
        if (null == cachedEggs) {
            cachedEggs = LinkedHashMap()
            cachedEggs!![batchId] = LinkedHashMap()
        } else if (null == cachedEggs!![batchId]) {
            cachedEggs!![batchId] = LinkedHashMap()
        }

        return true
    }

    companion object {
        private var instance: EggsRepository? = null
        fun getInstance(
            eggsRemoteDataSource: EggsDataSource,
            eggsLocalDataSource: EggsDataSource
        ): EggsRepository {
            // Arguments are used only on the first call; later calls return the existing instance
            // until destroyInstance clears it.
            if (null == instance) {
                instance = EggsRepository(eggsRemoteDataSource, eggsLocalDataSource)
            }
            return instance!!
        }

        fun destroyInstance() {
            instance = null
        }
    }
}
