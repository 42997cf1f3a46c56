/*
 * Room row in table weeklyEggs; week is the primary key, so each week holds one count.
 */
package com.sydarix.app.data.models.stats

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "weeklyEggs")
data class WeeklyEggs(
    @PrimaryKey
    val week: Int,
    val count: Int
)
