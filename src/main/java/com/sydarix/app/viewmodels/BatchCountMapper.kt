/*
 * Returns the batch-count LiveData held by a Statistics object, or null when no Statistics is
 * given.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.BatchCount
import com.sydarix.app.data.models.Statistics

internal object BatchCountMapper : Function<Statistics?, LiveData<BatchCount?>?> {
    override fun apply(input: Statistics?): LiveData<BatchCount?>? {
        return input?.batchCount
    }

}
