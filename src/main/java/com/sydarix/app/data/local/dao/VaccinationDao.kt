/*
 * Blocking Room DAO for vaccinations within a schedule and for the vaccination_checks that mark
 * them complete per batch. addToComplete adds a check and removeFromComplete removes it, for one
 * batch and vaccination. The other calls list, update and delete vaccinations by id, by schedule
 * or all at once.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck

@Dao
interface VaccinationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertVaccination(vaccination: Vaccination)

    @Query("SELECT * FROM vaccinations WHERE scheduleId = :scheduleId")
    fun listVaccinations(scheduleId: String): List<Vaccination>

    @Query("SELECT * FROM vaccinations WHERE vaccinationId = :vaccinationId")
    fun getVaccinationById(vaccinationId: String): Vaccination

    /**
     * DATE('now', 'localtime') yields today's local date as year-month-day text, so the text
     * comparison keeps only checks dated today or earlier. This holds only when stored dates share
     * that format.
     */
    @Query("SELECT * FROM vaccination_checks WHERE batchId = :batchId AND date <= DATE('now', 'localtime') ORDER BY date DESC")
    fun getCheKList(batchId: String): List<VaccinationCheck>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateVaccination(vaccination: Vaccination)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addToComplete(check: VaccinationCheck)

    /**
     * Removes this batch's check for the vaccination; other batches keep theirs.
     */
    @Query("DELETE FROM vaccination_checks WHERE vaccinationId = :vaccinationId AND batchId = :batchId")
    fun removeFromComplete(batchId: String, vaccinationId: String)

    @Query("DELETE FROM vaccinations WHERE vaccinationId = :vaccinationId")
    fun deleteVaccination(vaccinationId: String)

    /**
     * WHERE 1 is always true, so every vaccination is deleted, whatever its schedule.
     */
    @Query("DELETE FROM vaccinations WHERE 1")
    fun deleteAllVaccinations()

    /**
     * Deletes the schedule's vaccinations only; the schedule row is untouched.
     */
    @Query("DELETE FROM vaccinations WHERE scheduleId = :scheduleId")
    fun deleteScheduleItems(scheduleId: String)

    @Query("DELETE FROM vaccination_checks WHERE batchId = :batchId")
    fun deleteAllChecks(batchId: String)

    @Query("SELECT * FROM vaccinations WHERE isNew = 1")
    fun getNew(): List<Vaccination>

    @Query("SELECT * FROM vaccinations WHERE isUpdated = 1")
    fun getUpdated(): List<Vaccination>

    @Query("SELECT serverId FROM vaccinations WHERE isDeleted = 1")
    fun getTrash(): List<Long>

    @Query("SELECT * FROM vaccinations WHERE serverId > 0")
    fun getLocal(): List<Vaccination>

    @Query("SELECT MAX(serverId) FROM vaccinations")
    fun getLastServerId(): Long

    @Query("DELETE FROM vaccinations WHERE isDeleted = 1")
    fun clearTrash()
}
