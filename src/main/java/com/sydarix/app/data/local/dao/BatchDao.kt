/*
 * Room DAO over the batches table that also reaches into the batchUser table and the per-batch
 * record tables: deaths, feeds, eggs, expenses, sales, vaccination_checks, weights and water.
 * Batch lists split on the archived flag per farm. The isNew, isUpdated and isDeleted flags select
 * rows by state. The today* reads filter a batch's records by an exact date string. Removing a
 * batch fully takes deleteBatchById plus one delete* call per record table.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.models.Water
import com.sydarix.app.data.models.Weight

@Dao
interface BatchDao {
    /**
     * REPLACE deletes any row with the same primary key and inserts the new one; the returned Long
     * is the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBatch(batch: Batch): Long

    @Query("SELECT * FROM batches")
    fun getAllBatches(): List<Batch>

    @Query("SELECT * FROM batches WHERE farmId = :farmId AND archived = 0")
    fun getAllBatches(farmId:String): List<Batch>


    @Query("SELECT * FROM batches WHERE farmId = :farmId AND archived = 1")
    fun getArchivedBatches(farmId: String): List<Batch>


    /**
     * Removes the farm's unarchived batches; deleteAllMyBatches removes its archived ones, so
     * calling both empties the farm's batches.
     */
    @Query("DELETE FROM batches WHERE farmId = :farmId AND archived = 0")
    fun deleteAllOtherBatches(farmId: String)
    @Query("DELETE FROM batches WHERE farmId = :farmId AND archived = 1")
    fun deleteAllMyBatches(farmId: String)

    /** Other owners' batches, which the listener of those shared with the user writes anew. */
    @Query("DELETE FROM batches WHERE userId != :userId")
    fun deleteSharedBatches(userId: String)


    @Query("SELECT * FROM batches WHERE batchId = :batchId")
    fun getBatchById(batchId: String): Batch

    /**
     * Returns how many rows were updated, 0 when no row has the batch's primary key.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateBatch(batch: Batch):Int

    @Query("DELETE FROM batches WHERE batchId = :batchId")
    fun deleteBatchById(batchId: String):Int

    @Query("DELETE FROM deaths WHERE batchId = :batchId")
    fun deleteDeaths(batchId: String)
    @Query("DELETE FROM feeds WHERE batchId = :batchId")
    fun deleteFeeds(batchId: String)
    @Query("DELETE FROM eggs WHERE batchId = :batchId")
    fun deleteEggs(batchId: String)
    @Query("DELETE FROM expenses WHERE batchId = :batchId")
    fun deleteExpenses(batchId: String)
    @Query("DELETE FROM sales WHERE batchId = :batchId")
    fun deleteSales(batchId: String)
    @Query("DELETE FROM vaccination_checks WHERE batchId = :batchId")
    fun deleteVaccinationChecks(batchId: String)

    @Query("SELECT * FROM batches WHERE isNew = 1")
    fun getNew(): List<Batch>

    @Query("SELECT * FROM batches WHERE isUpdated = 1")
    fun getUpdated(): List<Batch>

    /**
     * Returns serverId values, not whole rows, of batches flagged isDeleted = 1.
     */
    @Query("SELECT serverId FROM batches WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM batches WHERE serverId > 0")
    fun getLocal(): List<Batch>

    /**
     * MAX over an empty table is SQL NULL.
     */
    @Query("SELECT MAX(serverId) FROM batches")
    fun getLastServerId(): Long
    @Query("SELECT * FROM batchUser WHERE batchId = :batchId")
    fun getBatchUsers(batchId: String): List<BatchUser>

    @Query("SELECT * FROM batchUser WHERE batchId = :batchId AND userId = :userId")
    fun getBatchUser(batchId: String, userId:String): BatchUser?

    @Insert
    fun addBatchUser(batchUser: BatchUser):Long

    @Query("DELETE FROM batchUser WHERE batchId = :batchId AND userId = :userId")
    fun removeBatchUser(batchId: String, userId: String): Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateBatchUser(user: BatchUser):Int

    @Query("DELETE FROM batchUser WHERE batchId = :batchId")
    fun deleteALlBatchUsers(batchId: String):Int

    /**
     * date is matched by equality, so only rows whose stored date equals the passed string exactly
     * are returned; the other today* reads work the same way on their tables.
     */
    @Query("SELECT * FROM deaths WHERE batchId = :batchId AND date = :date")
    fun todayDeaths(batchId:String, date: String): List<Death>

    @Query("SELECT * FROM eggs WHERE batchId = :batchId AND date = :date")
    fun todayEggs(batchId:String, date:String): List<Eggs>
    @Query("SELECT * FROM weights WHERE batchId = :batchId AND date = :date")
    fun todayWeight(batchId:String, date:String): List<Weight>
    @Query("SELECT * FROM water WHERE batchId = :batchId AND date = :date")
    fun todayWater(batchId:String, date:String): List<Water>
    @Query("SELECT * FROM feeds WHERE batchId = :batchId AND date = :date")
    fun todayFeeds(batchId:String, date:String): List<Feeds>

}
