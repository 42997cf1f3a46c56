/*
 * Room DAO over the feeding table: insert and update with REPLACE, a per-batch list newest first,
 * lookup and delete by feedingId, a summed used column, and the isNew, isUpdated and isDeleted
 * selections with trash clearing.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Feeding

/**
 * Feeding rows live in the feeding table, which FeedsDao also uses for the old feeds.
 */
@Dao
interface FeedingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFeeding(feeding: Feeding):Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateFeeding(feeding: Feeding):Int

    /**
     * ORDER BY date DESC sorts the stored values, which puts the newest first for year-first text
     * dates.
     */
    @Query("SELECT * FROM feeding WHERE batchId = :batchId ORDER BY date DESC")
    fun getFeedings(batchId: String): List<Feeding>

    /**
     * Deletes every feeding row of the batch, including rows written through FeedsDao.
     */
    @Query("DELETE FROM feeding WHERE batchId = :batchId")
    fun deleteAllFeeding(batchId: String)

    /**
     * Returns nothing, so callers cannot tell whether the id existed.
     */
    @Query("DELETE FROM feeding WHERE feedingId = :feedingId")
    fun deleteFeedingById(feedingId: String)

    @Query("SELECT * FROM feeding WHERE feedingId = :feedingId")
    fun getFeedingById(feedingId: String): Feeding

    /**
     * Sums the used column of the batch's feeding rows; a batch with none yields SQL NULL.
     */
    @Query("SELECT SUM(used) FROM feeding WHERE batchId = :batchId")
    fun mortalityRate(batchId: String): Int
    @Query("SELECT * FROM feeding WHERE isNew = 1")
    fun getNew(): List<Feeding>

    @Query("SELECT * FROM feeding WHERE isUpdated = 1")
    fun getUpdated(): List<Feeding>

    @Query("SELECT serverId FROM feeding WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM feeding WHERE serverId > 0")
    fun getLocal(): List<Feeding>

    /**
     * NULL when the table has no rows.
     */
    @Query("SELECT MAX(serverId) FROM feeding")
    fun getLastServerId(): Long

    @Query("DELETE FROM feeding WHERE isDeleted = 1")
    fun clearTrash()
}
