/*
 * Holds one death row; Room maps birds to count and comment to cause.
 */
package com.sydarix.app.data.models.exports

import androidx.room.ColumnInfo

data class DeathExport(
    val date: String,
    @ColumnInfo(name = "birds")
    val count: Int,
    @ColumnInfo(name = "comment")
    val cause: String
)
