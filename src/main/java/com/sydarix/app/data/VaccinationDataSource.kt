/*
 * Contract for vaccinations grouped by schedule id and for a per-batch list of VaccinationCheck
 * entries. addToComplete and removeFromComplete take a batch id together with a vaccination, and
 * getCheckList and observeCheckList read that batch's checks through the shared BaseDataSource
 * callbacks.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck

interface VaccinationDataSource {

    fun createVaccination(vaccination: Vaccination)

    fun listVaccinations(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>)

    /**
     * Looks up one vaccination using the schedule id and the vaccination id together.
     */
    fun getVaccination(mScheduleId: String, vaccinationId: String, callback: BaseDataSource.DataItemCallback<Vaccination>)

    fun updateVaccination(vaccination: Vaccination)

    /**
     * Takes no id, unlike deleteScheduleItems and deleteVaccinations, which limit deletion to a
     * schedule.
     */
    fun deleteAllVaccinations()

    fun deleteScheduleItems(scheduleId: String)

    fun deleteVaccinations(schedule: String, id: String)

    fun addToComplete(batchId: String, vaccination: Vaccination)

    fun removeFromComplete(batchID: String, vaccination: Vaccination)

    fun getCheckList(bachId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>)

    fun observeCheckList(bachId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>)

    fun observeVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>, scheduleId: String)

    fun clearCache()

    fun addCheckItem(check: VaccinationCheck)

    fun deleteAllChecks(batchId: String)

    fun refreshVaccinations()
}
