/*
 * Defines the view and presenter for the batch list, covering loading, paging with
 * loadMoreBatches, opening details, adding, refreshing and choosing a farm, plus badges and
 * messages on the view side.
 */
package com.sydarix.app.ui

import com.sydarix.app.data.models.Batch

interface BatchListContract {

    interface View : com.sydarix.app.fragments.BaseView<Presenter> {

        fun setLoadingIndicator(active: Boolean)

        /**
         * Two overloads: a flat list here, and below a map of string keys to lists for grouped
         * display.
         */
        fun showBatches(batchV2List: List<Batch>)

        fun showBatches(batches: Map<String, List<Batch>>)

        fun showAddBatch()

        fun showBatchDetailsUi(batchId: String)

        fun showLoadingBatchError(s: String)

        fun showNoBatches()

        fun showBatchDeletedMessage()

        fun showSuccessfullySavedMessage()

        fun showCountBadge(count: Int)

        fun showLoadingMore(show: Boolean)

        fun showFirstLaunch()

    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        /**
         * Receives the request and result codes of a returning screen.
         */
        fun result(requestCode: Int, resultCode: Int)

        fun loadBatches(forceUpdate: Boolean)

        fun addNewBatch()

        fun refreshBatches()

        fun openBatchDetails(requestBatch: Batch)

        fun loadMoreBatches()

        /**
         * Takes a company id, not a farm object.
         */
        fun setFarm(companyId: String)

    }
}
