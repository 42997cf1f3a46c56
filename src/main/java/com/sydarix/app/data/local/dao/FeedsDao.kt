/*
 * Room DAO for feeds rows, plus a bulk insert and a LiveData list over the feeding table for
 * Feeding records. Writes return nothing. Reads are LiveData that Room refreshes when the queried
 * table changes.
 */
package com.sydarix.app.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds

@Dao
interface FeedsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(feeds: Feeds)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(feeds: List<Feeds>)

    /**
     * Feeding rows go into the feeding table. REPLACE overwrites rows with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllOldFeeds(feeds: List<Feeding>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(feeds: Feeds)

    @Delete
    fun deleteFeeds(feeds: Feeds)

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM feeds WHERE id = :id")
    fun getFeedsById(id: String): LiveData<Feeds>

    @Query("DELETE FROM feeds WHERE batchId = :batchId")
    fun deleteAllFeeds(batchId: String)

    @Query("SELECT * FROM feeds WHERE batchId = :batchId")
    fun listFeeds(batchId: String): LiveData<List<Feeds>>

    @Query("SELECT * FROM feeding WHERE batchId = :batchId")
    fun listOldFeeds(batchId: String): LiveData<List<Feeding>>
}
