/*
 * Defines the feeding form: the view shows fields, per-field errors, clearing and expansion, while
 * the presenter saves a Float amount and manages editing for a feed in a batch.
 */
package com.sydarix.app.ui

interface FeedingFormContract {
    interface View : com.sydarix.app.fragments.BaseView<Presenter> {
        fun setDate(date: String)

        fun setComment(comment: String)

        fun setCount(count: String)

        fun setLoadingError()

        fun showCountError(message: String)

        fun showCommentError(message: String)

        fun showDateError(message: String)

        fun clearInputs()

        fun toggleExpansion(expand: Boolean)


        interface FormInteractionListener {
            fun onDoneEditing()
            fun onStartEditing()
            // Unlike the death and egg form listeners, this one also lets the form drive progress.
            fun showProgress(show: Boolean)
        }


    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        /**
         * Count is a Float, so fractional amounts pass through.
         */
        fun save(date: String, count: Float, comment: String)

        /**
         * Both ids are non-null, unlike the death and egg forms.
         */
        fun startEditing(feedId: String, batchId: String)

        fun populate()

        /**
         * A property here, where the other forms use isNew().
         */
        val isNew: Boolean

        fun stopEditing()
    }
}
