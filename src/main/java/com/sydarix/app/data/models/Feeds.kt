/*
 * Room entity for a feed entry in the feeds table. Its id is a random UUID made at construction,
 * so new rows get a unique key before they are stored. Dates default to today's value from
 * DateUtils, and quantity and feedType are stored in columns named feeds and type.
 */
package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

@Entity(tableName = TABLE_FEEDS)
data class Feeds(
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = DateUtils.today(),
    @ColumnInfo(name = "feeds")
    var quantity: Float = 0f,
    @ColumnInfo(name = "type")
    var feedType: String = "",
    var batchCount: Int = 0,
    var storeId: String? = null,
    var createdAt: String = DateUtils.today(),
    var lastModified: String = DateUtils.today()
){
    /**
     * Feed per bird; for example, quantity 50 with batchCount 200 gives 0.25.
     */
    val average: Float
        get() = quantity / batchCount
}
