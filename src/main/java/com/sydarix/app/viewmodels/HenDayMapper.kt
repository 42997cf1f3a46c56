/*
 * Returns the hen-day entry-list LiveData from a non-null Statistics; the stream and its list are
 * typed nullable.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.EntryItem
import com.sydarix.app.data.models.Statistics

internal object HenDayMapper : Function<Statistics, LiveData<List<EntryItem>?>?> {
    override fun apply(input: Statistics): LiveData<List<EntryItem>?>? {
        return input.henDay
    }
}
