/*
 * Defines the death entry form: the view shows fields, per-field errors, clearing and expansion,
 * and the presenter saves, populates, starts and stops editing and tells whether the record is
 * new.
 */
package com.sydarix.app.ui

interface DeathFormContract {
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

        /**
         * Nested in View for hosts to hear when editing starts and ends.
         */
        interface FormInteractionListener {
            fun onDoneEditing()
            fun onStartEditing()
        }

    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        fun save(date: String, count: Int, comment: String)

        /**
         * deathId may be null while the date is required.
         */
        fun startEditing(deathId: String?, date: String)

        fun populate()

        fun isNew(): Boolean

        fun stopEditing()

    }


}
