package com.sydarix.app.data.models.exports

/**
 * All amounts are Floats; gpb is carried as given, not derived here.
 */
data class FeedsExport(
    val date: String,
    val count: Float,
    val total: Float,
    val gpb: Float
)
