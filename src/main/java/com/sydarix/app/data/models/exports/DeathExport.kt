package com.sydarix.app.data.models.exports

/**
 * One exported row holding a date, a count and a cause.
 */
data class DeathExport(
    val date: String,
    val count: Int,
    val cause: String
)
