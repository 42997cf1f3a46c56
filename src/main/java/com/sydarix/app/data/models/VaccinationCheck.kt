package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

/**
 * Marks a vaccination of a schedule as done for a batch, on date.
 */
@Entity(tableName = "vaccination_checks")
data class VaccinationCheck(
    @PrimaryKey
    @ColumnInfo(name = "vaccinationCheckId")
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var scheduleId: String = "",
    var vaccinationId: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    var date: String = DateUtils.today()

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false
}
