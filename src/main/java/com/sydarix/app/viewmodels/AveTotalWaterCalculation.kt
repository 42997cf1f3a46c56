package com.sydarix.app.viewmodels

internal class AveTotalWaterCalculation {
    // values[0]: total water, values[1]: bird count; result is the per-bird average times 1000
    fun calculate(values : List<Any?>) : Float {
        val totalWaterL = values[0] as Float? ?: 0f
        val count = values[1] as Int? ?: 1
        // A missing count falls back to 1; a count of 0 gives Infinity, or NaN when the total is
        // also 0.
        return (totalWaterL / count) * 1000
    }
}
