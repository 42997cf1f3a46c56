/*
 * Each method empties one whole table with an unconditional DELETE: eggs, deaths, feeds, expense
 * categories, expenses, sales, batches, vaccinations, schedules, checks and farms. A full wipe
 * needs one call per table.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface UserDao {

    @Query("DELETE FROM eggs")
    fun clearEggs()

    @Query("DELETE FROM deaths")
    fun clearDeaths()

    @Query("DELETE FROM feeds")
    fun clearFeeds()
    @Query("DELETE FROM expenseCategories")
    fun clearExpensesCategories()

    @Query("DELETE FROM expenses")
    fun clearExpenses()

    @Query("DELETE FROM sales")
    fun clearSales()

    @Query("DELETE FROM batches")
    fun clearBatches()

    @Query("DELETE FROM vaccinations")
    fun clearVaccinations()

    @Query("DELETE FROM vaccinationschedule")
    fun clearVaccinationSchedules()

    @Query("DELETE FROM vaccination_checks")
    fun clearVaccinationChecks()

    @Query("DELETE FROM farms")
    fun clearFarms()
}
