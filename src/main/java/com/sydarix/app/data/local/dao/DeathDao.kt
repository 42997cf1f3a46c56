/*
 * Room DAO for death rows: insert, update and delete by deathId or batch, a newest-first list per
 * batch, a summed bird count, and flag-based selections of new, updated and deleted rows, with
 * clearTrash removing the deleted ones.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Death

@Dao
interface DeathDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDeath(death: Death):Long

    /**
     * If dates are stored as text, date DESC gives chronological order only for a year-first
     * format.
     */
    @Query("SELECT * FROM deaths WHERE batchId = :batchId ORDER BY date DESC")
    fun getDeath(batchId: String): List<Death>

    @Query("DELETE FROM deaths WHERE batchId = :batchId")
    fun deleteDeath(batchId: String)

    @Query("SELECT * FROM deaths WHERE deathId = :deathId")
    fun getDeathById(deathId: String): Death

    @Query("DELETE FROM deaths WHERE deathId = :deathId")
    fun deleteDeathById(deathId: String)

    /**
     * Sums birds across the batch's deaths; SQL SUM of no rows is NULL.
     */
    @Query("SELECT SUM(birds) FROM deaths WHERE batchId = :batchId")
    fun mortalityRate(batchId: String): Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateDeath(death: Death):Int

    @Query("SELECT * FROM deaths WHERE isNew = 1")
    fun getNew(): List<Death>

    @Query("SELECT * FROM deaths WHERE isUpdated = 1")
    fun getUpdated(): List<Death>

    @Query("SELECT serverId FROM deaths WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM deaths WHERE serverId > 0")
    fun getLocal(): List<Death>

    @Query("SELECT MAX(serverId) FROM deaths")
    fun getLastServerId(): Long

    @Query("DELETE FROM deaths WHERE isDeleted = 1")
    fun clearTrash()
}
