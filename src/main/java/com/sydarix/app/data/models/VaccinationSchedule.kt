package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

/**
 * A named list of vaccinations that batches can follow.
 */
@Entity(tableName = "vaccinationschedule")
data class VaccinationSchedule(
    @PrimaryKey
    var id: String = UUID.randomUUID().toString(),
    var userId: String = "",
    var title: String = "",
    var description: String = "",
    var publicity: String = "",
    @ColumnInfo(name = "last_server_id")
    var serverId: Long = 0,
    var status: String = "normal",
    @ColumnInfo(name = "updatedAt")
    var lastModified: Long = 0,
    var farmId: String = ""
) {
    var scheduleDate: String = DateUtils.today()
    var batchId: String = ""

    /** Sync flags: a row without a server id is new; one edited since the last sync is edited. */
    var isNew: Boolean = serverId == 0L
    var isEdited: Boolean = serverId > 0 && lastModified == 0L
    var isTrash: Boolean = false
}
