/*
 * Holds one water row; Room maps batchCount to count and water to total.
 */
package com.sydarix.app.data.models.exports

import androidx.room.ColumnInfo

data class WaterExport(
    val date: String,
    @ColumnInfo(name = "batchCount")
    val count: Float,
    @ColumnInfo(name = "water")
    val total: Float
)
