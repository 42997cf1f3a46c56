/*
 * Defines the feeding list contract: the presenter loads feeds, handles returned results, edits,
 * deletes and moves to a week, and the view shows flat or sectioned lists, delete confirmation
 * with undo, progress and permissions. Nested listeners connect rows and host screens to the list.
 */
package com.sydarix.app.ui

import com.sydarix.app.data.models.Feeding

interface FeedingListContract {

    interface View : com.sydarix.app.fragments.BaseView<Presenter> {

        fun showFeeds(feeds: List<Feeding>)

        fun showNoFeeds()

        fun showMortalityRate(rate: String)

        fun goToWeek()

        fun showConfirmDelete(feeding: Feeding, mills: Int)

        fun showDeleteUndoItem(feeding: Feeding)

        fun showFeedsProgress(show: Boolean)

        fun showSuccessfullySavedMessage()

        fun showEdit(feedId: String)

        fun applyPermissions(permission: String)

        fun showForm(batchId: String)

        /**
         * Feeds grouped under Int keys, alongside the flat showFeeds.
         */
        fun showSectionedFeeds(feeds: Map<Int, List<Feeding>>)

        /**
         * Per-row callbacks to edit or delete a feeding, or add one for a date.
         */
        interface OnFeedsItemInteraction{
            fun onEdit(feeding: Feeding)
            fun onDelete(feeding: Feeding)
            fun onAdd(date: String)
        }

        /**
         * Same as the death list listener but without add.
         */
        interface ListInteractionListener {
            fun applyPermissions(permission: String)
            fun showEmpty(visible: Boolean)
            fun showForm(id: String, batchId: String)
            fun showProgress(active: Boolean)
            fun showTotal(total: String)
        }

    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        fun loadFeeds(forceUpdate: Boolean)

        fun result(requestCode: Int, resultCode: Int)

        fun edit(feeding: Feeding)

        /**
         * Both this and deleteFeeds take a Feeding.
         */
        fun delete(feeding: Feeding)

        fun deleteFeeds(feeding: Feeding)

        /**
         * Takes no week position, like the view's goToWeek.
         */
        fun gotToWeek()


    }
}
