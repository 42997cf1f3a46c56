/*
 * Serves sales for a batch by combining a remote SalesDataSource, a local SalesDataSource and an
 * in-memory cache keyed by batch id and then sale id. Reads try the cache first, then the local
 * source, then the remote one, and a remote list replaces the local copy for that batch and
 * refills the cache. Writes and deletes go to both sources and the cache, then call the single
 * registered listener. refreshData marks the cache dirty so that the next getAll goes straight to
 * the remote source. One shared instance comes from getInstance.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.SalesDataSource
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.Logger
import com.sydarix.app.utils.Currency

/**
 * Built only through getInstance, so every caller shares the same cache, dirty flag and listener.
 */
class SalesRepository private constructor(
    internal val mSalesRemoteDataSource: SalesDataSource,
    private val mSalesLocalDataSource: SalesDataSource) : SalesDataSource {

    /**
     * Maps batch id to (sale id to Sale). It is null until isCacheAvailable creates it, and the
     * LinkedHashMaps keep sales in the order they were cached.
     */
    private var mCachedSales: MutableMap<String, MutableMap<String, Sale>>? = null

    /**
     * Set by refreshData. Only a non-empty or empty remote onDataLoaded in
     * getSalesFromRemoteSource clears it; remote onEmptyData and errors leave it set.
     */
    private var mCacheIsDirty = false
    private var mListener: SalesDataSource.DataUpdatedListener? = null

    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Sale>) {
        // A remote observer is registered on each call, so callback can fire again later with
        // remote updates, on top of the response below.
        observeData(callback, batchId)

        // Respond immediately with cache if available and not dirty
        if (mCachedSales != null && mCachedSales!![batchId] != null && !mCacheIsDirty) {
            // The values are copied into a new list, so later cache edits do not change what the
            // caller holds.
            callback.onDataLoaded(ArrayList(mCachedSales!![batchId]!!.values))
            return
        }

        // While dirty, both the cache and the local store are skipped.
        if (mCacheIsDirty) {
            // If the cache is dirty we need to fetch new data from the network.
            getSalesFromRemoteSource(batchId, callback)
        } else {
            // Query the local storage if available. If not, query the network.
            mSalesLocalDataSource.getAll(batchId, object : BaseDataSource.DataLoadCallback<Sale> {
                override fun onDataLoaded(data: List<Sale>) {
                    // Local data fills the cache. Only onEmptyData falls back to remote; a local
                    // error is passed on without trying remote.
                    refreshCache(batchId, data)
                    callback.onDataLoaded(data)
                }

                override fun onEmptyData() {
                    getSalesFromRemoteSource(batchId, callback)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            })
        }
    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Sale>) {
        // Respond immediately with cache if available
        if (mCachedSales != null && mCachedSales!![batchId]?.get(id) != null) {
            // The lookup above already proved the entry is non-null.
            val cachedSale = mCachedSales!![batchId]!![id]
            cachedSale?.let { callback.onDataItemLoaded(it) }
            return
        }

        // Load from server/persisted if needed

        // Is the sale in the local data source? If not, query the network.
        mSalesLocalDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Sale> {
            override fun onDataItemLoaded(data: Sale) {
                addCacheItem(data)
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                // The remote source is queried only when local reports the item missing, and a
                // remote hit is cached but not written to local.
                mSalesRemoteDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Sale> {
                    override fun onDataItemLoaded(data: Sale) {
                        addCacheItem(data)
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

    override fun saveData(data: Sale) {
        // The logged amount is rate times quantity, for example rate 2.5 and quantity 4 give 10
        // before Currency.format.
        Logger.log(data.batchId, "added", "${data.item} for  ${Currency.format(data.rate * data.quantity)} to Sales")
        mSalesLocalDataSource.saveData(data)
        mSalesRemoteDataSource.saveData(data)

        // Do in memory cache update to keep the app UI up to date
        addCacheItem(data)
        notifyDataChanged()
    }

    override fun updateData(data: Sale) {
        Logger.log(data.batchId, "updated", "${data.item} for ${Currency.format(data.rate * data.quantity)} in sales")
        mSalesLocalDataSource.updateData(data)
        mSalesRemoteDataSource.updateData(data)

        // Do in memory cache update to keep the app UI up to date
        addCacheItem(data)
        notifyDataChanged()
    }

    override fun refreshData() {
        // Nothing is fetched here; the effect shows on the next getAll.
        mCacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {
        mSalesRemoteDataSource.deleteAllData(batchId)
        mSalesLocalDataSource.deleteAllData(batchId)
        // This empties the cache for every batch, not only batchId.
        mCachedSales?.clear()
        notifyDataChanged()
    }

    override fun deleteDataItem(item: Sale, batchId: String) {
        Logger.log(batchId, "deleted", "${item.item} of ${PreferenceUtils.currency} " +
                "${Currency.format(item.rate * item.quantity)} on ${item.date} from Sales")
        mSalesLocalDataSource.deleteDataItem(item, batchId)
        mSalesRemoteDataSource.deleteDataItem(item, batchId)

        if (isCacheAvailable(batchId)) {
            // isCacheAvailable always returns true, creating an empty map for the batch if needed,
            // so this removal always runs.
            mCachedSales!![batchId]!!.remove(item.id)
        }

        notifyDataChanged()
    }

    override fun clearCache() {
        mCachedSales = null
        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        // Only one listener is kept; setDataUpdatedListener replaces any earlier one.
        mListener?.onDataUpdated()
    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Sale>,
                             vararg referenceIds: String) {

        // Empty and error events from the remote observer are ignored.
        mSalesRemoteDataSource.observeData(object : BaseDataSource.DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                callback.onDataLoaded(data)
                // referenceIds must hold at least one id; the first is taken as the batch whose
                // local copy and cache are replaced.
                refreshLocalDataSource(referenceIds[0], data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        }, *referenceIds)
    }

    private fun getSalesFromRemoteSource(batchId: String, callback: BaseDataSource.DataLoadCallback<Sale>) {

        mSalesRemoteDataSource.getAll(batchId, object : BaseDataSource.DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                // An empty list is reported as onEmptyData and leaves the local store untouched.
                if (!data.isEmpty()) {
                    refreshLocalDataSource(batchId, data)
                    callback.onDataLoaded(data)
                } else {
                    callback.onEmptyData()
                }
                // Cleared here only, so remote onEmptyData or onError keeps the next getAll going
                // to remote.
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

    internal fun addCacheItem(sale: Sale) {
        val batchId = sale.batchId
        if (isCacheAvailable(batchId)) {
            mCachedSales!![sale.batchId]!![sale.id] = sale
        }
    }

    /**
     * Replaces the cache with new data retrieved from the remote source
     */
    private fun refreshLocalDataSource(batchId: String, sales: List<Sale>) {
        // The whole cache, every batch included, is dropped before this batch is rewritten.
        mCachedSales = null
        // Deleting first means local ends up holding exactly the remote list for this batch.
        mSalesLocalDataSource.deleteAllData(batchId)
        for (sale in sales) {
            mSalesLocalDataSource.saveData(sale)
        }
        refreshCache(batchId, sales)
    }

    private fun refreshCache(batchId: String,
            sales: List<Sale>) {
        // With an empty list no batch map is created, so the next getAll misses the cache for this
        // batch.
        for (sale in sales) {
            val batchId1 = sale.batchId
            if (isCacheAvailable(batchId1)) {
                mCachedSales!![batchId]!![sale.id] = sale
            }
        }
    }

    override fun getTotalSales(batchId: String, callback: SalesDataSource.OnTotalSales) {
        getAll(batchId, object : BaseDataSource.DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                // The total is a Float sum of quantity times rate, for example 3 at 1.5 plus 1 at
                // 4 gives 8.5.
                var total = 0f
                for (sale in data) {
                    total += (sale.quantity * sale.rate)
                }

                // Because getAll registers an observer, onTotal can be called again whenever
                // remote data changes.
                callback.onTotal(total)

            }

            override fun onEmptyData() {
                callback.onTotal(0f)
            }

            override fun onError(message: String) {
                // An error reports 0, the same value as a batch with no sales.
                callback.onTotal(0f)
            }

        })
    }

    fun setDataUpdatedListener(listener: SalesDataSource.DataUpdatedListener) {
        mListener = listener
    }

    /**
     * This always returns true. It ensures both the outer map and the batch's inner map exist
     * before callers index them with !!.
     */
    private fun isCacheAvailable(batchId: String): Boolean {
        if (mCachedSales == null) {
            mCachedSales = LinkedHashMap()
            mCachedSales!![batchId] = LinkedHashMap()
        }

        if (mCachedSales!![batchId] == null) {
            mCachedSales!![batchId] = LinkedHashMap()
        }

        return true
    }

    companion object {

        private var INSTANCE: SalesRepository? = null

        fun getInstance(salesRemoteDataSource: SalesDataSource,
                        salesLocalDataSource: SalesDataSource): SalesRepository {
            // The sources are used only on the first call; later arguments are ignored.
            if (INSTANCE == null) {
                INSTANCE = SalesRepository(salesRemoteDataSource, salesLocalDataSource)
            }
            return INSTANCE as SalesRepository
        }
    }
}
