/*
 * Room access to vaccination schedule rows: listing, inserting, updating, hard deletes, and a soft
 * delete through the isTrash flag, plus reads used for syncing. Trashed rows drop out of
 * listSchedules but stay in the table until clearTrash runs. getTrash hands back their
 * last_server_id values, so it has to run before clearTrash. deleteScheduleItems works on the
 * separate vaccinations table, keyed by scheduleId. None of these calls is suspend or LiveData, so
 * they block the caller.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.sydarix.app.data.models.VaccinationSchedule

@Dao
interface VaccinationScheduleDao {

    @Query("SELECT * FROM vaccinationschedule WHERE isTrash = 0 ORDER BY scheduleDate ASC")
    fun listSchedules(): List<VaccinationSchedule>

    /**
     * With IGNORE, inserting an id that already exists keeps the old row and returns -1 instead of
     * a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertSchedule(schedule: VaccinationSchedule): Long

    @Query("DELETE FROM vaccinationschedule WHERE id = :vaccination_scheduleId")
    fun deleteScheduleById(vaccination_scheduleId: String)

    @Query("DELETE FROM vaccinationschedule")
    fun deleteAllSchedules()

    /**
     * Deletes the vaccinations of this schedule.
     */
    @Query("DELETE FROM vaccinations WHERE scheduleId = :vaccination_scheduleId")
    fun deleteScheduleItems(vaccination_scheduleId: String)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateSchedule(schedule: VaccinationSchedule):Int

    @Query("SELECT * FROM vaccinationschedule WHERE id = :scheduleId")
    fun getSchedulesById(scheduleId: String): VaccinationSchedule

    /**
     * A soft delete: the row is changed only when both id and batchId match, and useSchedule
     * reverses it with the same pair.
     */
    @Query("UPDATE vaccinationschedule SET isTrash = 1 WHERE id = :scheduleId AND batchId = :batchId")
    fun removeSchedule(batchId: String, scheduleId: String)

    @Query("UPDATE vaccinationschedule SET isTrash = 0 WHERE id = :scheduleId AND batchId = :batchId")
    fun useSchedule(batchId: String, scheduleId: String)

    // Sync methods
    @Query("SELECT * FROM vaccinationschedule")
    fun getLocal(): List<VaccinationSchedule>

    @Query("SELECT * FROM vaccinationschedule WHERE isNew = 1")
    fun getNew(): List<VaccinationSchedule>

    @Query("SELECT * FROM vaccinationschedule WHERE isEdited = 1")
    fun getUpdated(): List<VaccinationSchedule>

    @Query("SELECT last_server_id FROM vaccinationschedule WHERE isTrash = 1")
    fun getTrash(): List<Long>

    @Query("DELETE FROM vaccinationschedule WHERE isTrash = 1")
    fun clearTrash()

    /**
     * Returns the server id of the row with the greatest updatedAt, whatever its trash or edit
     * flags are.
     */
    @Query("SELECT last_server_id FROM vaccinationschedule ORDER BY updatedAt DESC LIMIT 1")
    fun getLastServerId(): Long
}
