/*
 * Drives the feeding list for one batch. It loads the feedings from the repository and gives the
 * view two things: a flat list, and a map grouped by the batch's age in days on each feeding's
 * date. It then asks the repository for the mortality rate. The presenter registers itself with
 * the repository at construction, so each data change triggers a quiet reload without the progress
 * indicator. start also works out the current user's role for the batch. Deleting takes two steps:
 * the view is asked to confirm, and only delete touches the repository.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.FeedingDataSource
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.FeedingRepository
import com.sydarix.app.ui.FeedingListContract
import com.sydarix.app.utils.DateUtils

class FeedingListPresenter(
    private val mBatchId: String, private val mDateOfBirth: String,
    private val mFeedingRepository: FeedingRepository,
    internal val mBatchRepo: BatchRepository, internal val mFeedsListView: FeedingListContract.View
) : FeedingListContract.Presenter, FeedingDataSource.DataUpdatedListener {

    /**
     * Both registrations happen at construction, so repository updates and view callbacks can
     * reach the presenter before start runs.
     */
    init {
        mFeedingRepository.setDataUpdateCallback(this)
        mFeedsListView.setPresenter(this)
    }

    override fun start() {
        loadFeeds(false)
        getUser(mBatchId)
    }

    /**
     * Public loads always show the progress indicator; only repository update notifications reload
     * silently.
     */
    override fun loadFeeds(forceUpdate: Boolean) {
        loadFeeds(forceUpdate, true)
    }

    /**
     * This only asks the view to confirm, passing the delay; nothing is removed until delete is
     * called.
     */
    override fun deleteFeeds(feeding: Feeding) {
        mFeedsListView.showConfirmDelete(feeding, DELETE_DELAY_TIME)
    }

    override fun delete(feeding: Feeding) {
        mFeedingRepository.deleteDataItem(feeding, mBatchId)
    }

    override fun edit(feeding: Feeding) {
        mFeedsListView.showEdit(feeding.id)
    }

    override fun gotToWeek() {
        if(mFeedsListView.isActive()) {
            mFeedsListView.goToWeek()
        }
    }

    override fun result(requestCode: Int, resultCode: Int) {
        //Do nothing
    }

    /**
     * refreshData is called before getAll, so a forced refresh applies to this same load.
     */
    private fun loadFeeds(forceUpdate: Boolean, showUILoadIndicator: Boolean) {
        if(showUILoadIndicator) {
            mFeedsListView.showFeedsProgress(true)
        }

        if(forceUpdate) {
            mFeedingRepository.refreshData()
        }

        mFeedingRepository.getAll(mBatchId, object : BaseDataSource.DataLoadCallback<Feeding>{
            override fun onDataLoaded(data: List<Feeding>) {
                // Results that arrive after the view is inactive are dropped, and the indicator is
                // left as it is.
                if(!mFeedsListView.isActive()) { return }

                if(showUILoadIndicator) {
                    mFeedsListView.showFeedsProgress(false)
                }

                presentFeeds(data)
            }
            override fun onEmptyData() {
                if(!mFeedsListView.isActive()) {
                    return
                }

                if(showUILoadIndicator) {
                    mFeedsListView.showFeedsProgress(false)
                }

                mFeedsListView.showNoFeeds()
            }
            // Errors only hide the indicator; no message is shown and the view's activity is not
            // checked.
            override fun onError(message: String) {
                if(showUILoadIndicator) {
                    mFeedsListView.showFeedsProgress(false)
                }
            }
        })
    }

    /**
     * The mortality rate is requested only when there is at least one feeding; an empty list shows
     * the no-feeds state instead.
     */
    private fun presentFeeds(feeding: List<Feeding>) {
        if(feeding.isNotEmpty()) {
            mFeedsListView.showFeeds(feeding)
            mFeedsListView.showSectionedFeeds(getSortedFeeds(feeding))

            mFeedingRepository.getMortalityRate(mBatchId, object : FeedingDataSource.OnMortalityRate{
                override fun onMortalityLoaded(rate: Int) {
                    mFeedsListView.showMortalityRate(rate.toString())
                }
            })
        } else {
            mFeedsListView.showNoFeeds()
        }
    }

    /**
     * The repository calls this after its data changes; it reloads without forcing a refresh and
     * without the indicator.
     */
    override fun onDataUpdated() {
        loadFeeds(false, false)
    }

    /* Support Role based access */
    private fun getUser(batchId: String) {
        // The batch owner gets "Admin" directly. Anyone else gets the role stored for them on the
        // batch, and if that lookup finds nothing or fails, no permissions are applied.
        mBatchRepo.getBatch(batchId, object : com.sydarix.app.data.BatchDataSource.GetBatchCallback {

            override fun onBatchLoaded(batch: com.sydarix.app.data.models.Batch) {
                if (batch.userId == PreferenceUtils.getUserId()) {
                    mFeedsListView.applyPermissions("Admin")
                } else {

                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(), object : com.sydarix.app.data.BaseDataSource.DataItemCallback<com.sydarix.app.data.models.BatchUser> {
                        override fun onDataItemLoaded(data: com.sydarix.app.data.models.BatchUser) {
                            if (mFeedsListView.isActive())
                                mFeedsListView.applyPermissions(data.role)
                        }

                        override fun onDataItemNotAvailable() {
                            //Do nothing
                        }

                        override fun onError(message: String) {
                            //Do nothing
                        }
                    })
                }
            }

            override fun onDataNotAvailable() {
                //Do nothing
            }
        })
    }

    /**
     * The LinkedHashMap keeps the section order from getSections, so the oldest age comes first.
     * Example: feedings at ages 3, 5 and 3 days give keys 5 then 3, with both age-3 feedings under
     * key 3.
     */
    private fun getSortedFeeds(feeds: List<Feeding>): HashMap<Int, List<Feeding>> {
        val sortedFeeds = LinkedHashMap<Int, List<Feeding>>()

        val sections = getSections(feeds)

        for (section in sections) {
            sortedFeeds[section] = getSectionData(feeds, section)
        }

        return sortedFeeds
    }

    private fun getSections(feeds: List<Feeding>): List<Int> {
        val sections = ArrayList<Int>()

        for (feed in feeds) {

            val section = DateUtils.ageDaysFromDate(mDateOfBirth, feed.date)

            if (!sections.contains(section)) {
                sections.add(section)
            }
        }
        //Sort sections descending
        sections.sortWith(Comparator { first, second -> second.compareTo(first) })

        return sections
    }

    /**
     * This scans the whole list for each section and recomputes each feeding's age, so the cost
     * grows with sections times feedings.
     */
    private fun getSectionData(feeds: List<Feeding>, section: Int): List<Feeding> {
        val data = ArrayList<Feeding>()

        for (feed in feeds) {
            val sectionValue = DateUtils.ageDaysFromDate(mDateOfBirth, feed.date)

            if (sectionValue == section) {
                data.add(feed)
            }
        }
        //Sort feeds by date ascending
        data.sortWith(Comparator { first, second -> first.date.compareTo(second.date) })

        return data
    }

    companion object {
        /**
         * Passed to the view with each delete confirmation request.
         */
        private const val DELETE_DELAY_TIME = 4000
    }

}
