/*
 * Declares the contract for vaccination check items, schedules and vaccinations, grouped under the
 * three section comments below. No read returns a value: lists arrive through a
 * BaseDataSource.DataLoadCallback and single items through a DataItemCallback, so callers must
 * handle results asynchronously. Writes and deletes return Unit and report nothing. The schedule
 * members repeat the signatures of VaccinationScheduleDataSource, except that
 * getAllSchedules(farmId) is replaced by listSchedules(batchId).
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule

interface VaccinationLiveDataSource {
    //BASE VACCINATION CHECK
    fun getCheckList(bachId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>)

    fun observeCheckList(
        bachId: String,
        callback: BaseDataSource.DataLoadCallback<VaccinationCheck>
    )

    fun addCheckItem(check: VaccinationCheck)

    fun deleteAllChecks(batchId: String)

    //BASE VACCINATION SCHEDULE
    fun saveSchedule(data: VaccinationSchedule)

    fun updateSchedule(data: VaccinationSchedule)

    fun getSchedule(
        id: String, batchId: String,
        callback: BaseDataSource.DataItemCallback<VaccinationSchedule>
    )

    fun deleteSchedule(id: String, batchId: String)

    /**
     * Takes a farm id, while listSchedules below takes a batch id.
     */
    fun deleteAllSchedules(farmId: String)

    fun listSchedules(
        batchId: String, callback:
        BaseDataSource.DataLoadCallback<VaccinationSchedule>
    )

    /**
     * Keyed by farm id rather than batch id.
     */
    fun observeSchedule(
        callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>,
        farmId: String
    )

    /**
     * Takes the batch id first and the schedule id second, the reverse of deleteSchedule(id,
     * batchId). Both are Strings, so a swapped call still compiles.
     */
    fun removeSchedule(batchId: String, scheduleId: String)

    fun notifyDataChanged()

    fun refreshData()

    fun clearCache()

    //BASE VACCINATION
    fun createVaccination(vaccination: Vaccination)

    fun updateVaccination(vaccination: Vaccination)

    /**
     * Needs the schedule id as well as the vaccination's own id.
     */
    fun getVaccination(
        mScheduleId: String,
        vaccinationId: String, callback: BaseDataSource.DataItemCallback<Vaccination>
    )

    fun addToComplete(batchId: String, vaccination: Vaccination)

    fun observeVaccination(
        callback: BaseDataSource.DataLoadCallback<Vaccination>,
        scheduleId: String
    )

    fun deleteAllVaccinations()

    fun listVaccinations(
        scheduleId: String,
        callback: BaseDataSource.DataLoadCallback<Vaccination>
    )

    fun deleteVaccinations(schedule: String, id: String)

    fun removeFromComplete(batchID: String, vaccination: Vaccination)

    fun refreshVaccinations()

    fun useSchedule(batchId: String, schedule: VaccinationSchedule)
}
