/*
 * Passes vaccination, schedule and check calls through to a VaccinationLiveDao, and implements
 * that same interface so it can stand wherever the DAO is expected. Queries returning LiveData go
 * straight to the DAO on the caller's thread. Every write is queued on the disk IO executor and
 * returns at once, with no completion signal or error to the caller. The only way to see a write's
 * effect is a later query. A companion object keeps one shared instance, built on the first
 * getInstance call.
 */
package com.sydarix.app.data.local

import androidx.lifecycle.LiveData
import com.sydarix.app.data.local.dao.VaccinationLiveDao
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.utils.executors.AppExecutors

class VaccinationLocalLiveDataSource(private val dao: VaccinationLiveDao, private val mAppExecutors: AppExecutors): VaccinationLiveDao {

    companion object {
        /**
         * Set only by getInstance; stays null until the first call.
         */
        var INSTANCE: VaccinationLocalLiveDataSource? = null
        /**
         * The check outside the lock skips locking once the instance exists. The second check
         * inside the lock stops two racing threads from each building one. Later calls ignore
         * their arguments, so the first dao and executors are kept.
         */
        fun getInstance(appExecutors: AppExecutors, vaccinationDao: VaccinationLiveDao): VaccinationLocalLiveDataSource {
            INSTANCE ?: synchronized(VaccinationLocalLiveDataSource::class.java) {
                INSTANCE ?: VaccinationLocalLiveDataSource(vaccinationDao, appExecutors)
                        .also { INSTANCE = it }
            }
            // The cast is needed because INSTANCE is a mutable nullable property that Kotlin
            // cannot smart-cast. The block above has just assigned it.
            return INSTANCE as VaccinationLocalLiveDataSource
        }
    }

    /**
     * Reads do no threading of their own: the DAO's LiveData is returned unchanged.
     */
    override fun listVaccinations(scheduleId: String): LiveData<List<Vaccination>> {
        return dao.listVaccinations(scheduleId)
    }

    override fun getCheKList(batchId: String): LiveData<List<VaccinationCheck>> {
        return dao.getCheKList(batchId)
    }

    override fun getVaccinationById(vaccinationId: String): LiveData<Vaccination> {
        return dao.getVaccinationById(vaccinationId)
    }

    /**
     * Fire-and-forget: this returns before the insert runs. Any exception from the DAO is raised
     * on the executor's thread, not here.
     */
    override fun insertVaccination(vaccination: Vaccination) {
        mAppExecutors.diskIO().execute {
            dao.insertVaccination(vaccination)
        }
    }

    override fun insertAllVaccination(vaccinations: List<Vaccination>) {
        mAppExecutors.diskIO().execute {
            dao.insertAllVaccination(vaccinations)
        }
    }

    override fun updateVaccination(vaccination: Vaccination) {
        mAppExecutors.diskIO().execute {
            dao.updateVaccination(vaccination)
        }
    }

    override fun deleteVaccination(vaccinationId: String) {
        mAppExecutors.diskIO().execute {
            dao.deleteVaccination(vaccinationId)
        }
    }

    override fun addToComplete(check: VaccinationCheck) {
        mAppExecutors.diskIO().execute {
            dao.addToComplete(check)
        }
    }

    override fun removeFromComplete(batchId: String, vaccinationId: String) {
       mAppExecutors.diskIO().execute {
           dao.removeFromComplete(batchId, vaccinationId)
       }
    }

    override fun deleteAllVaccinations() {
        mAppExecutors.diskIO().execute {
            dao.deleteAllVaccinations()
        }
    }

    override fun listSchedules(): LiveData<List<VaccinationSchedule>> {
        return dao.listSchedules()
    }

    override fun getSchedulesById(scheduleId: String): LiveData<VaccinationSchedule> {
        return dao.getSchedulesById(scheduleId)
    }

    override fun insertSchedule(schedule: VaccinationSchedule) {
        mAppExecutors.diskIO().execute {
            dao.insertSchedule(schedule)
        }
    }

    override fun insertAllSchedules(schedule: List<VaccinationSchedule>) {
        mAppExecutors.diskIO().execute {
            dao.insertAllSchedules(schedule)
        }
    }

    override fun updateSchedule(schedule: VaccinationSchedule) {
        mAppExecutors.diskIO().execute {
            dao.updateSchedule(schedule)
        }
    }

    /**
     * Takes the same batchId and scheduleId pair as removeSchedule; each call is one queued DAO
     * task.
     */
    override fun useSchedule(batchId: String, scheduleId: String) {
        mAppExecutors.diskIO().execute {
            dao.useSchedule(batchId, scheduleId)
        }
    }

    override fun removeSchedule(batchId: String, scheduleId: String) {
        mAppExecutors.diskIO().execute {
            dao.removeSchedule(batchId, scheduleId)
        }
    }

    /**
     * deleteScheduleById and deleteScheduleItems are separate calls, so each runs as its own
     * queued task.
     */
    override fun deleteScheduleById(vaccination_scheduleId: String) {
        mAppExecutors.diskIO().execute {
            dao.deleteScheduleById(vaccination_scheduleId)
        }
    }

    override fun deleteScheduleItems(vaccination_scheduleId: String) {
        mAppExecutors.diskIO().execute {
            dao.deleteScheduleItems(vaccination_scheduleId)
        }
    }

    override fun deleteAllSchedules() {
        mAppExecutors.diskIO().execute {
            dao.deleteAllSchedules()
        }
    }

    override fun listChecks(batchId: String): LiveData<List<VaccinationCheck>> {
        return dao.listChecks(batchId)
    }

    override fun getChecksById(checkId: String): LiveData<VaccinationCheck> {
        return dao.getChecksById(checkId)
    }

    override fun insertCheck(schedule: VaccinationCheck) {
        mAppExecutors.diskIO().execute {
            dao.insertCheck(schedule)
        }
    }

    override fun insertAllChecks(schedule: List<VaccinationCheck>) {
        mAppExecutors.diskIO().execute {
            dao.insertAllChecks(schedule)
        }
    }

    override fun updateCheck(check: VaccinationCheck) {
        mAppExecutors.diskIO().execute {
            dao.updateCheck(check)
        }
    }

    override fun deleteCheckById(vaccination_checkId: String) {
        mAppExecutors.diskIO().execute {
            dao.deleteCheckById(vaccination_checkId)
        }
    }

    /**
     * Scoped to one batchId, unlike deleteAllVaccinations and deleteAllSchedules, which take no
     * argument.
     */
    override fun deleteAllChecks(batchId: String) {
        mAppExecutors.diskIO().execute {
            dao.deleteAllChecks(batchId)
        }
    }


}
