/*
 * Defines the batch form contract: the view is filled field by field with strings, and the
 * presenter saves typed values or populates an existing batch.
 */
package com.sydarix.app.ui

interface BatchFromContract {

    interface View : com.sydarix.app.fragments.BaseView<Presenter> {

        fun setName(name: String)

        fun setQuantity(quantity: String)

        fun setSupplier(supplier: String)

        fun setRate(rate: String)

        fun setType(type: String)

        fun setDate(title: String)

        fun setAge(age: String)

        fun showBatchList()

        fun showEmptyBatchError()

        /**
         * Quantity and rate use the same Int and Double types as saveBatch.
         */
        fun createInitialExpense(batch: String, date: String, quantity: Int, rate: Double)

    }

    interface Presenter : com.sydarix.app.presenters.BasePresenter {

        fun saveBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String, age: String)

        fun populateBatch()

        fun isDataMissing(): Boolean

    }
}
