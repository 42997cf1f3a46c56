/*
 * Bundles a batch's exported records and works out the batch's age in weeks and days from the
 * timeline of its dates.
 */
package com.sydarix.app.data.models.exports

import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Sale
import com.sydarix.app.utils.DateUtils

data class ExportData(
    val deaths: List<DeathExport> = mutableListOf(),
    val feeds: List<FeedsExport> = mutableListOf(),
    val weight: List<WeightExport> = mutableListOf(),
    val water: List<WaterExport> = mutableListOf(),
    val expenses: List<Expense> = mutableListOf(),
    val sales: List<Sale> = mutableListOf(),
    val eggs: List<EggsExport> = mutableListOf(),
    val batch: Batch? = null
) {
    private val weeks get() = timeline.keys.size - 2

    private val lastWeek get() = timeline[weeks]

    /**
     * Seven days for each full week, plus the entries in the week keyed by weeks, or -1 if that
     * key is missing; with weeks 3 and a last week of 4 entries, this gives 25.
     */
    val lastDay get() = (weeks * 7) + (lastWeek?.size ?: -1)

    /**
     * The type check runs first, so a null batch yields false without reaching the timeline.
     */
    val isLaying get() = batch?.type == "Layers" && weeks >= 20

    val layingDay get() = 140

    /**
     * Throws if batch or its date is null, and weeks and lastDay throw with it.
     */
    private val timeline
        get() = DateUtils.getTimeLine(
            batch!!.date!!,
            batch.closeDate
        )
}
