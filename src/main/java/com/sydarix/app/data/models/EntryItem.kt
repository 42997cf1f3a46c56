package com.sydarix.app.data.models

import androidx.room.ColumnInfo

/**
 * One point of a daily series: x is the date, y the day's total.
 */
data class EntryItem(
    @ColumnInfo(name = "date")
    var x: String = "",
    @ColumnInfo(name = "total")
    var y: Float = 0f
)
