package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Feed given on one date (the older feeding record; see Feeds for the current one).
 */
@Entity(tableName = "feeding")
data class Feeding(
    @PrimaryKey
    @ColumnInfo(name = "feedingId")
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = "",
    @ColumnInfo(name = "used")
    var quantity: Float = 0f,
    var item: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * A new record, with a fresh id.
     */
    @Ignore
    constructor(batchId: String, date: String, quantity: Float, item: String) :
            this(UUID.randomUUID().toString(), batchId, date, quantity, item)

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false
}
