/*
 * Keeps a local store of vaccinations, completion checks and schedules in step with a remote
 * source, and hands readers the local copy. Reads wrap what the local source returns in a
 * DataResource, while results from remote fetches and remote observers are written into the local
 * store by deleting the affected rows and inserting the new list. Writes go to the local source
 * first and then to the remote one. Remote fetching is throttled by fetchedScheduleIds for
 * vaccinations and by isOnline for schedules, but the schedule observer is registered again on
 * every listSchedules call.
 */
package com.sydarix.app.data.repository

import androidx.lifecycle.MutableLiveData
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.VaccinationLiveDataSource
import com.sydarix.app.data.local.VaccinationLocalLiveDataSource
import com.sydarix.app.data.models.DataResource
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.utils.Logger
import java.util.UUID

class VaccinationLiveRepository private constructor(
    private val mVaccinationRemoteDataSource: VaccinationLiveDataSource,
    private val mVaccinationLocalDataSource: VaccinationLocalLiveDataSource
) {

    /**
     * Gates listSchedules. Once it has started a remote fetch, later calls read local only.
     */
    private var isOnline = false
    /**
     * Schedule ids whose vaccinations listVaccinations has already fetched from remote.
     */
    private val fetchedScheduleIds = mutableSetOf<String>()
    /**
     * These two LiveData objects are passed into most DataResource values built below, so those
     * results all share them; getScheduleById leaves them out, and this class sets no value on
     * either.
     */
    private val error = MutableLiveData<Status>()
    private val isLoading = MutableLiveData<Boolean>()
    /**
     * On loaded data the caller is told first, then the local rows for scheduleId are replaced;
     * empty data and errors are only forwarded and leave the local store as it was.
     */
    fun observeVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>, scheduleId: String){
        mVaccinationRemoteDataSource.observeVaccination(object :BaseDataSource.DataLoadCallback<Vaccination>{
            override fun onDataLoaded(data: List<Vaccination>) {
                callback.onDataLoaded(data)
                refreshLocalDataSource(scheduleId, data)
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }

        }, scheduleId)
    }

    /**
     * Mirrors observeVaccination for checks, replacing only the local checks of bachId whenever
     * the remote delivers a list.
     */
    fun observeCheckList(bachId: String ,callback: BaseDataSource.DataLoadCallback<VaccinationCheck>){
        mVaccinationRemoteDataSource.observeCheckList(bachId, object : BaseDataSource.DataLoadCallback<VaccinationCheck>{
            override fun onDataLoaded(data: List<VaccinationCheck>) {
                callback.onDataLoaded(data)
                refreshCheckLocalDataSource(bachId, data)
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }

        })
    }
    /**
     * The fetched list only reaches the local store; empty and error results are ignored, so the
     * store keeps whatever rows it already had for that schedule.
     */
    private fun getVaccinationsFromRemoteSource(scheduleId: String) {
        mVaccinationRemoteDataSource.listVaccinations(scheduleId, object : BaseDataSource.DataLoadCallback<Vaccination>{
            override fun onDataLoaded(data: List<Vaccination>) {
                refreshLocalDataSource(scheduleId, data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {
            }
        })
    }

    private fun refreshLocalDataSource(scheduleId: String, vaccinations: List<Vaccination>) {
        // Clear the schedule's rows before insert so rows removed remotely don't stay in the local
        // copy, while other schedules' rows stay.
        mVaccinationLocalDataSource.deleteScheduleItems(scheduleId)
        mVaccinationLocalDataSource.insertAllVaccination(vaccinations)
    }

    private fun refreshCheckLocalDataSource(batchId: String, checks: List<VaccinationCheck>){
        // Scoped by batchId, so checks of other batches survive a refresh.
        mVaccinationLocalDataSource.deleteAllChecks(batchId)
        mVaccinationLocalDataSource.insertAllChecks(checks)
    }

    /*
    Adds vaccination to Cloud and Local Repository
     */
    fun createVaccination(vaccination: Vaccination) {
        mVaccinationLocalDataSource.insertVaccination(vaccination)
        mVaccinationRemoteDataSource.createVaccination(vaccination)

    }


    fun updateVaccination(vaccination: Vaccination) {
        mVaccinationLocalDataSource.updateVaccination(vaccination)
        mVaccinationRemoteDataSource.updateVaccination(vaccination)
    }

    fun deleteVaccinations(schedule: String, id: String) {
        mVaccinationLocalDataSource.deleteVaccination(id)
        // The local row is removed by id alone, while the remote call also takes the schedule.
        mVaccinationRemoteDataSource.deleteVaccinations(schedule, id)
    }

    /*
    Delete all vaccinations in local database
     */
    fun deleteAllVaccinations() {
        // Only the local store is cleared; fetchedScheduleIds and isOnline keep their values, so
        // later list calls for already seen ids read local data only.
        mVaccinationLocalDataSource.deleteAllVaccinations()
    }

    fun addToComplete(batchId: String, vaccination: Vaccination) {
        Logger.log(batchId, "completed", vaccination.infection +" vaccination")
        // The local check gets a fresh random id plus the batch, schedule and vaccination ids,
        // with fixed values in the remaining fields; the remote call receives batchId and the
        // vaccination, not this check or its id.
        val check = VaccinationCheck(
            UUID.randomUUID().toString(),
            batchId,
            vaccination.scheduleId,
            vaccination.id,
            0,
            "normal",
            0
        )
        mVaccinationLocalDataSource.addToComplete(check)
        mVaccinationRemoteDataSource.addToComplete(batchId, vaccination)
    }

    fun addCheckItem(check: VaccinationCheck){

    }

    fun removeFromComplete(batchID: String, vaccination: Vaccination) {
        Logger.log(batchID, "uncompleted", vaccination.infection +" vaccination")
        // The local check is found by batch and vaccination id, not by the check's own id.
        mVaccinationLocalDataSource.removeFromComplete(batchID, vaccination.id)
        mVaccinationRemoteDataSource.removeFromComplete(batchID, vaccination)
    }

    fun deleteAllChecks(batchId: String){}
    /* List all vaccinations of a schedule,
    fetching them from remote once
     */
    fun listVaccinations(scheduleId: String): DataResource<List<Vaccination>> {
        // Only the first call for a schedule starts a remote fetch. Later calls read the local source only.
        if (fetchedScheduleIds.add(scheduleId)) {
            // Set.add returns true only for an id not yet present, so calls for "a", "a", "b"
            // start remote fetches for the first "a" and for "b".
            getVaccinationsFromRemoteSource(scheduleId)
        }
        // The value handed back comes from the local source, whatever the remote fetch above later
        // stores.
        val vaccinations = mVaccinationLocalDataSource.listVaccinations(scheduleId)

        return DataResource(vaccinations, error, isLoading)
    }

    fun getCheckList(bachId: String): DataResource<List<VaccinationCheck>>{
        val checkList = mVaccinationLocalDataSource.getCheKList(bachId)
        return DataResource(checkList, error, isLoading)
    }



    fun getVaccination(mScheduleId: String, vaccinationId: String): DataResource<Vaccination> {
        val vaccination = mVaccinationLocalDataSource.getVaccinationById(vaccinationId)
        return DataResource(vaccination, error, isLoading)

    }

    /*
    Singleton code starts from here
     */
    companion object {
        private var instance: VaccinationLiveRepository? = null

        fun getInstance(
            mVaccinationRemoteDataSource: VaccinationLiveDataSource,
            mVaccinationLocalDataSource: VaccinationLocalLiveDataSource
        ): VaccinationLiveRepository {
            if (instance == null) {
                instance = VaccinationLiveRepository(mVaccinationRemoteDataSource, mVaccinationLocalDataSource)
            }
            return instance as VaccinationLiveRepository
        }
    }

    /*
    Schedule operations start from here
     */

    fun listSchedules(farmId: String): DataResource<List<VaccinationSchedule>> {
        // Moves the remote observer to this call every time, unlike the one-time fetch below.
        observeSchedule(farmId)
        // isOnline is set once and never reset here, so with farms "f1" then "f2" only "f1" gets
        // the one-time list fetch, and "f2" schedules reach the local store only through
        // observeSchedule.
        if (!isOnline) {
            listSchedulesFromRemoteSource(farmId)
            isOnline = true
        }
        // The local query takes no farm id and returns whatever schedules the local store holds.
        val schedules = mVaccinationLocalDataSource.listSchedules()
        return DataResource(schedules, error, isLoading)

    }

    fun getScheduleById(id: String): DataResource<VaccinationSchedule> {
        val schedule = mVaccinationLocalDataSource.getSchedulesById(id)
        // Built without the shared error and isLoading values.
        return DataResource(schedule)
    }

    fun saveSchedule(data: VaccinationSchedule) {
        mVaccinationLocalDataSource.insertSchedule(data)
        mVaccinationRemoteDataSource.saveSchedule(data)
    }


    fun updateSchedule(data: VaccinationSchedule) {
        mVaccinationLocalDataSource.updateSchedule(data)
        mVaccinationRemoteDataSource.updateSchedule(data)
    }

    fun deleteAllSchedules(farmId: String) {
        // Only the local schedules are cleared; the remote source is not called.
        mVaccinationLocalDataSource.deleteAllSchedules()
    }

    fun deleteSchedule(id: String, batchId: String) {
        mVaccinationLocalDataSource.deleteScheduleById(id)
        // The local row is removed by id alone, while the remote call also takes batchId.
        mVaccinationRemoteDataSource.deleteSchedule(id, batchId)
    }

    private fun listSchedulesFromRemoteSource(farmId: String) {
        mVaccinationRemoteDataSource.listSchedules(
            farmId,
            object : BaseDataSource.DataLoadCallback<VaccinationSchedule> {
                override fun onDataLoaded(data: List<VaccinationSchedule>) {
                    refreshScheduleLocalDataSource(data)
                }

                override fun onEmptyData() {

                }

                override fun onError(message: String) {

                }

            })
    }

    /**
     * Replaces every local schedule, not just one farm's, and both the one-time list fetch and the
     * observer call it, so whichever delivers last decides the local contents.
     */
    private fun refreshScheduleLocalDataSource(schedules: List<VaccinationSchedule>) {
        mVaccinationLocalDataSource.deleteAllSchedules()
        mVaccinationLocalDataSource.insertAllSchedules(schedules)
    }

    fun useSchedule(batchId: String, schedule: VaccinationSchedule) {
        // The local source receives only the schedule id, while the remote source receives the
        // whole schedule.
        mVaccinationLocalDataSource.useSchedule(batchId, schedule.id)
        mVaccinationRemoteDataSource.useSchedule(batchId, schedule)
    }

    fun removeSchedule(batchId: String, scheduleId: String) {
        mVaccinationLocalDataSource.removeSchedule(batchId, scheduleId)
        mVaccinationRemoteDataSource.removeSchedule(batchId, scheduleId)
    }

    private fun observeSchedule(farmId: String) {
        // Empty and error results are ignored, so the local schedules keep their last refreshed
        // contents until the remote delivers a non-empty list.
        mVaccinationRemoteDataSource.observeSchedule(object : BaseDataSource.DataLoadCallback<VaccinationSchedule>{
            override fun onDataLoaded(data: List<VaccinationSchedule>) {
                refreshScheduleLocalDataSource(data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }

        }, farmId)
     }
}
