/*
 * Defines the death list contract: the presenter loads, refreshes, edits, deletes and navigates
 * weeks, and the view shows flat or sectioned lists, mortality rate, delete confirmation with
 * undo, errors and permissions. Two nested listeners let items and host screens talk to the list
 * without the presenter.
 */
package com.sydarix.app.ui

import com.sydarix.app.data.models.Death

interface DeathListContract {

    interface View : com.sydarix.app.fragments.BaseView<Presenter> {

        fun showDeaths(deaths: List<Death>)

        fun showNoDeath()

        fun showMortalityRate(rate: String)

        /**
         * Takes a position, whereas the presenter's goToWeek also takes the position.
         */
        fun showWeek(position: Int)

        /**
         * Takes no argument; the presenter variant takes an adapter type Int.
         */
        fun toggleAdapter()

        /**
         * Receives how long to offer the undo along with the item, alongside showDeleteUndoItem for
         * the removed entry.
         */
        fun showConfirmDelete(death: Death, mills: Int)

        fun showDeleteUndoItem(death: Death)

        fun showLoadingDeathError(error: String)

        fun showSuccessfullySavedMessage()

        fun showEdit(deathId: String, batchId: String)

        fun applyPermissions(role: String)

        fun showProgress(show: Boolean)

        /**
         * Deaths grouped under Int keys, as an alternative to showDeaths' flat list.
         */
        fun showSectionedDeaths(deaths: Map<Int, List<Death>>)

        /**
         * Per-row callbacks: edit or delete an entry, or add one for a date.
         */
        interface OnDeathItemInteraction {
            fun onEdit(death: Death)
            fun onDelete(death: Death)
            fun onAdd(date: String)
        }

        /**
         * For the host screen: empty state, progress, total, permissions and opening the form by
         * id and batch id.
         */
        interface ListInteractionListener {
            fun applyPermissions(role: String)
            fun showEmpty(visible: Boolean)
            fun showForm(id: String, batchId: String)
            fun showProgress(active: Boolean)
            fun add(date: String)
            fun showTotal(total: String)
        }

    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        /**
         * Separates forcing fresh data from showing the loading UI.
         */
        fun loadDeath(forceUpdate: Boolean, showLoadingUI: Boolean)

        fun getBatchId(): String

        fun result(requestCode: Int, resultCode: Int)

        fun refreshDeath()

        fun edit(death: Death)

        fun delete(death: Death)

        /**
         * Takes a Death, like delete; both exist on the presenter.
         */
        fun deleteDeath(death: Death)

        fun toggleAdapter(adapterType: Int)

        fun goToWeek(position: Int)

    }
}
