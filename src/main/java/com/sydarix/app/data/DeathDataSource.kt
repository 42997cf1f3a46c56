/*
 * Extends the base record contract for deaths with a per-batch mortality-rate query that reports
 * an Int.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Death

interface DeathDataSource : BaseDataSource<Death> {

    interface DataUpdatedListener {
        fun onDataUpdated()
    }

    interface OnMortalityRate {
        fun onMortalityLoaded(rate: Int)
    }

    fun getMortalityRate(batchId: String, callback: OnMortalityRate)
}
