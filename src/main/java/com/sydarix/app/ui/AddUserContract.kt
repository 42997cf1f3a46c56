/*
 * Defines the view and presenter for managing the users of a batch: the presenter loads, adds,
 * re-roles, removes and lets users leave, and the view reports lists, an empty state, progress,
 * errors and success. Users come in by email, from employees, or with the four values of addUser.
 */
package com.sydarix.app.ui

import com.sydarix.app.data.models.BatchUser

interface AddUserContract{

    /**
     * BaseView is parameterised with this contract's Presenter, binding the two halves together.
     */
    interface View : com.sydarix.app.fragments.BaseView<Presenter>{

        fun showProgress(b: Boolean)

        fun showBatchUsers(batchUsers: List<BatchUser>)

        fun showSourceChooser()

        fun showNoUsers()

        fun applyPermissions(userRole: String)

        /**
         * Carries the same four fields that Presenter.addUser takes.
         */
        fun showRoleDialog(user: String, role: String, type: String, extra: String)

        fun hideLeaveButton()

        fun showEmailDialog()

        fun showError(message: String)

        fun showSuccessMessage(s: String)

        fun showBatches()
    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        fun loadBatchUsers(batchId: String)

        /**
         * Takes a user id with display name and photo URL, unlike the email path.
         */
        fun addUserFromEmployees(userId: String, displayName: String, photoUrl: String)

        fun changeRole(batchUser: BatchUser, role: String)

        fun removeUser(batchUser: BatchUser)

        fun applyPermissions(role: String)

        fun chooseSource()

        fun addyEmail()

        /**
         * Unlike addUser, this takes only an email and a role, with no type or extra.
         */
        fun addUserByEmail(email: String, role: String)

        fun chooseFromEmployees()

        fun addUser(user: String, role: String, type: String, extra: String)

        /**
         * Identified only by user id, not a BatchUser.
         */
        fun leave(userId: String)

    }
}
