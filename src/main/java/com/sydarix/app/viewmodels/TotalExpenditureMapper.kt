/*
 * Returns the total-expenditure LiveData from a Statistics object; a null Statistics gives a null
 * result.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.Statistics

internal object TotalExpenditureMapper : Function<Statistics?, LiveData<Float?>?> {
    override fun apply(input: Statistics?): LiveData<Float?>? {
        return input?.totalExpenditure
    }

}
