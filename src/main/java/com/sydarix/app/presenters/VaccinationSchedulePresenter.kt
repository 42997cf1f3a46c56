/*
 * Presenter for the vaccination schedules that can be attached to a batch. On construction it
 * registers with the view and also becomes the repository's update listener, so onDataUpdated
 * reloads the list without a spinner. Every load goes through getAllSchedules with the farm id
 * from PreferenceUtils, and the results return through the DataLoadCallback methods. Of the write
 * operations, only deleteSchedule reloads explicitly, through refresh().
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.VaccinationScheduleDataSource
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.VaccinationScheduleRepository
import com.sydarix.app.ui.VaccinationScheduleContract
import java.util.UUID

class VaccinationSchedulePresenter (  private val mBatchId: String,
                                      private val mRepo: VaccinationScheduleRepository,
                                      private val mView: VaccinationScheduleContract.View)
    : VaccinationScheduleContract.Presenter, BaseDataSource.DataLoadCallback<VaccinationSchedule>, VaccinationScheduleDataSource.DataUpdatedListener {

    init {
        mView.setPresenter(this)
        // From here on, repository updates reach onDataUpdated on this presenter.
        mRepo.setDataUpdateCallback(this)
    }

    override fun saveSchedule(title: String, description: String) {
        // Gets a random UUID, and the farm id is passed in two argument positions; no reload
        // follows directly from this method.
        var newSchedule = VaccinationSchedule(UUID.randomUUID().toString(),PreferenceUtils.getFarmId(), title, description,
                "private", 0L, "normal", 0L, PreferenceUtils.getFarmId())
        mRepo.saveSchedule(newSchedule)
    }

    override fun updateSchedule(schedule: VaccinationSchedule) {
        mRepo.updateSchedule(schedule)
    }

    override fun refresh() {
        // The repository refreshes first, then the list reloads with the spinner shown.
        mRepo.refreshData()
        loadSchedule(true)
    }

    override fun useSchedule( vaccinationSchedule: VaccinationSchedule) {
        mRepo.useSchedule(mBatchId, vaccinationSchedule)
    }

    override fun removeSchedule(id: String) {
        mRepo.removeSchedule(mBatchId, id)
    }

    override fun deleteSchedule(schedule: VaccinationSchedule) {
       mRepo.deleteSchedule(schedule.id, PreferenceUtils.getFarmId() )
        // The reload through refresh() also refreshes the repository and shows the spinner.
        refresh()
    }

    override fun start() {
        loadSchedule( true)
    }

    private fun loadSchedule( showLoading: Boolean) {
        // The spinner appears only when asked for and when the view is active; background updates
        // pass false.
        if (showLoading && mView.isActive()) {
            mView.showLoadingSchedules(true)
        }
        // The farm id is read fresh on every load, not cached in the presenter.
        mRepo.getAllSchedules(PreferenceUtils.getFarmId(), this)
    }

    override fun onDataLoaded(data: List<VaccinationSchedule>) {
        if (mView.isActive()) {
            mView.showLoadingSchedules(false)
            mView.showSchedules(data)
        }
    }

    override fun onEmptyData() {
        if (mView.isActive()) {
            mView.showNoSchedules()
            mView.showLoadingSchedules(false)
        }

    }

    override fun onError(message: String) {
        if (mView.isActive()) {
            mView.showScheduleError(message)
            mView.showLoadingSchedules(false)
        }
    }

    override fun onDataUpdated() {
        // Quiet reload triggered by repository changes, with no spinner.
        loadSchedule(false)
    }
}
