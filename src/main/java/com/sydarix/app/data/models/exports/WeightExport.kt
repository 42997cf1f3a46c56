/*
 * Room entity for table weightStats, keyed by the date string; avg is stored in column weight.
 */
package com.sydarix.app.data.models.exports

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName= "weightStats")
data class WeightExport (
    @PrimaryKey
    @NonNull
    val date: String,
    @ColumnInfo(name = "weight")
    val avg: Float
)
