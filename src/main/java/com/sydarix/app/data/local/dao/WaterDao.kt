/*
 * Room access to water records for each batch. Single inserts ignore an existing id, while bulk
 * inserts overwrite it. Reads are LiveData, which Room runs off the caller's thread.
 */
package com.sydarix.app.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Water

@Dao
interface WaterDao {

    /**
     * Emits again whenever the water table changes, with the newest createdAt first.
     */
    @Query("SELECT * FROM water WHERE batchId = :batchId ORDER BY createdAt DESC")
    fun listWater(batchId: String): LiveData<List<Water>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(water: Water)

    /**
     * REPLACE overwrites rows whose id already exists, unlike insert, which leaves them unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(water: List<Water>)

    @Delete
    fun deleteWater(water: Water)

    @Query("DELETE FROM water WHERE batchId = :batchId")
    fun deleteAllWater(batchId: String)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(water: Water)

    @Query("SELECT * FROM water WHERE id = :id")
    fun getWaterById(id: String): LiveData<Water>
}
