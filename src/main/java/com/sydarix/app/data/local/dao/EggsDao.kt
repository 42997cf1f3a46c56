/*
 * Room DAO for egg rows keyed by eggsId and grouped by batchId, with per-batch list, delete and
 * summed totals, plus the same isNew, isUpdated and isDeleted selections and trash clearing as the
 * other record DAOs.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.Eggs

@Dao
interface EggsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEggs(eggs: Eggs):Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateEggs(eggs: Eggs):Int
    @Query("SELECT * FROM eggs WHERE batchId = :batchId ORDER BY date DESC")
    fun getAllEggs(batchId: String): List<Eggs>

    @Query("DELETE FROM eggs WHERE batchId = :batchId")
    fun deleteEggs(batchId: String)

    @Query("SELECT * FROM eggs WHERE eggsId = :eggsId")
    fun getEggsById(eggsId: String): Eggs

    /**
     * Returns the count of deleted rows, 0 when the id is unknown.
     */
    @Query("DELETE FROM eggs WHERE eggsId = :eggsId")
    fun deleteEggsById(eggsId: String):Int

    /**
     * Both sums are NULL for a batch with no egg rows. EggCount reads them through the total and
     * damage aliases.
     */
    @Query("SELECT SUM(eggs) as total, SUM(damage) as damage FROM eggs WHERE batchId = :batchId")
    fun totalEggs(batchId: String): EggCount

    @Query("SELECT * FROM eggs WHERE isNew = 1")
    fun getNew(): List<Eggs>

    @Query("SELECT * FROM eggs WHERE isUpdated = 1")
    fun getUpdated(): List<Eggs>

    /**
     * Yields serverIds only; clearTrash then deletes those rows locally, so any use of these ids
     * must come before it.
     */
    @Query("SELECT serverId FROM eggs WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM eggs WHERE serverId > 0")
    fun getLocal(): List<Eggs>

    /**
     * NULL when the table is empty.
     */
    @Query("SELECT MAX(serverId) FROM eggs")
    fun getLastServerId(): Long

    @Query("DELETE FROM eggs WHERE isDeleted = 1")
    fun clearTrash()
}
