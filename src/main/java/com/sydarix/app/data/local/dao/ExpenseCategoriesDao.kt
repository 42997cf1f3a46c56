/*
 * Room DAO for expense categories, a table these queries do not scope to any farm or batch:
 * newest-first listing, lookup, update and delete by categoryId, wiping all rows, and the shared
 * isNew, isUpdated and isDeleted selections.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.ExpenseCategory

@Dao
interface ExpenseCategoriesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCategory(category: ExpenseCategory): Long

    @Query("SELECT * FROM expenseCategories ORDER BY createdAt DESC")
    fun getCategories(): List<ExpenseCategory>

    /**
     * Removes every category, flagged or not, since there is no WHERE clause.
     */
    @Query("DELETE FROM expenseCategories")
    fun deleteCategories()

    @Query("SELECT * FROM expenseCategories WHERE categoryId = :categoryId")
    fun getCategoryById(categoryId: String): ExpenseCategory

    @Query("DELETE FROM expenseCategories WHERE categoryId = :categoryId")
    fun deleteCategoryById(categoryId: String):Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateCategory(category: ExpenseCategory):Int

    @Query("SELECT * FROM expenseCategories WHERE isNew = 1")
    fun getNew(): List<ExpenseCategory>

    @Query("SELECT * FROM expenseCategories WHERE isUpdated = 1")
    fun getUpdated(): List<ExpenseCategory>

    @Query("SELECT serverId FROM expenseCategories WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    /**
     * Selects rows with a positive serverId; rows whose serverId is 0 or negative are left out.
     */
    @Query("SELECT * FROM expenseCategories WHERE serverId > 0")
    fun getLocal(): List<ExpenseCategory>

    @Query("SELECT MAX(serverId) FROM expenseCategories")
    fun getLastServerId(): Long

    /**
     * Returns the number of flagged rows removed, so 0 means the trash was already empty.
     */
    @Query("DELETE FROM expenseCategories WHERE isDeleted = 1")
    fun clearTrash(): Int
}
