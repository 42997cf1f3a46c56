/*
 * Returns the eggs-percentage LiveData from a non-null Statistics, whose declared type allows a
 * null stream.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.Statistics

internal object EggsPercentageMapper : Function<Statistics, LiveData<Float>?> {
    override fun apply(input: Statistics): LiveData<Float>? {
        return input.eggsPercentage
    }

}
