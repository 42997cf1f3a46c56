/*
 * Keeps expenses for each batch in an in-memory map keyed first by batch id and then by expense
 * id, backed by a local source and a remote source. Reads try the cache, then the local source,
 * then the remote one, and remote results replace both the local rows and the cache. Writes go to
 * the local source and then the remote one, after which the item is read back locally, cached, and
 * the single registered listener is told. refreshData only marks the cache dirty, so the next
 * getAll fetches remotely. A single shared instance is handed out by getInstance.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BaseDataSource.DataItemCallback
import com.sydarix.app.data.BaseDataSource.DataLoadCallback
import com.sydarix.app.data.ExpenseDataSource
import com.sydarix.app.data.ExpenseDataSource.DataUpdatedListener
import com.sydarix.app.data.ExpenseDataSource.ExpenseTotalCallback
import com.sydarix.app.data.local.ExpenseLocalDataSource
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.utils.Logger

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class ExpenseRepository private constructor(
    internal val mExpensesRemoteDataSource: ExpenseDataSource,
    private val mExpensesLocalDataSource: ExpenseLocalDataSource
) : ExpenseDataSource {

    /**
     * Set only by refreshData. While true, getAll and getOne skip the cache, and getAll also skips
     * the local source. It is cleared after a remote getAll succeeds or after refreshCache runs.
     */
    private var mCacheIsDirty : Boolean = false

    private var mListener: DataUpdatedListener? = null

    /**
     * Null until isCacheAvailable creates it, and null again after clearCache. LinkedHashMap keeps
     * expenses in the order they were inserted, so getAll returns them in that order.
     */
    internal var mCachedExpenses : MutableMap<String, MutableMap<String, Expense>>? = null

    override fun getAll(batchId: String, callback: DataLoadCallback<Expense>) {
        // This runs on every call, before anything is read, so the same callback may later get
        // onDataLoaded again whenever the remote source pushes an update.
        observeData(callback, batchId)

        // A batch map that exists but is empty still counts as a hit. For example, after
        // deleteAllData the caller gets an empty list through onDataLoaded rather than
        // onEmptyData.
        if (mCachedExpenses != null && mCachedExpenses!![batchId] != null && !mCacheIsDirty) {
            callback.onDataLoaded(ArrayList(mCachedExpenses!![batchId]!!.values))
            return
        }

        if (mCacheIsDirty) {
            getExpensesFromRemoteDataSource(batchId, callback)
        } else {
            mExpensesLocalDataSource.getAll(batchId, object : DataLoadCallback<Expense> {
                override fun onDataLoaded(data: List<Expense>) {
                    refreshCache(batchId, data)
                    callback.onDataLoaded(data)
                    mCacheIsDirty = false
                }

                // An empty local result falls back to the remote source, whereas a local error is
                // passed straight to the caller.
                override fun onEmptyData() {
                    getExpensesFromRemoteDataSource(batchId, callback)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }

            })
        }
    }

    override fun getOne(
        id: String,
        batchId: String,
        callback: DataItemCallback<Expense>
    ) {
        // A cache miss for this id falls through to the local lookup even when the batch map
        // exists.
        if (mCachedExpenses != null && mCachedExpenses!![batchId] != null && !mCacheIsDirty) {
            val expense = mCachedExpenses!![batchId]!![id]
            if (expense != null) {
                callback.onDataItemLoaded(expense)
                return
            }
        }

        mExpensesLocalDataSource.getOne(id, batchId, object :
            DataItemCallback<Expense> {
            override fun onDataItemLoaded(data: Expense) {
                // The item is only added to an existing batch map; unlike refreshCache, this does
                // not create one.
                if (mCachedExpenses?.get(batchId) != null) {
                    mCachedExpenses!![batchId]!![id] = data
                }
                callback.onDataItemLoaded(data)
            }

            // The remote source is asked only when the local source reports the item missing, not
            // when it reports an error.
            override fun onDataItemNotAvailable() {
                mExpensesRemoteDataSource.getOne(id, batchId, object :
                    DataItemCallback<Expense> {
                    override fun onDataItemLoaded(data: Expense) {
                        if (mCachedExpenses?.get(batchId) != null) {
                            mCachedExpenses!![batchId]!![id] = data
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

    override fun saveData(data: Expense) {
        // The order is log, local save, remote save, then a local re-read that fills the cache.
        Logger.log(data.batchId, "added", "${data.description} to Expenses")
        with(mExpensesLocalDataSource) {
            saveData(data)
        }
        mExpensesRemoteDataSource.saveData(data)

        // Re-read the stored item from the local source before caching it
        mExpensesLocalDataSource.getOne(data.id, data.batchId, object : DataItemCallback<Expense> {

            override fun onDataItemLoaded(data: Expense) {
                if (mCachedExpenses?.get(data.batchId) != null) {
                    mCachedExpenses!![data.batchId]!![data.id] = data
                }
                // The listener fires only when the re-read succeeds. If the item is missing or the
                // read fails, the cache and listener are left alone.
                mListener?.onDataUpdated()
            }

            override fun onDataItemNotAvailable() {
            }

            override fun onError(message: String) {
            }

        })
    }

    override fun updateData(data: Expense) {
        Logger.log(data.batchId, "updated", "${data.description} in Expenses")
        with(mExpensesLocalDataSource) {
            updateData(data)
        }
        mExpensesRemoteDataSource.updateData(data)

        // Re-read the stored item from the local source before caching it
        mExpensesLocalDataSource.getOne(data.id, data.batchId, object : DataItemCallback<Expense> {
            override fun onDataItemLoaded(data: Expense) {
                if (mCachedExpenses?.get(data.batchId) != null) {
                    mCachedExpenses!![data.batchId]!![data.id] = data
                }
                mListener?.onDataUpdated()
            }

            override fun onDataItemNotAvailable() {
            }

            override fun onError(message: String) {
            }

        })
    }

    /**
     * No data is loaded here; the effect appears on the next getAll or getOne.
     */
    override fun refreshData() {
        mCacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {
        mExpensesLocalDataSource.deleteAllData(batchId)
        mExpensesRemoteDataSource.deleteAllData(batchId)

        // isCacheAvailable creates an empty map if none exists, so the batch then counts as cached
        // and empty. Unlike deleteDataItem, this method notifies no listener.
        if (isCacheAvailable(batchId)) {
            mCachedExpenses!![batchId]!!.clear()
        }
    }

    override fun deleteDataItem(item: Expense, batchId: String) {
        Logger.log(batchId, "deleted", "${item.description} from Expenses")
        mExpensesLocalDataSource.deleteDataItem(item, batchId)
        mExpensesRemoteDataSource.deleteDataItem(item, batchId)

        if (isCacheAvailable(batchId)) {
            mCachedExpenses!![batchId]!!.remove(item.id)
        }
        notifyDataChanged()
    }

    override fun clearCache() {
        mCachedExpenses = null
        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        mListener?.onDataUpdated()
    }

    /**
     * At least one reference id must be passed, because referenceIds[0] is read, and any further
     * ids are ignored. Remote empty results and errors are silently dropped.
     */
    override fun observeData(callback: DataLoadCallback<Expense>, vararg referenceIds: String) {
        mExpensesRemoteDataSource.observeData(object : DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                // The caller sees the data before the local store and cache are rewritten.
                callback.onDataLoaded(data)
                refreshLocalDataSource(referenceIds[0], data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        }, referenceIds[0])
    }

    private fun getExpensesFromRemoteDataSource(
        batchId: String,
        callback: DataLoadCallback<Expense>
    ) {
        mExpensesRemoteDataSource.getAll(batchId, object : DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                // Local rows and the cache are replaced before the caller is called back, and the
                // dirty flag is cleared afterwards.
                refreshLocalDataSource(batchId, data)
                callback.onDataLoaded(data)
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

    private fun refreshLocalDataSource(batchId: String, expenses: List<Expense>) {
        mExpensesLocalDataSource.deleteAllData(batchId)
        // This clears the cache for every batch, not just this one. For example, if batches A and
        // B are cached, a remote update for A leaves only A cached, and B will be reloaded from
        // the local source.
        mCachedExpenses?.clear()
        for (expense: Expense in expenses) {
            with(mExpensesLocalDataSource) {
                saveData(expense)
            }
        }
        refreshCache(batchId, expenses)
    }

    private fun refreshCache(batchId: String, expenses: List<Expense>) {
        for (expense: Expense in expenses) {
            // isCacheAvailable runs for each expense, so an empty list creates no batch map. The
            // dirty flag is still cleared either way.
            if (isCacheAvailable(batchId)) mCachedExpenses!![batchId]!![expense.id] = expense
        }
        mCacheIsDirty = false
    }

    override fun getTotalExpenses(batchId: String, callback: ExpenseTotalCallback) {
        // Because this goes through getAll, a remote observer is registered and onTotal may fire
        // again on later remote updates.
        getAll(batchId, object : DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                var total = 0f
                for (item in data) {
                    // The total is a plain float sum; for example, amounts 12.5 and 7.5 give 20.0.
                    total += item.amount
                }
                callback.onTotal(total)
            }

            override fun onEmptyData() {
                callback.onTotal(0f)
            }

            override fun onError(message: String) {
                // An error also reports 0, so callers cannot tell a failure apart from a batch
                // with no expenses.
                callback.onTotal(0f)
            }

        })
    }

    /**
     * Only one listener is held, and each call replaces the previous one.
     */
    fun setOnDataUpdatedListener(listener: DataUpdatedListener) {
        this.mListener = listener
    }

    // Makes sure a cache map exists for the given batch; always returns true
    internal fun isCacheAvailable(referenceId: String): Boolean {
        // Only the requested batch gets a new empty map; entries for other batches are kept.
        if (mCachedExpenses == null) {
            mCachedExpenses = LinkedHashMap()
            mCachedExpenses!![referenceId] = LinkedHashMap()
        }
        if (mCachedExpenses!![referenceId] == null) {
            mCachedExpenses!![referenceId] = LinkedHashMap()
        }
        return true
    }

    companion object {
        private var INSTANCE: ExpenseRepository? = null

        fun getInstance(
            expenseRemoteDataSource: ExpenseDataSource,
            expenseLocalDataSource: ExpenseLocalDataSource
        ): ExpenseRepository {
            // The arguments are used only on the first call; later calls return the existing
            // instance and ignore what they pass.
            if (INSTANCE == null) {
                INSTANCE = ExpenseRepository(expenseRemoteDataSource, expenseLocalDataSource)
            }
            return INSTANCE!!
        }
    }
}
