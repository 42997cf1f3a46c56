/*
 * Holds one feed row; Room maps batchCount to count and feeds to total.
 */
package com.sydarix.app.data.models.exports

import androidx.room.ColumnInfo

data class FeedsExport(
    val date: String,
    @ColumnInfo(name = "batchCount")
    val count: Float,
    @ColumnInfo(name = "feeds")
    val total: Float,
    val gpb: Float
)
