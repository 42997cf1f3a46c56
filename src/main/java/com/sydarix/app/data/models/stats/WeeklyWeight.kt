/*
 * Room row in table weeklyWeight; days is the primary key, so each days value holds one row.
 */
package com.sydarix.app.data.models.stats

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "weeklyWeight")
data class WeeklyWeight(
    @PrimaryKey
    val days: Int, val aveWeight: Float, val aveWeightGain: Float
)
