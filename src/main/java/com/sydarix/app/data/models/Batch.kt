package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A flock. Stored in Room (table batches), in Firestore (collection batches) and sent to the
 * sync server as JSON. The no-arg constructor serves Room, Firestore and Gson.
 */
@Entity(tableName = "batches")
class Batch(
    @PrimaryKey
    @ColumnInfo(name = "batchId")
    var id: String = UUID.randomUUID().toString(),
    var serverId: Long = 0,
    var date: String? = null,
    var name: String = "",
    var supplier: String? = null,
    var quantity: Int = 0,
    var rate: Double = 0.0,
    var type: String = "",
    var age: String = "",
    @ColumnInfo(name = "vaccination_scheduleId")
    var vaccinationSchedule: String? = null,
    status: String? = "normal",
    var lastModified: Long = 0,
    var userId: String? = null,
    var farmId: String = ""
) {
    /**
     * A new batch, with a fresh id, shared with its owner alone.
     */
    @Ignore
    constructor(
        date: String, name: String, supplier: String, quantity: Int, rate: Double,
        type: String, age: String, userId: String, farmId: String
    ) : this(
        UUID.randomUUID().toString(), 0, date, name, supplier, quantity, rate, type, age,
        null, "normal", 0, userId, farmId
    ) {
        users = arrayListOf(userId)
    }

    /**
     * "normal" or "closed"; a closed batch is archived.
     */
    var status: String = status ?: "normal"
        set(value) {
            field = value
            archived = value == "closed"
        }

    var archived: Boolean = this.status == "closed"

    /** Ids of the users the batch is shared with. */
    var users: List<String> = arrayListOf()

    var closeDate: String? = null

    /** Listed on a farm's home: the farm's own batches and those another owner shares with the user. */
    fun isListedOn(farmId: String, userId: String) =
        this.farmId == farmId || this.userId != userId && userId in users

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false
}
