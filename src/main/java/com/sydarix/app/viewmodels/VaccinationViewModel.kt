/*
 * Drives the vaccination screens. Farm, schedule and batch ids feed LiveData chains that load
 * schedules, a schedule's vaccinations and a batch check list from VaccinationLiveRepository. Each
 * setter uses setValue, so ids must be set on the main thread. Nothing loads until an id has a
 * value and its result is observed. Mutations go straight to the repository and take their ids as
 * arguments rather than from the stored ones, except userSchedule.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.repository.VaccinationLiveRepository

class VaccinationViewModel(val repository: VaccinationLiveRepository) : ViewModel() {
    private val farmId = MutableLiveData<String>()
    private val scheduleId = MutableLiveData<String>()
    private val batchId = MutableLiveData<String>()

    /**
     * The vaccination the user asked to edit; the host opens the form screen for it, then clears it.
     */
    val editing = MutableLiveData<Vaccination?>()

    fun editVaccination(vaccination: Vaccination) {
        editing.value = vaccination
    }

    fun setBatchId(id: String) {
        batchId.value = id
    }

    fun setScheduleId(id: String) {
        scheduleId.value = id
    }

    fun setFarmId(id: String) {
        farmId.value = id
    }

    private val schedulesData = Transformations.map(farmId) {
        repository.listSchedules(it)
    }
    /**
     * Each farmId change maps to a new repository result, and switchMap re-subscribes to that
     * result's data.
     */
    val schedules = Transformations.switchMap(schedulesData) { it.data }

    private val vaccinesData = Transformations.map(scheduleId) {
        repository.listVaccinations(it)
    }
    val vaccines = Transformations.switchMap(vaccinesData) { it.data }

    /**
     * The schedule in use; it emits null once the schedule is removed.
     */
    val schedule = Transformations.switchMap(scheduleId) { repository.getScheduleById(it).data }

    private val checkListData = Transformations.map(batchId) {
        repository.getCheckList(it)
    }
    val checkList = Transformations.switchMap(checkListData) { it.data }

    fun userSchedule(schedule: VaccinationSchedule) {
        // If no batch id has been set, the schedule is applied to batch "0".
        repository.useSchedule(batchId.value ?: "0", schedule)
    }

    fun removeSchedule(batchId: String, scheduleId: String) {
        repository.removeSchedule(batchId, scheduleId)
        // Setting an empty id makes the vaccines and schedule chains query again with "".
        this.scheduleId.value = ""
    }

    fun addToComplete(mBatchId: String, vaccination: Vaccination) {
        repository.addToComplete(mBatchId, vaccination)
    }

    fun removeFromComplete(mBatchId: String, vaccination: Vaccination) {
        repository.removeFromComplete(mBatchId, vaccination)
    }

    fun createVaccination(vaccination: Vaccination) {
        repository.createVaccination(vaccination)
    }

    fun deleteVaccinations(mScheduleId: String, id: String) {
        repository.deleteVaccinations(mScheduleId, id)
    }

    fun deleteVaccination(vaccination: Vaccination) {
        // Throws NullPointerException if the vaccination has no scheduleId or no id.
        repository.deleteVaccinations(vaccination.scheduleId!!, vaccination.id!!)
    }
}
