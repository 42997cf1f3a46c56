/*
 * Extends the base record contract for expenses with a per-batch total that is reported as a
 * Float.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Expense

interface ExpenseDataSource : BaseDataSource<Expense> {

    interface DataUpdatedListener {
        fun onDataUpdated()
    }

    interface ExpenseTotalCallback {
        fun onTotal(total: Float)
    }

    fun getTotalExpenses(batchId: String, callback: ExpenseTotalCallback)
}
