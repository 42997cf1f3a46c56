/*
 * Defines the egg entry form: the view shows date, damage, trays and eggs with an error state, and
 * the presenter saves, populates and manages editing.
 */
package com.sydarix.app.ui

interface EggsFormContract {
    interface View : com.sydarix.app.fragments.BaseView<Presenter> {

        fun showDate(date: String)

        fun showDamage(damage: String)

        fun showTreys(treys: String)

        fun showEggs(eggs: String)

        fun showEggError()

        fun clearInputs()

        fun toggleExpansion(expand: Boolean)

        interface FormInteractionListener {
            fun onDoneEditing()
            fun onStartEditing()
        }

    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        /**
         * Trays, eggs and damage are all Int counts.
         */
        fun save(date: String, trays: Int, eggs: Int, damage: Int)

        /**
         * eggId may be null, and unlike the death form no date is passed.
         */
        fun startEditing(eggId: String?)

        fun populate()

        fun isNew(): Boolean

        fun stopEditing()
    }
}
