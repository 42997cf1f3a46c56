package com.sydarix.app.viewmodels

internal class AveTotalFeedsCalculation {
    // values[0]: total feeds, values[1]: bird count; result is the per-bird average times 1000
    fun calculate(values : List<Any?>) : Float {
        // values[0] must be a Float or null and values[1] an Int or null; any other type throws
        // ClassCastException.
        val totalFeedsKg = values[0] as Float? ?: 0f
        val count = values[1] as Int? ?: 1
        // A missing count falls back to 1. Example: 12.5 over 250 birds is 0.05, giving 50. A
        // count of 0 gives Infinity, or NaN when the total is also 0.
        return (totalFeedsKg / count) * 1000
    }
}
