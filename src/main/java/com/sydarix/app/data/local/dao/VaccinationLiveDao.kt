/*
 * Room DAO for vaccination schedules, their vaccinations and per-batch checks, with LiveData reads
 * that Room refreshes when the tables change. A batch is linked to a schedule through
 * batches.vaccination_scheduleId, which useSchedule sets and removeSchedule clears. Checks live in
 * vaccination_checks, keyed by vaccinationCheckId and marked per batch and vaccination. Deletes of
 * schedules, vaccinations and checks are separate calls, and each query names only its own table.
 */
package com.sydarix.app.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule

@Dao
interface VaccinationLiveDao {
     /**
      * REPLACE means reinserting a list overwrites existing schedules with the same key.
      */
     @Insert(onConflict= OnConflictStrategy.REPLACE)
     fun insertAllSchedules(schedule: List<VaccinationSchedule>)

     @Insert(onConflict= OnConflictStrategy.REPLACE)
     fun insertVaccination(vaccination: Vaccination)

     @Insert(onConflict= OnConflictStrategy.REPLACE)
     fun insertAllVaccination(vaccinations: List<Vaccination>)

     @Query("SELECT * FROM vaccinationschedule")
     fun listSchedules(): LiveData<List<VaccinationSchedule>>

     @Query("SELECT * FROM vaccinations WHERE scheduleId = :scheduleId")
     fun listVaccinations(scheduleId: String): LiveData<List<Vaccination>>

     @Update(onConflict = OnConflictStrategy.REPLACE)
     fun updateVaccination(vaccination: Vaccination)

     @Update(onConflict = OnConflictStrategy.REPLACE)
     fun updateSchedule(schedule: VaccinationSchedule)

     @Query("DELETE FROM vaccinations WHERE vaccinationId = :vaccinationId")
     fun deleteVaccination(vaccinationId: String)

     /**
      * WHERE 1 matches every row, emptying vaccinations for all schedules.
      */
     @Query("DELETE FROM vaccinations WHERE 1")
     fun deleteAllVaccinations()

     /**
      * Clears only the schedule's vaccinations. deleteScheduleById touches only the schedules
      * table, so the two are independent.
      */
     @Query("DELETE FROM vaccinations WHERE scheduleId = :vaccination_scheduleId")
     fun deleteScheduleItems(vaccination_scheduleId: String)

     /**
      * Leaves the schedule's vaccinations unchanged, along with any batch's vaccination_scheduleId
      * that points at it.
      */
     @Query("DELETE FROM vaccinationschedule  WHERE id = :vaccination_scheduleId")
     fun deleteScheduleById(vaccination_scheduleId: String)

     /**
      * Overwrites any schedule the batch already had, since this single column holds at most one
      * per batch.
      */
     @Query("UPDATE batches SET vaccination_scheduleId = :scheduleId WHERE batchId = :batchId")
     fun useSchedule(batchId: String, scheduleId: String)

     /**
      * Clears the link only if the batch still uses this schedule; a batch already moved to
      * another schedule keeps it.
      */
     @Query("UPDATE batches SET vaccination_scheduleId = NULL WHERE batchId = :batchId AND vaccination_scheduleId = :scheduleId")
     fun removeSchedule(batchId: String, scheduleId: String)

     /**
      * Returns checks dated up to today's local date, newest first; the text comparison with
      * DATE('now', 'localtime') works only for dates stored in year-month-day form.
      */
     @Query("SELECT * FROM vaccination_checks WHERE batchId = :batchId AND date <= DATE('now', 'localtime') ORDER BY date DESC")
     fun getCheKList(batchId: String): LiveData<List<VaccinationCheck>>

     @Query("SELECT * FROM vaccination_checks WHERE batchId = :batchId")
     fun listChecks(batchId: String): LiveData<List<VaccinationCheck>>

     @Query("SELECT * FROM vaccinations WHERE vaccinationId = :vaccinationId")
     fun getVaccinationById(vaccinationId: String): LiveData<Vaccination>

     /**
      * Same REPLACE insert into vaccination_checks as insertCheck below.
      */
     @Insert(onConflict = OnConflictStrategy.REPLACE)
     fun addToComplete(check: VaccinationCheck)

     @Insert(onConflict= OnConflictStrategy.REPLACE)
     fun insertAllChecks(schedule: List<VaccinationCheck>)

     @Insert(onConflict= OnConflictStrategy.REPLACE)
     fun insertCheck(schedule: VaccinationCheck)
     /**
      * Deletes the batch's check for the vaccination; other batches keep theirs.
      */
     @Query("DELETE FROM vaccination_checks WHERE vaccinationId = :vaccinationId AND batchId = :batchId")
     fun removeFromComplete(batchId: String, vaccinationId: String)
     @Insert(onConflict= OnConflictStrategy.REPLACE)
     fun insertSchedule(schedule: VaccinationSchedule)
     /**
      * Empties all schedules. Their vaccinations and batch links through vaccination_scheduleId
      * stay.
      */
     @Query("DELETE FROM vaccinationschedule")
     fun deleteAllSchedules()
     @Query("DELETE FROM vaccination_checks WHERE batchId = :batchId")
     fun deleteAllChecks(batchId: String)
     @Query("DELETE FROM vaccination_checks WHERE vaccinationCheckId = :vaccination_checkId")
     fun deleteCheckById(vaccination_checkId: String)
    /**
     * Emits null while no schedule has this id.
     */
    @Query("SELECT * FROM vaccinationschedule WHERE id = :scheduleId")
    fun getSchedulesById(scheduleId: String): LiveData<VaccinationSchedule>

     @Query("SELECT * FROM vaccination_checks WHERE vaccinationCheckId = :checkId")
     fun getChecksById(checkId: String): LiveData<VaccinationCheck>
     /**
      * Plain update: with no matching key nothing changes, and no count is returned.
      */
     @Update(onConflict = OnConflictStrategy.REPLACE)
     fun updateCheck(check: VaccinationCheck)
}
