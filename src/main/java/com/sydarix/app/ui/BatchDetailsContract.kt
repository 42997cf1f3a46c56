/*
 * Defines the view and presenter for one batch's details: the presenter starts from a batch id and
 * can delete, close or add a user, while the view shows the batch whole or field by field, plus
 * not-found, loading and error states.
 */
package com.sydarix.app.ui

import com.sydarix.app.data.models.Batch

interface BatchDetailsContract {

    interface View : com.sydarix.app.fragments.BaseView<Presenter> {

        fun showLoadingBatch(active: Boolean)

        fun showDetails(batch: Batch)

        fun showNotFound()

        fun showErrorLoading(active: String)

        fun showAge(age: String)

        fun showBreed(breed:String)

        fun showName(batchName: String)

        fun showQuantity(quantity: String)

        fun showRate(rate: String)

        fun showDate(date: String)

        fun showSupplier(supplier: String)

        fun showAddUser(batchId: String,batchName : String)

        fun applyPermissions(userRole: String)

        fun showEditBatch(batchId : String)

    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        /**
         * Every other detail call depends on the batch chosen here.
         */
        fun start(requestedBatchId: String)

        fun deleteBatch(batchId: String)

        /**
         * Takes no batch id, unlike deleteBatch; it takes an archive flag and a list of user
         * strings.
         */
        fun closeBatch(archive: Boolean, users: List<String>)

        fun addUser()

    }
}
