/*
 * Carries a batch's values, keyed first by series name and then by day, along with constant series
 * names. getDays turns the batch's daily timeline into a map from each day number to a date label.
 */
package com.sydarix.app.data.models.exports

import com.sydarix.app.data.models.Batch
import com.sydarix.app.utils.DateUtils

data class Exports(
    val batch: Batch,
    val sortedData: Map<String, Map<Int, Float>> = HashMap(),
    val isLaying: Boolean
) {
    fun getDays(): Map<Int, String> {
        val days: HashMap<Int, String> = HashMap()
        // batch.date must not be null or this throws, so the empty-string fallback below is never
        // reached.
        val timeline = DateUtils.getDailyTimeline(
            batch.date!!,
            batch.closeDate,
            batch.type
        )

        // Each entry becomes an Int day, and its date comes from the batch start date plus that
        // age; a repeated day overwrites the earlier label.
        timeline.forEach { i ->
            val day = i.toInt()
            days[day] = DateUtils.simpleDateFromAgeDays(batch.date ?: "", day)
        }

        return days
    }

    companion object {
        const val WEIGHT = "weight"
        const val EGGS = "eggs"
        const val HEN_DAY = "hen_day"
        const val DEATHS = "deaths"
        const val CUM_DEATHS = "cum_deaths"
        const val FEEDS = "feeds"
        const val TOTAL_FEEDS = "total_feeds"
        const val CUM_FEEDS = "cum_feeds"
        const val WATER = "water"
        const val TOTAL_WATER = "total_water"
        const val CUM_WATER = "cum_water"
        const val WEIGHT_GAIN = "weight_gain"
        const val CUM_EGGS = "cum_eggs"
    }
}
