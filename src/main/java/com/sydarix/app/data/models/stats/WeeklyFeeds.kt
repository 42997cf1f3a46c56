/*
 * Room row in table weeklyFeed; days is the primary key, so each days value holds one row.
 */
package com.sydarix.app.data.models.stats

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "weeklyFeed")
data class WeeklyFeeds(
    @PrimaryKey
    val days: Int, val totalFeeds: Float, val feedsPerBird: Float
)
