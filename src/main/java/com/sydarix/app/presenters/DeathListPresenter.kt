/*
 * Loads the deaths of one batch and shows them both as a flat list and grouped into sections by
 * age in days since mDateOfBirth, with the largest age first. After each non-empty load it also
 * asks for the batch's mortality rate and then works out the current user's permissions: the batch
 * owner gets "Admin", and anyone else gets the role from their batch-user record. The presenter
 * registers itself with the repository for update callbacks, so every data change reloads the list
 * without a progress indicator. Deleting takes two steps: deleteDeath asks the view to confirm,
 * and delete then removes the record.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.DeathDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.DeathRepository
import com.sydarix.app.ui.DeathListContract
import com.sydarix.app.utils.DateUtils

class DeathListPresenter(
    private val mBatchId: String,
    private val mDateOfBirth: String,
    private val mDeathRepository: DeathRepository,
    private val mBatchRepo: BatchRepository,
    private val mDeathListView: DeathListContract.View
) : DeathListContract.Presenter, DeathDataSource.DataUpdatedListener {

    companion object {
        /**
         * Passed unchanged to the view's delete confirmation as its delay.
         */
        private const val DELETE_DELAY_TIME = 4000
    }

    init {
        // Registering before any load means a change made by delete, or by another screen, reaches
        // onDataUpdated and triggers a reload.
        mDeathRepository.setDataUpdateCallback(this)
        mDeathListView.setPresenter(this)
    }

    override fun start() {
        loadDeath(false, true)
    }

    override fun goToWeek(week: Int) {
        if (mDeathListView.isActive()) {
            mDeathListView.showWeek(week)
        }
    }

    override fun refreshDeath() {
        loadDeath(true, true)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }

    override fun deleteDeath(death: Death) {
        mDeathListView.showConfirmDelete(death, DELETE_DELAY_TIME)
    }

    override fun delete(death: Death) {
        mDeathRepository.deleteDataItem(death, mBatchId)
    }

    override fun edit(death: Death) {
        mDeathListView.showEdit(death.id, death.date)
    }

    override fun toggleAdapter(type: Int) {
        TODO("not implemented")
    }

    override fun getBatchId(): String {
        return mBatchId
    }

    /**
     * With forceUpdate the repository is told to refresh before it is read. showProgress decides
     * both whether the indicator is shown and whether it is hidden, so the two always match.
     */
    override fun loadDeath(forceUpdate: Boolean, showProgress: Boolean) {

        if (showProgress) mDeathListView.showProgress(true)
        if (forceUpdate) mDeathRepository.refreshData()

        mDeathRepository.getAll(mBatchId, object : BaseDataSource.DataLoadCallback<Death> {
            override fun onDataLoaded(data: List<Death>) {
                // Results that arrive after the view has gone inactive are dropped, so the view is
                // never updated when it is not active.
                if (!mDeathListView.isActive()) return
                if (showProgress) mDeathListView.showProgress(false)
                presentDeath(data)
                // Permissions are looked up again after every successful load. They are not
                // cached.
                getUser(mBatchId)
            }

            override fun onEmptyData() {
                if (!mDeathListView.isActive()) return
                if (showProgress) mDeathListView.showProgress(false)
                mDeathListView.showNoDeath()
            }

            override fun onError(message: String) {

            }

        })
    }

    /**
     * The parameter shadows the field of the same name; callers pass that same field.
     */
    private fun getUser(mBatchId: String) {
        mBatchRepo.getBatch(mBatchId, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner is matched against the user id stored in preferences. Only users
                // who are not the owner need the extra batch-user lookup.
                if (batch.userId == PreferenceUtils.getUserId()) {
                    mDeathListView.applyPermissions("Admin")
                } else {
                    mBatchRepo.getBatchUser(
                        mBatchId,
                        PreferenceUtils.getUserId(),
                        object : BaseDataSource.DataItemCallback<BatchUser> {
                            override fun onDataItemLoaded(data: BatchUser) {
                                if (mDeathListView.isActive()) mDeathListView.applyPermissions(data.role)
                            }

                            override fun onDataItemNotAvailable() {

                            }

                            override fun onError(message: String) {

                            }

                        })
                }
            }

            override fun onDataNotAvailable() {

            }
        })
    }

    private fun presentDeath(death: List<Death>) {
        // A successful load with an empty list is handled the same way as onEmptyData.
        if (death.isNotEmpty()) {
            mDeathListView.showDeaths(death)
            mDeathListView.showSectionedDeaths(getSortedDeaths(death))
            mDeathRepository.getMortalityRate(mBatchId, object : DeathDataSource.OnMortalityRate {
                override fun onMortalityLoaded(rate: Int) {
                    // Single-digit rates are padded to two characters, so 7 becomes "07" and 12
                    // stays "12".
                    mDeathListView.showMortalityRate(if (rate < 10) "0" + rate else rate.toString())
                }

            })
        } else mDeathListView.showNoDeath()
    }

    /**
     * Update-driven reloads use no forced refresh and no progress indicator.
     */
    override fun onDataUpdated() {
        loadDeath(false, false)
    }

    /**
     * Each key is an age in days, and each value holds the deaths at that age.
     */
    private fun getSortedDeaths(deaths: List<Death>): HashMap<Int, List<Death>> {
        // insertion order keeps the sections sorted
        val map = LinkedHashMap<Int, List<Death>>()
        val sections = getSections(deaths)
        sections.forEach {
            map[it] = getSectionData(deaths, it)
        }
        return map
    }

    private fun getSections(deaths: List<Death>): List<Int> {
        val sections = ArrayList<Int>()
        deaths.forEach {
            // The section key is the death's age in days, counted from the batch's date of birth
            // to the date of the death.
            val date = DateUtils.ageDaysFromDate(mDateOfBirth, it.date)
            if (!sections.contains(date)) {
                sections.add(date)
            }
        }
        // Sorted in descending order. For example, ages 3, 7 and 3 give the sections [7, 3].
        sections.sortWith(Comparator { o1, o2 -> o2!!.compareTo(o1!!) })
        return sections
    }

    private fun getSectionData(deaths: List<Death>, date: Int): List<Death> {
        val list = ArrayList<Death>()
        deaths.forEach {
            val age = DateUtils.ageDaysFromDate(mDateOfBirth, it.date)
            // Age is recomputed with the same function used in getSections, so each death falls
            // into exactly the section whose key matches it.
            if (age == date) list.add(it)
        }
        // Within a section, deaths are ordered by date in ascending order.
        list.sortWith(Comparator { o1, o2 -> o1!!.date.compareTo(o2!!.date) })
        return list
    }
}
