/*
 * Divides total feeds by last feeds total over 1000 times remaining birds; returns 0 unless both
 * feed values exceed 0 and a batch count exists.
 */
package com.sydarix.app.viewmodels

import com.sydarix.app.data.models.BatchCount

internal class FeedConversionCalculation {
    // values[0]: total feeds, values[1]: last feeds total, values[2]: batch count
    fun calculate(values : List<Any?>) : Float {
        val totalFeedsKg = values[0] as Float? ?: 0f
        val lastTotalFeedsKg = values[1] as Float? ?: 0f
        val remainingeCount = values[2] as BatchCount?

        return if (totalFeedsKg > 0 && lastTotalFeedsKg > 0 && remainingeCount != null) {
            // For example, 500 / (50 / 1000 * 100) = 100.
            totalFeedsKg / (lastTotalFeedsKg / 1000 * remainingeCount.remaining)
        } else 0f
    }
}
