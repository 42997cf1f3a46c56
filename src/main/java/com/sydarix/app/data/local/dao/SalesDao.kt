/*
 * Room DAO for sales, scoped by batchId and by farmId. It offers one-shot and LiveData lists per
 * batch, farm-level lists, a month list and date filtering, totals, and the isNew, isUpdated and
 * isDeleted selections shared with the other record DAOs.
 */
package com.sydarix.app.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Sale

@Dao
interface SalesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSale(sales: Sale): Long

    @Insert(onConflict= OnConflictStrategy.REPLACE)
    fun insertAllSales(expenses: List<Sale>)

    @Query("SELECT * FROM sales WHERE batchId = :batchId ORDER BY date DESC")
    fun getSales(batchId: String):List<Sale>

    @Query("SELECT * FROM sales WHERE batchId = :batchId ORDER BY date DESC")
    fun listBatchSales(batchId: String):LiveData<List<Sale>>

    /**
     * Same statement as deleteSales below; either one removes all of the batch's sales.
     */
    @Query("DELETE FROM sales WHERE batchId = :batchId")
    fun deleteAllForBatch(batchId: String)

    @Query("DELETE FROM sales WHERE batchId = :batchId")
    fun deleteSales(batchId: String)
    @Query("SELECT * FROM sales WHERE salesId = :salesId")
    fun getSaleById(salesId: String): Sale
    @Query("DELETE FROM sales WHERE salesId = :salesId")
    fun deleteSaleById(salesId: String):Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateSale(sales: Sale): Int
    /**
     * SQL NULL when the batch has no sales.
     */
    @Query("SELECT SUM(total) FROM sales WHERE batchId = :batchId")
    fun totalSales(batchId: String): Float
    // Farm level sales functions
    @Query("SELECT * FROM sales WHERE farmId =:farmId")
    fun listFarmSales(farmId: String): LiveData<List<Sale>>

    /**
     * Reads the sales table and returns the distinct year-month values of sale dates for the farm,
     * newest first.
     */
    @Query("SELECT DISTINCT strftime('%Y-%m', date) AS month FROM sales WHERE farmId = :farmId ORDER BY month DESC")
    fun listExpensesMonths(farmId: String): LiveData<List<String>>

    @Query("SELECT * FROM sales WHERE salesId = :id")
    fun getLiveSaleById(id: String): LiveData<Sale>

    /**
     * Both bounds are inclusive, and text dates compare lexicographically, so from and to must
     * match the stored format.
     */
    @Query("SELECT * FROM sales WHERE farmId = :id and date BETWEEN :from AND :to ORDER BY date DESC")
    fun filterSales(id: String, from: String, to:String): LiveData<List<Sale>>

    /**
     * Removes only the farm's sales with an empty batchId; its batch sales stay.
     */
    @Query("DELETE FROM sales WHERE farmId = :farmId and batchId = ''")
    fun deleteFarmSales(farmId: String)
    @Query("SELECT * FROM sales WHERE isNew = 1")
    fun getNew(): List<Sale>

    @Query("SELECT * FROM sales WHERE isUpdated = 1")
    fun getUpdated(): List<Sale>

    @Query("SELECT serverId FROM sales WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM sales WHERE serverId > 0")
    fun getLocal(): List<Sale>

    @Query("SELECT MAX(serverId) FROM sales")
    fun getLastServerId(): Long

    /**
     * Returns how many flagged rows were removed.
     */
    @Query("DELETE FROM sales WHERE isDeleted = 1")
    fun clearTrash():Int
}
