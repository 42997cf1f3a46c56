package com.sydarix.app.data.models.exports

/**
 * Same shape as FeedsExport without gpb; count and total are Floats.
 */
data class WaterExport(
    val date: String,
    val count: Float,
    val total: Float
)
