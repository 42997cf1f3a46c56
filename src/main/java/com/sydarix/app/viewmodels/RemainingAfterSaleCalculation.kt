/*
 * Subtracts the sold number from the batch's remaining count, a null slot counting as 0; 120
 * remaining and 20 sold give 100.
 */
package com.sydarix.app.viewmodels

import com.sydarix.app.data.models.BatchCount

internal class RemainingAfterSaleCalculation {
    // values[0]: batch count, values[1]: number sold
    fun  calculate(values : List<Any?>) : Int {
        val remaining = if (values[0] == null) 0 else
            (values[0] as BatchCount?)!!.remaining
        val sold = if (values[1] == null ) 0 else
            values[1] as Int
        return remaining - sold
    }
}
