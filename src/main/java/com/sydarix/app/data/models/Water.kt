/*
 * Room row of a batch's water quantity on a date, with a per-unit average helper.
 */
package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

const val TABLE_WATER = "water"

@Entity(tableName = TABLE_WATER)
data class Water(
    @PrimaryKey
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "0",
    var date: String = "",
    @ColumnInfo(name = "water")
    var quantity: Float = 0.0f,
    var batchCount: Int = 0,
    var status: String = "normal",
    var lastModified: Long = 0,
    var createdAt: String = DateUtils.now(),
) {
    /**
     * Total over batchCount, e.g. 12 over 4 gives 3; a count of 0 yields NaN or Infinity, not an
     * exception.
     */
    fun getAverage():Float{
        return quantity / batchCount.toFloat()
    }
}
