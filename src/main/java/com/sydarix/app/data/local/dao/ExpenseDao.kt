/*
 * Room DAO for expenses, which belong to a farm and may also belong to a batch. Batch-scoped reads
 * and totals filter on batchId. Farm-scoped reads filter on farmId, and some of them narrow to
 * rows with an empty batchId. Several reads return LiveData, which Room re-queries when the
 * expenses table changes, while the rest are one-shot calls.
 */
package com.sydarix.app.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Expense

@Dao
interface ExpenseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertExpense(expense: Expense): Long

    /**
     * Returns nothing, so callers get no rowids back.
     */
    @Insert(onConflict= OnConflictStrategy.REPLACE)
    fun insertAllExpenses(expenses: List<Expense>)

    @Query("SELECT * FROM expenses WHERE batchId = :batchId ORDER BY date DESC")
    fun listExpenses(batchId: String): List<Expense>

    @Query("DELETE FROM expenses WHERE batchId = :batchId")
    fun deleteExpenses(batchId: String)

    @Query("SELECT * FROM expenses WHERE expenseId = :expenseId")
    fun getExpenseById(expenseId: String): Expense

    @Query("DELETE FROM expenses WHERE expenseId = :expenseId")
    fun deleteExpenseById(expenseId: String)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateExpense(expense: Expense):Int

    /**
     * SUM of no rows is SQL NULL rather than 0.
     */
    @Query("SELECT SUM(amount) FROM expenses WHERE batchId = :batchId")
    fun getTotalExpenses(batchId: String): Float

    // Farm level expenses functions
    @Query("SELECT * FROM EXPENSES WHERE farmId =:farmId AND batchId = ''")
    fun listFarmExpenses(farmId: String): LiveData<List<Expense>>

    /**
     * strftime('%Y-%m', date) keeps only the year and month, so DISTINCT leaves one entry per
     * month. No batchId filter is applied, so batch expenses count too, and dates strftime cannot
     * parse give NULL.
     */
    @Query("SELECT DISTINCT strftime('%Y-%m', date) AS month FROM expenses WHERE farmId = :farmId ORDER BY month DESC")
    fun listExpensesMonths(farmId: String): LiveData<List<String>>

    @Query("SELECT * FROM expenses WHERE expenseId = :expenseId")
    fun getLiveExpenseById(expenseId: String): LiveData<Expense>


    /**
     * BETWEEN includes both bounds; with text dates the comparison is lexicographic, so from and
     * to must use the stored format.
     */
    @Query("SELECT * FROM expenses WHERE farmId = :farmId and date BETWEEN :from AND :to ORDER BY date DESC")
    fun filterFarmExpenses(farmId: String, from: String, to:String): LiveData<List<Expense>>

    /**
     * Only farm-level rows, where batchId is empty, are removed. The farm's batch expenses stay.
     */
    @Query("DELETE FROM expenses WHERE farmId = :farmId and batchId = ''")
    fun deleteFarmExpenses(farmId: String)

    @Query("SELECT * FROM expenses WHERE farmId = :farmId")
    fun listExpensesByFarm(farmId: String): List<Expense>

    /**
     * Unlike the LiveData listFarmExpenses above, this overload keeps the farm's batch expenses as
     * well.
     */
    @Query("SELECT * FROM expenses WHERE farmId = :farmId and date BETWEEN :start and :end")
    fun listFarmExpenses(farmId: String, start: String, end:String): List<Expense>

    @Query("SELECT * FROM expenses WHERE batchId = :batchId ORDER BY date DESC")
    fun listBatchExpenses(batchId: String): LiveData<List<Expense>>

    @Query("SELECT * FROM expenses WHERE isNew = 1")
    fun getNew(): List<Expense>

    @Query("SELECT * FROM expenses WHERE isUpdated = 1")
    fun getUpdated(): List<Expense>

    @Query("SELECT serverId FROM expenses WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM expenses WHERE serverId > 0")
    fun getLocal(): List<Expense>

    @Query("SELECT MAX(serverId) FROM expenses")
    fun getLastServerId(): Long

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM expenses WHERE isDeleted = 1")
    fun clearTrash(): Int

    @Query("SELECT serverId FROM expenses WHERE serverId > 0")
    fun getServerIds(): List<Long>
}
