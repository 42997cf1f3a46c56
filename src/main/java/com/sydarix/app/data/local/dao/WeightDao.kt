/*
 * Room access to weight records for each batch, with the same rules as the water data: single
 * inserts skip an existing id, bulk inserts overwrite it, and reads are LiveData.
 */
package com.sydarix.app.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Weight

@Dao
interface WeightDao  {

    @Query("SELECT * FROM weights WHERE batchId = :batchId ORDER BY createdAt DESC")
    fun listWeight(batchId: String): LiveData<List<Weight>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(weight: Weight)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(weights: List<Weight>)

    /**
     * Room matches the row to delete by the entity's primary key only.
     */
    @Delete
    fun deleteWeight(weight: Weight)

    @Query("DELETE FROM weights WHERE batchId = :batchId")
    fun deleteAllWeight(batchId: String)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(weight: Weight)

    @Query("SELECT * FROM weights WHERE id = :id")
    fun getWeightById(id: String): LiveData<Weight>
}
