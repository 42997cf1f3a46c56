/*
 * Drives a batch list screen for one farm, showing either active or archived batches according to
 * the flag set at construction. The presenter registers itself with the view and as the
 * repository's data-updated listener, so repository changes trigger a silent reload without the
 * loading indicator. Every load goes through the private loadBatches, which can refresh the
 * repository first and then receives its results through LoadBatchesCallback. Results are grouped
 * by status into an ordered map, with statuses and dates both in descending order, before they are
 * shown along with a count badge.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.ui.BatchListContract

/**
 * Listens to user actions from the UI, retrieves the data
 * and updates the UI as required.
 */
class BatchListPresenter(
        private var mFarmId: String?,
        private val isArchived: Boolean,
        private val mBatchRepository: BatchRepository,
        private val mBatchListView: BatchListContract.View
) : BatchListContract.Presenter,
    BatchDataSource.DataUpdatedListener, BatchDataSource.LoadBatchesCallback {

    init {
        mBatchListView.setPresenter(this)

        // Because the listener is registered here, onDataUpdated can fire at any time after
        // construction.
        mBatchRepository.setDataUpdatedListener(this)
    }

    override fun start() {
        loadBatches(false)
    }

    override fun result(requestCode: Int, resultCode: Int) {
        // Only refreshes the repository and ignores both codes; a reload follows through
        // onDataUpdated if the repository notifies its listener.
        mBatchRepository.refreshBatches()
    }

    override fun loadBatches(forceUpdate: Boolean) {
        // Loads triggered through the contract always show the loading indicator.
        loadBatches(forceUpdate, true)
    }

    override fun addNewBatch() {
        mBatchListView.showAddBatch()
    }

    override fun openBatchDetails(requestedBatch: Batch) {
        mBatchListView.showBatchDetailsUi(requestedBatch.id)
    }

    override fun refreshBatches() {
        loadBatches(true)
    }

    override fun setFarm(farmId: String) {
        // Replaces the farm and reloads it without forcing a refresh.
        mFarmId = farmId
        start()
    }

    /**
     * @param forceUpdate   Pass in true to refresh the data in the [BatchDataSource]
     * @param showLoadingUI Pass in true to display a loading icon in the UI
     */
    private fun loadBatches(forceUpdate: Boolean, showLoadingUI: Boolean) {
        if (showLoadingUI) {
            mBatchListView.setLoadingIndicator(true)
        }

        if (forceUpdate) {
            mBatchRepository.refreshBatches()
        }

        if (!isArchived) {
            // A farm id must be set before any load, or the !! throws.
            mBatchRepository.getAllBatches(mFarmId!!, this)
        } else {
            mBatchRepository.getArchivedBatches(mFarmId!!, this)
        }
    }

    override fun loadMoreBatches() {

    }

    private fun processBatches(batchesToShow: List<Batch>) {
        if (batchesToShow.isEmpty()) {
            mBatchListView.showNoBatches()
        } else {
            mBatchListView.showBatches(batchesToShow)
            mBatchListView.showBatches(getSortedBatches(batchesToShow))
            mBatchListView.showCountBadge(batchesToShow.size)
        }
    }

    override fun onDataUpdated() {
        loadBatches(false, false)
    }

    /**
     * The LinkedHashMap keeps sections in the order they were inserted, so the descending status
     * order survives even though the declared type is HashMap.
     */
    private fun getSortedBatches(batches: List<Batch>): HashMap<String, List<Batch>> {
        val sortedMap = LinkedHashMap<String, List<Batch>>()

        for (section in getSections(batches)) {
            sortedMap[section] = getSectionData(batches, section)
        }

        return sortedMap
    }

    private fun getSections(batches: List<Batch>): List<String> {
        val arr = ArrayList<String>()
        for (batch in batches) {
            // Each distinct status is collected once, in first-seen order, before sorting.
            if (!arr.contains(batch.status)) {
                arr.add(batch.status)
            }
        }

        // sort descending
        arr.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })

        // For statuses closed, open, closed this returns open, closed, because "open" sorts after
        // "closed" as text.
        return arr
    }

    private fun getSectionData(batches: List<Batch>, status: String): List<Batch> {
        val arr = ArrayList<Batch>()
        for (batch in batches) {
            if (batch.status == status) {
                arr.add(batch)
            }
        }

        // sort by date desc
        arr.sortWith(Comparator { o1, o2 -> o2.date!!.compareTo(o1.date!!) })

        // Dates are compared as text, so the order is newest first only when the date format sorts
        // that way; a null date throws.
        return arr
    }

    override fun onBatchesLoaded(batches: List<Batch>) {
        // Results that arrive for a view that is no longer active are dropped, and the loading
        // indicator is left as it was.
        if (!mBatchListView.isActive()) {
            return
        }
        mBatchListView.setLoadingIndicator(false)

        processBatches(batches)
    }

    override fun onDataNotAvailable() {
        if (!mBatchListView.isActive()) {
            return
        }
        mBatchListView.showNoBatches()
    }
}
