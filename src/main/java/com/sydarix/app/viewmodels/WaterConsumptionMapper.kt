/*
 * Maps a Statistics object to its lastWaterTotal LiveData, as a Function usable wherever such a
 * mapping is expected.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.sydarix.app.data.models.Statistics

internal object WaterConsumptionMapper :
    Function<Statistics, LiveData<Float>> {
    override fun apply(statistics: Statistics): LiveData<Float> {
        return statistics.lastWaterTotal
    }
}
