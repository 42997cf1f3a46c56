package com.sydarix.app.data.models

data class BatchRecords(
    var batches: List<Batch> = arrayListOf(),
    val feeds: List<Feeds> = arrayListOf(),
    val weight: List<Weight> = arrayListOf(),
    val mortality: List<Death> = arrayListOf(),
    val water: List<Water> = arrayListOf(),
    val eggs: List<Eggs> = arrayListOf(),
) {
    val hasBatch
        get() = batches.isNotEmpty()

    val hasFeeds
        get() = feeds.isNotEmpty()

    /**
     * Batches and feeds have their own flags, so this covers only the other four lists.
     */
    val hasOthers
        get() = weight.isNotEmpty() || mortality.isNotEmpty() || water.isNotEmpty() || eggs.isNotEmpty()
}
