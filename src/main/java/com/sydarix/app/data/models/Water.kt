package com.sydarix.app.data.models

import com.sydarix.app.utils.DateUtils
import java.util.UUID

const val TABLE_WATER = "water"

data class Water(
    val id: String = UUID.randomUUID().toString(),
    val batchId: String = "0",
    val date: String = "",
    val quantity: Float = 0.0f,
    val batchCount: Int = 0,
    val status: String = "normal",
    val latsModified: Long = 0,
    val createdAt: String = DateUtils.now(),
) {
    /**
     * Float division: 50 over 200 gives 0.25; zero batchCount yields NaN or Infinity, never
     * throws.
     */
    fun getAverage():Float{
        return quantity / batchCount.toFloat()
    }
}
