/*
 * Extends the base record contract for feeding entries and declares a mortality-rate query with
 * its own callback type.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Feeding

interface FeedingDataSource : BaseDataSource<Feeding> {

    interface DataUpdatedListener {
        fun onDataUpdated()
    }

    interface OnMortalityRate {
        fun onMortalityLoaded(rate: Int)
    }

    fun getMortalityRate(batchId: String, callback: OnMortalityRate)
}
