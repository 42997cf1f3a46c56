/*
 * Gives the sold-count LiveData of a Statistics object, or null when no Statistics is passed.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.Statistics

internal object SoldMapper : Function<Statistics?, LiveData<Int?>?> {
    override fun apply(input: Statistics?): LiveData<Int?>? {
        return input?.sold
    }
}
