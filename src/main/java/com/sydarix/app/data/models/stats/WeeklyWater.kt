/*
 * Room row in table weeklyWater; days is the primary key, so each days value holds one row.
 */
package com.sydarix.app.data.models.stats

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "weeklyWater")
data class WeeklyWater(
    @PrimaryKey
    val days: Int, val waterPerBird: Float, val totalWater: Float
)
