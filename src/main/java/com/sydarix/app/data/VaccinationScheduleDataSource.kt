/*
 * Declares the schedule-only data contract: reads report through BaseDataSource callbacks and
 * writes return nothing. The nested DataUpdatedListener has one no-argument method, and no member
 * here accepts or registers one.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.VaccinationSchedule

interface VaccinationScheduleDataSource {

    //get vaccination schedule instances
    fun getAllSchedules(
        farmId: String,
        callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>
    )

    //save a vaccination schedule
    fun saveSchedule(data: VaccinationSchedule)

    fun updateSchedule(data: VaccinationSchedule)

    fun getSchedule(
        id: String, batchId: String,
        callback: BaseDataSource.DataItemCallback<VaccinationSchedule>
    )

    fun deleteSchedule(id: String, batchId: String)

    fun deleteAllSchedules(farmId: String)

    fun observeSchedule(
        callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>,
        farmId: String
    )

    fun notifyDataChanged()

    fun refreshData()

    fun clearCache()

    /**
     * Takes batchId then scheduleId, the opposite order to deleteSchedule(id, batchId) above. Both
     * are Strings, so the compiler won't catch a swap.
     */
    fun removeSchedule(batchId: String, scheduleId: String)

    fun useSchedule(batchId: String, schedule: VaccinationSchedule)

    interface DataUpdatedListener {

        fun onDataUpdated()
    }
}
