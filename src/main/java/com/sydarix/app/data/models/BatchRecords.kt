/*
 * Groups a batch list with its feed, weight, mortality, water and egg records. The flags tell
 * whether batches, feeds or any other record type are present.
 */
package com.sydarix.app.data.models

data class BatchRecords(
    var batches: List<Batch> = arrayListOf(),
    val feeds: MutableList<Feeds> = arrayListOf(),
    val weight: MutableList<Weight> = arrayListOf(),
    val mortality: MutableList<Death> = arrayListOf(),
    val water: MutableList<Water> = arrayListOf(),
    val eggs: MutableList<Eggs> = arrayListOf(),
) {
    val hasBatch
        get() = batches.isNotEmpty()

    val hasFeeds
        get() = feeds.isNotEmpty()

    /**
     * True as soon as any one of the four non-feed lists holds an entry.
     */
    val hasOthers
        get() = weight.isNotEmpty() || mortality.isNotEmpty() || water.isNotEmpty() || eggs.isNotEmpty()
}
