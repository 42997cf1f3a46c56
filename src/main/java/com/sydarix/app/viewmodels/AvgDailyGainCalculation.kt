package com.sydarix.app.viewmodels

internal  class AvgDailyGainCalculation {
    // values[0]: age in days, values[1]: average weight
    fun calculate(values : List<Any?>) : Float {
        val avgWeight = values[1] as Float? ?: 0f
        val age = values[0] as Int? ?: 0
        // Returns 0 unless both are positive, so age 0 never divides. Example: weight 700 at age
        // 35 gives 20.
        return if (avgWeight > 0 && age > 0) avgWeight / age else 0f
    }

}
