/*
 * Extends the base record contract for sales with a per-batch sales total that is reported as a
 * Float.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Sale

interface SalesDataSource : BaseDataSource<Sale> {

    interface DataUpdatedListener {
        fun onDataUpdated()
    }

    interface OnTotalSales {
        fun onTotal(total: Float)
    }

    fun getTotalSales(batchId: String, callback: OnTotalSales)
}
