package com.sydarix.app.data.models

/**
 * One entry of a farm's activity feed: who did what, to which batch, and when.
 */
data class ActivityLog(
    var id: String = "",
    var action: String = "",
    var description: String = "",
    var actor: String = "",
    val batchId: String? = null,
    var time: String = ""
) {
    var batchName: String = ""
    var farmId: String = ""
}
