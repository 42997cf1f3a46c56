/*
 * Keeps expenses in a local database through the DAO and serves them to a sync process. Writes run
 * on the disk executor, and their results or optional completion callbacks are posted to the main
 * thread. The Syncable methods give the sync process the new, updated, local and trashed rows.
 * They also apply server JSON arrays back through the DAO on whatever thread calls them. saveData,
 * updateData and deleteDataItem start a sync after their DAO write, and one shared instance is
 * kept in the companion object.
 */
package com.sydarix.app.data.local

import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.ExpenseDataSource
import com.sydarix.app.data.local.dao.ExpenseDao
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.sync.Sync
import com.sydarix.app.data.sync.Syncable
import com.sydarix.app.utils.executors.AppExecutors
import org.json.JSONArray
import org.json.JSONException

/**
 * The constructor is private, so instances come only from getInstance.
 */
class ExpenseLocalDataSource private constructor(
        private val mAppExecutors: AppExecutors,
        private val mExpenseDao: ExpenseDao
) : ExpenseDataSource, Syncable<Expense>{

    /**
     * onFinish, if given, is posted to the main thread only after the DAO insert returns, so it
     * can safely touch UI. Unlike saveData, this does not start a sync.
     */
    fun insertExpense(expense: Expense, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.insertExpense(expense)

            onFinish?.let {
                mAppExecutors.mainThread().execute { it.invoke() }
            }
        }
    }

    /**
     * Inserts the whole list in one DAO call on the disk executor, with no callback and no sync.
     */
    fun insertAllExpenses(expenses: List<Expense>) {
        mAppExecutors.diskIO().execute{
            mExpenseDao.insertAllExpenses(expenses)
        }
    }


    /**
     * Returned straight from the DAO without going through an executor; callers observe the
     * LiveData for results.
     */
    fun listFarmExpenses(farmId: String): LiveData<List<Expense>> = mExpenseDao.listFarmExpenses(farmId)


    fun listBatchExpenses(batchId: String): LiveData<List<Expense>> = mExpenseDao.listBatchExpenses(batchId)


    fun listExpensesMonths(farmId: String): LiveData<List<String>> = mExpenseDao.listExpensesMonths(farmId)


    fun getExpenseById(id: String): LiveData<Expense> = mExpenseDao.getLiveExpenseById(id)


    fun updateExpense(expense: Expense, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.updateExpense(expense)

            onFinish?.let {
                mAppExecutors.mainThread().execute { it.invoke() }
            }
        }
    }


    /**
     * The filter's id, from and to are passed in that order as the farm id and the two range
     * bounds.
     */
    fun filter(filter: Filter): LiveData<List<Expense>> = mExpenseDao.filterFarmExpenses(filter.id, filter.from, filter.to)


    fun deleteAllForFarm(farmId: String) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.deleteFarmExpenses(farmId)
        }
    }

    override fun getTable(): String = "expenses"

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Expense>, vararg referenceIds: String) {
    }

    /**
     * The query runs on the disk thread and the branch runs on the main thread, so the callback
     * gets exactly one call. A non-empty list goes to onDataLoaded; an empty one goes to
     * onEmptyData.
     */
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Expense>) {
        mAppExecutors.diskIO().execute {
            val expenses = mExpenseDao.listExpenses(batchId)
            mAppExecutors.mainThread().execute {
                if (expenses.isNotEmpty()) {
                    callback.onDataLoaded(expenses)
                } else {
                    callback.onEmptyData()
                }
            }
        }
    }

    /**
     * batchId is not used, because the lookup is by id alone. getExpenseById can return null (see
     * handleSynced), and that null is passed on to the callback unchanged.
     */
    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Expense>) {
        mAppExecutors.diskIO().execute {
            val expense = mExpenseDao.getExpenseById(id)
            mAppExecutors.mainThread().execute {
                callback.onDataItemLoaded(expense)
            }
        }
    }

    /**
     * The insert and the sync run in order on the same disk task, so the sync runs only after the
     * row is written.
     */
    override fun saveData(data: Expense) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.insertExpense(data)

            sync()
        }
    }

    override fun updateData(data: Expense) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.updateExpense(data)

            sync()
        }
    }

    /**
     * Unlike deleteDataItem, this bulk delete by batch does not start a sync.
     */
    override fun deleteAllData(batchId: String) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.deleteExpenses(batchId)
        }
    }

    override fun deleteDataItem(item: Expense, batchId: String) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.deleteExpenseById(item.id)

            sync()
        }
    }

    override fun getTotalExpenses(batchId: String, callback: ExpenseDataSource.ExpenseTotalCallback) {
        mAppExecutors.diskIO().execute {
            val total = mExpenseDao.getTotalExpenses(batchId)
            mAppExecutors.mainThread().execute {
                callback.onTotal(total)
            }
        }
    }

    override fun notifyDataChanged() {

    }

    /**
     * This and the following getters call the DAO directly on the caller's thread, with no
     * executor.
     */
    override fun getNew(): List<Expense> = mExpenseDao.getNew()

    override fun getUpdated(): List<Expense> = mExpenseDao.getUpdated()

    override fun getLocalData(): List<Expense> = mExpenseDao.getLocal()

    override fun getTrash(): List<Long> = mExpenseDao.getTrash()

    override fun getLastServerId(): Long = mExpenseDao.getLastServerId()

    /**
     * Each element is parsed by Gson and then copied field by field into a new Expense before the
     * insert. A JSONException on one element is printed, and the loop moves on to the next.
     */
    override fun handleNewData(newData: JSONArray) {
        val gson = Gson()
        for (i in 0 until newData.length()) {
            try {
                val obj = newData.get(i)
                val temp = gson.fromJson(obj.toString(), Expense::class.java)
                val expense = Expense(
                        temp.id, temp.batchId, temp.date, temp.category, temp.description,
                        temp.amount, temp.serverId, temp.status, temp.lastModified)
                mExpenseDao.insertExpense(expense)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun handleModified(modified: JSONArray) {
        val gson = Gson()
        for (i in 0 until modified.length()) {
            try {
                val obj = modified.get(i)
                val temp = gson.fromJson(obj.toString(), Expense::class.java)
                // The parsed object is written as it came from the server, including its serverId,
                // status and lastModified.
                mExpenseDao.updateExpense(temp)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each entry keeps every local field except serverId and lastModified, which come from the
     * server. For example, entry {id:"a", serverId:42, lastModified:1000} turns row a into the
     * same row with serverId 42 and lastModified 1000.
     */
    override fun handleSynced(synced: JSONArray) {
        for (i in 0 until synced.length()) {
            try {
                val id = synced.getJSONObject(i).getString("id")
                val serverId = synced.getJSONObject(i).getLong("serverId")
                val lastModified = synced.getJSONObject(i).getLong("lastModified")
                // The lookup runs synchronously on the calling thread; an id with no row is skipped.
                val prevExpense = mExpenseDao.getExpenseById(id) ?: continue
                val updatedExpense = Expense(
                        prevExpense.id, prevExpense.batchId, prevExpense.date, prevExpense.category,
                        prevExpense.description, prevExpense.amount, serverId, prevExpense.status,
                        lastModified)
                mExpenseDao.updateExpense(updatedExpense)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Works like handleSynced but takes only lastModified from the server, so the local serverId
     * is kept.
     */
    override fun handleUpdates(updates: JSONArray) {
        for (i in 0 until updates.length()) {
            try {
                val id = updates.getJSONObject(i).getString("id")
                val lastModified = updates.getJSONObject(i).getLong("lastModified")
                val prevExpense = mExpenseDao.getExpenseById(id) ?: continue
                val updatedExpense = Expense(
                        prevExpense.id, prevExpense.batchId, prevExpense.date, prevExpense.category,
                        prevExpense.description, prevExpense.amount, prevExpense.serverId, prevExpense.status,
                        lastModified)
                mExpenseDao.updateExpense(updatedExpense)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Ids are deleted one at a time. An empty array still reaches clearTrash.
     */
    override fun handleTrash(trash: Array<String>) {
        for (id in trash) {
            mExpenseDao.deleteExpenseById(id)
        }

        // Clear the trash once its entries have been deleted
        mExpenseDao.clearTrash()
    }



    override fun refreshData() {

    }

    override fun clearCache() {

    }

    override fun notifyRepository() {

    }

    /**
     * Passes this source to the Sync singleton, with false as the second argument.
     */
    private fun sync() {
        Sync.getInstance().sync(this, false)
    }

    companion object {
        @Volatile private var INSTANCE: ExpenseLocalDataSource ?= null
        /**
         * Only the first call's arguments build the instance; later calls return that same
         * instance and ignore their arguments.
         */
        fun getInstance(appExecutors: AppExecutors, expenseDao: ExpenseDao) : ExpenseLocalDataSource {
            if (INSTANCE == null) {
                INSTANCE = ExpenseLocalDataSource(appExecutors, expenseDao)
            }
            return INSTANCE as ExpenseLocalDataSource
        }
    }
}
