/*
 * Returns the egg-count LiveData stored on a non-null Statistics object, passing the same
 * reference through.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.Statistics

internal object EggCountMapper: Function<Statistics, LiveData<EggCount>?> {
    override fun apply(input: Statistics): LiveData<EggCount>? {
        return input.eggCount
    }

}
