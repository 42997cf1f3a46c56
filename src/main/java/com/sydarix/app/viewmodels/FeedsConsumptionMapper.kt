/*
 * Maps a non-null Statistics to its last-feeds-total LiveData, not the running total of feeds.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.Statistics

internal object FeedsConsumptionMapper: Function<Statistics, LiveData<Float>?> {
    override fun apply(input: Statistics): LiveData<Float>?{
        return input.lastFeedsTotal
    }

}
