/*
 * Drives the egg list screen for one batch. It loads that batch's egg records, shows them newest
 * first together with a combined count, and chooses which permissions the screen gets.
 * Construction registers the presenter as the repository's change listener and hands it to the
 * view, so any later repository update reloads the list without the loading indicator. start asks
 * for both the list and the permission role. In the load callbacks, results that arrive after the
 * view reports inactive are dropped, except on error.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.EggsDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.EggsRepository
import com.sydarix.app.ui.EggsListContract
import com.sydarix.app.utils.Currency

import java.util.Collections

/**
 * mBatchId scopes the list, total, delete and permission lookups to a single batch.
 */
class EggsListPresenter(private val mBatchId: String, private val mEggsRepository: EggsRepository,
                        internal val mBatchRepo: BatchRepository,
                        internal val mEggsListView: EggsListContract.View) : EggsListContract.Presenter, EggsDataSource.DataUpdatedListener {

    init {
        mEggsRepository.setDataChangedListener(this)

        mEggsListView.setPresenter(this)
    }

    override fun start() {
        loadEggs(false, true)
        getUser(mBatchId)
    }

    override fun loadEggs(forceUpdate: Boolean) {
        loadEggs(forceUpdate, true)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }

    /**
     * This only asks the view to confirm, passing DELETE_DELAY_TIME. The repository is touched
     * only when delete is called.
     */
    override fun deleteEggs(eggs: Eggs) {
        mEggsListView.showConfirmDelete(eggs, DELETE_DELAY_TIME)
    }

    override fun delete(eggs: Eggs) {
        mEggsRepository.deleteDataItem(eggs, mBatchId)
    }

    override fun edit(eggs: Eggs) {
        mEggsListView.showEdit(eggs.id)
    }

    /**
     * A forced update calls refreshData before getAll, so that the read that follows does not come
     * from whatever the repository holds. onDataUpdated passes false for both flags to reload
     * quietly.
     */
    private fun loadEggs(forceUpdate: Boolean, showUILoadIndicator: Boolean) {

        if (showUILoadIndicator) {
            mEggsListView.setLoadingIndicator(true)
        }

        if (forceUpdate) {
            mEggsRepository.refreshData()
        }

        mEggsRepository.getAll(mBatchId, object : BaseDataSource.DataLoadCallback<Eggs> {
            override fun onDataLoaded(data: List<Eggs>) {
                // Results that arrive after the screen has gone inactive are ignored, so the view
                // is not updated when it is no longer shown.
                if (!mEggsListView.isActive()) {
                    return
                }

                mEggsListView.setLoadingIndicator(false)

                presentEggs(data)
            }

            override fun onEmptyData() {
                if (!mEggsListView.isActive()) {
                    return
                }

                mEggsListView.setLoadingIndicator(false)
                mEggsListView.showNoEggs()
            }

            override fun onError(message: String) {
                mEggsListView.setLoadingIndicator(false)
            }
        })
    }

    /**
     * The list passed in is reordered in place by comparing dates in reverse, so it must be
     * mutable at runtime. An empty list ends in showNoEggs, the same as onEmptyData.
     */
    private fun presentEggs(eggs: List<Eggs>) {

        // Newest date first
        Collections.sort(eggs) { eggs, eggs1 -> eggs1.date.compareTo(eggs.date) }

        if (!eggs.isEmpty()) {
            mEggsListView.showEggs(eggs)

            mEggsRepository.getTotalEggs(mBatchId, object : EggsDataSource.OnEggsTotal {
                override fun onTotal(total: EggCount) {
                    // The shown figure counts damaged eggs as well. For example, a total of 120
                    // and damage of 5 show as the formatted value of 125.
                    val totalEggs = total.total + total.damage
                    val totalEggsText = Currency.format(totalEggs).toString()
                    mEggsListView.showTotalEggs(totalEggsText)
                }
            })

        } else {
            mEggsListView.showNoEggs()
        }
    }

    /**
     * The repository calls this after its data changes. The reload neither forces a refresh nor
     * shows the loading indicator.
     */
    override fun onDataUpdated() {
        loadEggs(false, false)
    }

    companion object {

        private const val DELETE_DELAY_TIME = 4000
    }

    /**
     * If the stored user id matches the batch's userId, the screen gets "Admin". Otherwise the
     * user's membership in the batch is looked up and its role is applied. A missing batch, a
     * missing membership or an error leaves permissions untouched.
     */
    private fun getUser(batchId: String) {
        mBatchRepo.getBatch(batchId, object : BatchDataSource.GetBatchCallback{
            override fun onBatchLoaded(batch: Batch) {
                if (batch.userId == PreferenceUtils.getUserId()) {
                    mEggsListView.applyPermissions("Admin")
                } else {
                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(),
                            object : BaseDataSource.DataItemCallback<BatchUser> {
                                override fun onDataItemLoaded(data: BatchUser) {
                                    if (mEggsListView.isActive()) {
                                        mEggsListView.applyPermissions(data.role)
                                    }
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
}
