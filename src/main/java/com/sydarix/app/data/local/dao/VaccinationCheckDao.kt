/*
 * Room DAO for vaccination checks: REPLACE insert and update, a per-batch list, lookup and delete
 * by vaccinationCheckId, and the isNew, isUpdated and isDeleted selections with trash clearing.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.VaccinationCheck

@Dao
interface VaccinationCheckDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCheck(schedule: VaccinationCheck): Long

    /**
     * No ORDER BY, so the query does not define row order.
     */
    @Query("SELECT * FROM vaccination_checks WHERE batchId = :batchId")
    fun listChecks(batchId: String): List<VaccinationCheck>

    @Query("SELECT * FROM vaccination_checks WHERE vaccinationCheckId = :checkId")
    fun getChecksById(checkId: String): VaccinationCheck

    /**
     * Returns the number of updated rows, 0 when the id has no row.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateCheck(check: VaccinationCheck):Int

    @Query("DELETE FROM vaccination_checks WHERE vaccinationCheckId = :vaccination_checkId")
    fun deleteCheckById(vaccination_checkId: String)

    @Query("SELECT * FROM vaccination_checks WHERE isNew = 1")
    fun getNew(): List<VaccinationCheck>

    @Query("SELECT * FROM vaccination_checks WHERE isUpdated = 1")
    fun getUpdated(): List<VaccinationCheck>

    /**
     * Returns serverIds only; clearTrash deletes those rows, so read them before clearing.
     */
    @Query("SELECT serverId FROM vaccination_checks WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM vaccination_checks WHERE serverId > 0")
    fun getLocal(): List<VaccinationCheck>

    @Query("SELECT MAX(serverId) FROM vaccination_checks")
    fun getLastServerId(): Long

    @Query("DELETE FROM vaccination_checks WHERE isDeleted = 1")
    fun clearTrash()
}
