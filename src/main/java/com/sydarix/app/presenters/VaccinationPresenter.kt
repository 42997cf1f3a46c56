/*
 * Presenter for the list of vaccinations in one schedule within a batch. start() and
 * refreshVaccinations() call loadVaccination with this presenter as the callback. Results come
 * back through onDataLoaded, onEmptyData or onError, and a separate schedule lookup shows the
 * schedule's title. When a batch id is present, onDataLoaded also fetches that batch's check list.
 * Deletion is deferred: the item is queued in deleteQueue, the view offers undo, and a Handler
 * deletes it after DELETE_DELAY_TIME only if it is still queued. The batch operations use
 * mBatchId!!, so they need a presenter built with a batch id.
 */
package com.sydarix.app.presenters

import android.os.Handler
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.repository.VaccinationRepository
import com.sydarix.app.data.repository.VaccinationScheduleRepository
import com.sydarix.app.ui.VaccinationContract

/**
 * mScheduleId is a var because setSchedule can replace it; later loads and timed deletions use
 * whatever value it holds when they run.
 */
class VaccinationPresenter(private var mScheduleId: String?, private val mBatchId: String?,
                           private val mRepo: VaccinationRepository,
                           private val mScheduleRepo: VaccinationScheduleRepository,
                           private val mVaccinationListView: VaccinationContract.View) : VaccinationContract.Presenter, BaseDataSource.DataLoadCallback<Vaccination> {


    companion object {
        /**
         * Milliseconds, so 4000 gives a 4 s undo window. The same number goes to the view's undo
         * prompt and to postDelayed, keeping the two in step.
         */
        private const val DELETE_DELAY_TIME = 4000
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the presenter, so
     * construction needs a Looper thread, and the delayed deletions run on that thread.
     */
    private val deleteHandler = Handler()
    init {
        mVaccinationListView.setPresenter(this)
    }

    /**
     * Pending deletions keyed by vaccination id. An entry still present when its timer fires means
     * undo was not pressed; queuing the same id again replaces the entry.
     */
    private val deleteQueue = LinkedHashMap<String, Vaccination>()

    override fun start() {
        loadData()
    }

    override fun loadVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>) {
        // Switched off again by whichever callback answers, or by the branch below when there is
        // no schedule.
        mVaccinationListView.showLoadingVaccinationsIndicator(true)
        if(mScheduleId != null) {
            // The list goes to the given callback, while the schedule title goes to the anonymous
            // callback below; the two requests are independent of each other.
            mRepo.listVaccinations(mScheduleId!!, callback)
            mScheduleRepo.getSchedule(mScheduleId!!,"", object : BaseDataSource.DataItemCallback<VaccinationSchedule> {
                override fun onDataItemLoaded(data: VaccinationSchedule) {
                    if (mVaccinationListView.isActive()) {
                        mVaccinationListView.showScheduleDetails(data.title)
                    }
                }

                override fun onDataItemNotAvailable() {

                }

                override fun onError(message: String) {

                }
            })
        }else if (mVaccinationListView.isActive()) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            mVaccinationListView.showNoVaccinations()
        }
    }

    override fun editVaccination(vaccination: Vaccination) {
        if (mVaccinationListView.isActive()) {
            // The form gets the vaccination's id here, while addVaccination passes the schedule
            // id.
            mVaccinationListView.showForm(vaccination.id)
        }
    }

    override fun addVaccination() {
        if (mVaccinationListView.isActive()) {
            mVaccinationListView.showForm(mScheduleId)
        }
    }

    override fun removeSchedule(scheduleId: String) {
        // Throws a NullPointerException if the presenter was built without a batch id; the same
        // holds for addToComplete and removeFromComplete.
        mScheduleRepo.removeSchedule(mBatchId!!, scheduleId)
    }

    override fun setSchedule(scheduleId: String) {
        // Only stores the id; nothing reloads until start() or refreshVaccinations() runs.
        mScheduleId = scheduleId
    }

    override fun editSchedule() {
    }

    override fun addToComplete(vaccine: Vaccination) {
        mRepo.addToComplete( mBatchId!!, vaccine)
    }

    override fun removeFromComplete(vaccine: Vaccination) {
        mRepo.removeFromComplete( mBatchId!!, vaccine)
    }

    override fun LoadMoreVaccinations() {

    }



    override fun openVaccinationDetails(requestedVaccination: Vaccination) {
        if (mVaccinationListView.isActive()) {
            mVaccinationListView.showVaccinationDetailsUi(requestedVaccination.id)
        }
    }

    override fun refreshVaccinations() {
        mRepo.refreshVaccinations()
        // The repository is told to refresh first, then the list is requested again through this
        // presenter's callbacks.
        loadData()
    }

    override fun result(requestCode: Int, resultCode: Int) {
    }

    override fun saveVaccination(vaccine: Vaccination) {
        mRepo.createVaccination(vaccine)
    }
    override fun deleteVaccination(vaccine: Vaccination) {
        deleteQueue[vaccine.id] = vaccine
        mVaccinationListView.showUndoDelete(vaccine, DELETE_DELAY_TIME)

        // Create a new runnable and post it with a delay on handler - this is the delayed deletion
        deleteHandler.postDelayed({
            // Checked when the timer fires, so an undoDelete within the 4 s leaves nothing here
            // and the record is kept.
            if (deleteQueue[vaccine.id] != null) {
                // Uses mScheduleId as it is at fire time, so a setSchedule call made during the
                // delay changes which schedule id is sent.
                mRepo.deleteVaccinations(mScheduleId!!, vaccine.id)
                // Remove the item from the deleteQueue also
                deleteQueue.remove(vaccine.id)
            } // Else, the undo button was pressed, no need to delete it
        }, DELETE_DELAY_TIME.toLong())
    }

    override fun undoDelete(id: String) {
        // The view gets the queued vaccination back, or null if its timer has already fired and
        // removed it.
        mVaccinationListView.showDeleteUndoItem(deleteQueue[id])
        deleteQueue.remove(id)
    }

    override fun getBatchId(): String? {
        // Returns the current schedule id, not mBatchId.
        return mScheduleId
    }

    private fun loadData() {
        loadVaccination(this)
    }

    /**
     * Groups by age in ascending order, and within each age by infection. For example, (6,B),
     * (2,A), (6,C) become {2:[A], 6:[B,C]}; the LinkedHashMap keeps the ascending key order.
     */
    private fun getSortedVaccinations(vaccines: List<Vaccination>): HashMap<Int, List<Vaccination>> {
        val hash = LinkedHashMap<Int, List<Vaccination>>()
        val sectionsIndex = getSections(vaccines)
        for (section in sectionsIndex) {
            val list = getSectionData(vaccines, section)
            hash[section] = list
        }
        return hash
    }

    private fun getSections(vaccines: List<Vaccination>): List<Int> {
        val list = ArrayList<Int>()
        for (vaccination in vaccines) {
            if (!list.contains(vaccination.age)) {
                list.add(vaccination.age)
            }
        }
        // Ascending numeric order of the distinct ages.
        list.sortWith(Comparator { s1, s2 -> s1 - s2 })
        return list
    }

    private fun getSectionData(vaccinations: List<Vaccination>, age: Int): List<Vaccination> {
        var list = ArrayList<Vaccination>()
        for (vaccination in vaccinations) {
            if (vaccination.age == age) {
                list.add(vaccination)
            }
        }
        // Within one age section, items follow the natural order of infection.
        list.sortWith(Comparator { o1, o2 -> o1.infection.compareTo(o2.infection) })
        return list
    }

    override fun onDataLoaded(data: List<Vaccination>) {
        // The check list is requested only for a non-empty batch id and goes to the view through
        // its own callback, separately from the list below.
        if (!mBatchId.isNullOrEmpty()) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            mRepo.getCheckList(mBatchId!!, object : BaseDataSource.DataLoadCallback<VaccinationCheck>{
                override fun onDataLoaded(data: List<VaccinationCheck>) {
                    if (mVaccinationListView.isActive()) {
                        mVaccinationListView.showChecks(data)
                    }
                }

                override fun onEmptyData() {

                }

                override fun onError(message: String) {

                }
            })
        }
        if (mVaccinationListView.isActive()) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            // The view receives the flat list first, then the same data grouped by age.
            mVaccinationListView.showVaccinations(data)
            mVaccinationListView.showVaccinations(getSortedVaccinations(data))
        }
    }

    override fun onEmptyData() {
        if (mVaccinationListView.isActive()) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            // An empty result and an error (below) both end in the same empty state.
            mVaccinationListView.showNoVaccinations()
        }
    }

    override fun onError(message: String) {
        if (mVaccinationListView.isActive()) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            mVaccinationListView.showNoVaccinations()
        }
    }

}
