/*
 * Maps a Statistics object to its totalWater LiveData, returning null when the statistics value is
 * null.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.sydarix.app.data.models.Statistics

internal object TotalWaterMapper :
    Function<Statistics, LiveData<Float>> {
    override fun apply(statistics: Statistics?): LiveData<Float>? {
        return statistics?.totalWater
    }
}
