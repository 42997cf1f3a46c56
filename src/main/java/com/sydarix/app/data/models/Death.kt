package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

/**
 * Birds that died on one date; comment holds the cause.
 */
@Entity(tableName = "deaths")
data class Death(
    @PrimaryKey
    @ColumnInfo(name = "deathId")
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = "",
    @ColumnInfo(name = "birds")
    var count: Int = 0,
    var comment: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * A new record, with a fresh id.
     */
    @Ignore
    constructor(batchId: String, date: String, count: Int, comment: String) :
            this(UUID.randomUUID().toString(), batchId, date, count, comment)

    /** Birds sold on this date. */
    var sold: Int = 0
    var createdAt: String = DateUtils.now()

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false
}
