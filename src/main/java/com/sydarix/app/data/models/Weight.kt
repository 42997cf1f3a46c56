/*
 * Room row in the weights table of a batch's total weight on a date, with a per-unit average
 * helper.
 */
package com.sydarix.app.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

const val TABLE_WEIGHT = "weights"

@Entity(tableName = TABLE_WEIGHT)
data class Weight(
    @PrimaryKey
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "0",
    var weight: Float = 0.0f,
    var date: String = "",
    var batchCount: Int = 0,
    var status: String = "normal",
    var lastModified: Long = 0,
    var createdAt: String = DateUtils.now(),
) {
    /**
     * Float division, e.g. 10 over 4 gives 2.5; a zero batchCount yields NaN or Infinity.
     */
    fun getAverage(): Float {
        return weight / batchCount.toFloat()
    }
}
