/*
 * Stores sales in the local database through SalesDao and also serves as the local side of syncing
 * sales with the server. Writes run on the disk executor, and callbacks or onFinish hooks are then
 * posted to the main thread. LiveData queries are returned straight from the DAO. saveData,
 * updateData and deleteDataItem each queue their write and then call sync(). The handle* methods
 * apply server results row by row: they insert new sales, overwrite modified ones, stamp serverId
 * and lastModified, and delete trashed ids.
 */
package com.sydarix.app.data.local

import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.SalesDataSource
import com.sydarix.app.data.local.dao.SalesDao
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.sync.Sync
import com.sydarix.app.data.sync.Syncable
import com.sydarix.app.utils.executors.AppExecutors
import org.json.JSONArray
import org.json.JSONException

/**
 * Implements SalesDataSource for the repository and Syncable<Sale> so the sync engine can read
 * pending rows and write server results back through the same DAO.
 */
class SalesLocalSource private constructor(private val mAppExecutors: AppExecutors, private val mSalesDao: SalesDao) : SalesDataSource, Syncable<Sale> {

    /**
     * onFinish is posted to the main thread only after the DAO insert has returned, so a caller
     * can react once the row exists.
     */
    fun insertSale(sale: Sale, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mSalesDao.insertSale(sale)
            if (onFinish != null) {
                mAppExecutors.mainThread().execute { onFinish() }
            }
        }
    }

    fun insertAllSales(sales: List<Sale>) {
        mAppExecutors.diskIO().execute { mSalesDao.insertAllSales(sales) }
    }

    fun listFarmSales(farmId: String): LiveData<List<Sale>> {
        return mSalesDao.listFarmSales(farmId)
    }

    fun filterSales(filter: Filter): LiveData<List<Sale>> {
        return mSalesDao.filterSales(filter.id, filter.from, filter.to)
    }

    fun listBatchSales(batchId: String): LiveData<List<Sale>> {
        return mSalesDao.listBatchSales(batchId)
    }

    fun getSaleById(id: String): LiveData<Sale> {
        return mSalesDao.getLiveSaleById(id)
    }

    /**
     * Follows the same pattern as insertSale: the update runs on the disk executor, and the
     * optional onFinish runs on the main thread afterwards.
     */
    fun updateSale(sale: Sale, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mSalesDao.updateSale(sale)
            if (onFinish != null) {
                mAppExecutors.mainThread().execute { onFinish() }
            }
        }
    }

    fun deleteAllForBatch(batchId: String) {
        mAppExecutors.diskIO().execute { mSalesDao.deleteAllForBatch(batchId) }
    }

    fun deleteAllForFarm(farmId: String) {
        mAppExecutors.diskIO().execute { mSalesDao.deleteFarmSales(farmId) }
    }

    /**
     * The query runs on the disk executor and the result is delivered on the main thread. An empty
     * list goes to onEmptyData, so onDataLoaded never receives an empty list.
     */
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Sale>) {
        mAppExecutors.diskIO().execute {
            val sales = mSalesDao.getSales(batchId)
            mAppExecutors.mainThread().execute {
                if (sales.isNotEmpty()) callback.onDataLoaded(sales)
                else callback.onEmptyData()
            }
        }
    }

    /**
     * The batchId argument is unused, and the sale is looked up by id alone.
     */
    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Sale>) {
        mAppExecutors.diskIO().execute {
            val sale = mSalesDao.getSaleById(id)
            mAppExecutors.mainThread().execute { callback.onDataItemLoaded(sale) }
        }
    }

    /**
     * Queues the insert and then calls sync() without waiting for the insert. updateData and
     * deleteDataItem follow the same order.
     */
    override fun saveData(data: Sale) {
        mAppExecutors.diskIO().execute { mSalesDao.insertSale(data) }
        sync()
    }

    override fun updateData(data: Sale) {
        mAppExecutors.diskIO().execute { mSalesDao.updateSale(data) }
        sync()
    }

    override fun deleteAllData(batchId: String) {
        mAppExecutors.diskIO().execute { mSalesDao.deleteSales(batchId) }
    }

    override fun deleteDataItem(item: Sale, batchId: String) {
        mAppExecutors.diskIO().execute { mSalesDao.deleteSaleById(item.id) }
        sync()
    }

    /**
     * onTotal is called only when the total is zero or more. A negative total leaves the callback
     * uncalled.
     */
    override fun getTotalSales(batchId: String, callback: SalesDataSource.OnTotalSales) {
        mAppExecutors.diskIO().execute {
            val total = mSalesDao.totalSales(batchId)
            mAppExecutors.mainThread().execute { if (total >= 0) callback.onTotal(total) }
        }
    }

    override fun refreshData() {

    }

    override fun clearCache() {

    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Sale>, vararg referenceIds: String) {

    }

    override fun notifyDataChanged() {

    }

    override fun notifyRepository() {

    }

    override fun getTable(): String = "sales"

    /**
     * Unlike the methods above, these getters call the DAO directly on whatever thread invokes
     * them.
     */
    override fun getNew(): List<Sale>? = mSalesDao.getNew()

    override fun getUpdated(): List<Sale>? = mSalesDao.getUpdated()

    override fun getLocalData(): List<Sale> = mSalesDao.getLocal()

    override fun getTrash(): List<Long> = mSalesDao.getTrash()

    override fun getLastServerId(): Long = mSalesDao.getLastServerId()

    /**
     * Each element is decoded with Gson and rebuilt through the Sale constructor from the same ten
     * fields before it is inserted. A JSONException on one element is printed, and the loop
     * continues with the next element.
     */
    override fun handleNewData(newData: JSONArray) {

        val gson = Gson()
        for (i in 0 until newData.length())
            try {
                val sale: Sale = gson.fromJson(newData.get(i).toString(), Sale::class.java)
                val sl = Sale(sale.id, sale.batchId, sale.date, sale.item, sale.rate, sale.quantity, sale.customer, sale.serverId, sale.status, sale.lastModified)
                mSalesDao.insertSale(sl)
            } catch (e: JSONException) { e.printStackTrace() }
    }

    /**
     * Modified rows replace the local rows exactly as decoded, without being rebuilt.
     */
    override fun handleModified(modified: JSONArray) {

        val gson = Gson()
        for (i in 0 until modified.length())
            try{
                val sale: Sale = gson.fromJson(modified.get(i).toString(), Sale::class.java)
                mSalesDao.updateSale(sale)
            }catch (e: JSONException) { e.printStackTrace() }
    }

    /**
     * Each entry must carry id, serverId and lastModified. The local row keeps its other fields
     * and takes these two values, so an entry with id "a1" and serverId 42 sets serverId 42 on
     * sale a1.
     */
    override fun handleSynced(synced: JSONArray) {

        for (i in 0 until synced.length())
            try {
                val id = synced.getJSONObject(i).getString("id")
                val serverId = synced.getJSONObject(i).getLong("serverId")
                val lastModified = synced.getJSONObject(i).getLong("lastModified")
                // Ids that have no local row are skipped.
                val sale = mSalesDao.getSaleById(id) ?: continue
                val sl = Sale(sale.id, sale.batchId, sale.date, sale.item,
                        sale.rate, sale.quantity, sale.customer, serverId, sale.status, lastModified)
                mSalesDao.updateSale(sl)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
    }

    /**
     * Works like handleSynced, but only lastModified is replaced and the existing serverId is
     * kept.
     */
    override fun handleUpdates(updates: JSONArray) {

        for (i in 0 until updates.length())
            try {
                val id = updates.getJSONObject(i).getString("id")
                val lastModified = updates.getJSONObject(i).getLong("lastModified")
                val sale = mSalesDao.getSaleById(id) ?: continue
                val sl = Sale(sale.id, sale.batchId, sale.date, sale.item, sale.rate, sale.quantity, sale.customer, sale.serverId, sale.status, lastModified)
                mSalesDao.updateSale(sl)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
    }

    /**
     * Deletes each trashed id one at a time, then empties the DAO's trash record.
     */
    override fun handleTrash(trash: Array<String>) {

        for (s in trash) mSalesDao.deleteSaleById(s)
        mSalesDao.clearTrash()
    }

    /**
     * Hands this source to the shared Sync instance.
     */
    private fun sync() {
        Sync.getInstance().sync(this, false )
    }

    companion object {
        @Volatile
        private var INSTANCE: SalesLocalSource? = null

        /**
         * The first call creates the instance. Later calls return it and ignore their arguments.
         */
        fun getInstance(appExecutors: AppExecutors, salesDao: SalesDao): SalesLocalSource {
            if (INSTANCE == null) {
                INSTANCE = SalesLocalSource(appExecutors, salesDao)
            }
            return INSTANCE as SalesLocalSource
        }
    }
}
