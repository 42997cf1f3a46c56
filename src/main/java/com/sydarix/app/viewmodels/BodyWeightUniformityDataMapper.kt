/*
 * Returns the weight-uniformity list LiveData from a non-null Statistics; the override narrows the
 * declared nullable result to non-null.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.Statistics
import com.sydarix.app.data.models.UniformityData

internal object BodyWeightUniformityDataMapper: Function<Statistics, LiveData<List<UniformityData>>?> {
    override fun apply(input: Statistics): LiveData<List<UniformityData>> {
        return input.weightUniformityData
    }
}
