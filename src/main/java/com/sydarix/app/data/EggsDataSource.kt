/*
 * Extends the base record contract for egg entries with a per-batch total, returned as an EggCount
 * through OnEggsTotal.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.Eggs

interface EggsDataSource : BaseDataSource<Eggs> {

    interface OnEggsTotal{
        fun onTotal(total: EggCount)
    }

    interface DataUpdatedListener {
        fun onDataUpdated()
    }

    fun getTotalEggs(batchId: String, callback: OnEggsTotal)
}
