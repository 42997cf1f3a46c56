/*
 * Maps a Statistics object to its LiveData list of weight entries, as a Function usable wherever
 * such a mapping is expected.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.sydarix.app.data.models.EntryItem
import com.sydarix.app.data.models.Statistics

internal object WeightMapper :
    Function<Statistics, LiveData<List<EntryItem>>> {
    override fun apply(statistics: Statistics): LiveData<List<EntryItem>> {
        return statistics.weight
    }
}
