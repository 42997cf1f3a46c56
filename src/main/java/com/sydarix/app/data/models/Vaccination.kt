package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One vaccination of a schedule: given at age (weeks), and again every thenEvery when recurrent.
 */
@Entity(tableName = "vaccinations")
data class Vaccination(
    @PrimaryKey
    @ColumnInfo(name = "vaccinationId")
    var id: String = UUID.randomUUID().toString(),
    var scheduleId: String = "",
    var age: Int = 0,
    var thenEvery: String = "",
    var infection: String = "",
    var vaccine: String = "",
    var method: String = "",
    var isRecurrent: Boolean = false,
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false
}
