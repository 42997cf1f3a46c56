package com.sydarix.app.data.models

import java.util.UUID

const val TABLE_WEIGHT = "weight"

data class Weight(
    val id: String = UUID.randomUUID().toString(),
    val batchId: String = "0",
    val weight: Float = 0.0f,
    val date: String = "",
    val batchCount: Int = 0,
    val status: String = "normal",
    val lastModified: Long = 0,
) {
    /**
     * Zero batchCount, the default, gives NaN or Infinity rather than an exception.
     */
    fun getAverage(): Float {
        return weight / batchCount.toFloat()
    }
}
