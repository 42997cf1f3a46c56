/*
 * Turns a batch into its age in days from its date; a null batch gives null, and a null date
 * throws.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import com.sydarix.app.data.models.Batch
import com.sydarix.app.utils.DateUtils

internal object AgeTodayMapper : Function<Batch?, Int?> {
    override fun apply(input: Batch?): Int? {
        return input?.let { DateUtils.ageDaysFromDate(it.date!!) }
    }

}
