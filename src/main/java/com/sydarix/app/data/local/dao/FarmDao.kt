/*
 * Room DAO for farms, with RxJava Single for the farm reads, plus synchronous per-batch reads of
 * expenses, sales, eggs, deaths, weights, feed and water rows mapped into export types. The feed
 * export computes gpb as feeds * 1000 / batchCount. For example, 12 units of feed for 400 birds
 * gives 12000 / 400 = 30. A row with batchCount 0 gets NULL, because SQLite division by zero
 * yields NULL.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.exports.DeathExport
import com.sydarix.app.data.models.exports.EggsExport
import com.sydarix.app.data.models.exports.FeedsExport
import com.sydarix.app.data.models.exports.WaterExport
import com.sydarix.app.data.models.exports.WeightExport
import io.reactivex.Single

@Dao
interface FarmDao {
    /**
     * REPLACE overwrites a farm with the same primary key; nothing is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createFarm(farm: Farm)
    /**
     * The Single emits an empty list when the user has no farms.
     */
    @Query("SELECT * FROM farms WHERE userId = :userId ORDER BY createdAt DESC")
    fun getAllFarms(userId: String): Single<List<Farm>>
    /**
     * When no farm matches, Room's Single signals an error instead of emitting.
     */
    @Query("SELECT * FROM farms WHERE farmId = :farmId")
    fun getFarmById(farmId: String): Single<Farm>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateFarm(farm: Farm):Int

    /**
     * Returns the number of deleted rows; the query names only the farms table.
     */
    @Query("DELETE FROM farms WHERE farmId = :farmId")
    fun deleteFarmById(farmId: String):Int

    // Local Batch Expenses export
    @Query("SELECT * FROM expenses WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchExpenses(batchId: String): List<Expense>

    // Local Batches export
    @Query("SELECT * FROM batches WHERE batchId = :id")
    fun getBatchById(id: String): Batch
    // Local Sales export
    @Query("SELECT * FROM sales WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchSales(batchId: String): List<Sale>


    // Local Batch Eggs export
    @Query("SELECT eggsId, batchId, date, eggs, damage, batch_quantity, createdAt FROM eggs WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchEggs(batchId: String): List<EggsExport>

    // Local Batch deaths export
    @Query("SELECT deathId, batchId, date, birds, comment, createdAt FROM deaths WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchDeaths(batchId: String): List<DeathExport>

    // Local Batch weight export
    @Query("SELECT id, batchId, date, weight, createdAt FROM weights WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchWeight(batchId: String): List<WeightExport>

    // Local Batch Feed export
    @Query("SELECT id, batchId, date, type, feeds, batchCount, feeds * 1000 / batchCount AS gpb, createdAt FROM feeds WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchFeeding(batchId: String): List<FeedsExport>

    // Local Batch Water export
    @Query("SELECT id, batchId, date, water, batchCount, createdAt FROM water WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchWater(batchId: String): List<WaterExport>
}
