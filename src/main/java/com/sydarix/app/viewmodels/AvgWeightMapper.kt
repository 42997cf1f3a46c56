/*
 * Picks the average-weight LiveData out of a non-null Statistics and returns that same stream.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.Statistics

internal object AvgWeightMapper: Function<Statistics, LiveData<Float>?> {
    override fun apply(input: Statistics): LiveData<Float>?{
        return input.avgWeight
    }

}
