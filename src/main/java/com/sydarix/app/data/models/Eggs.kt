package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

/**
 * Eggs collected on one date. eggs is the whole count; the form enters it as full trays plus
 * loose eggs. count is the number of birds in the batch that day.
 */
@Entity(tableName = "eggs")
data class Eggs(
    @PrimaryKey
    @ColumnInfo(name = "eggsId")
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = "",
    var eggs: Int = 0,
    var damage: Int = 0,
    @ColumnInfo(name = "batch_quantity")
    var count: Int = 0,
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * An edited record: treys full trays plus eggs loose eggs. A null id makes a fresh one.
     */
    @Ignore
    constructor(
        id: String?, batchId: String, date: String, treys: Int, eggs: Int, damage: Int,
        count: Int, serverId: Long, status: String, lastModified: Long
    ) : this(
        id ?: UUID.randomUUID().toString(), batchId, date, treys * EGGS_IN_A_TREY + eggs,
        damage, count, serverId, status, lastModified
    )

    /**
     * A new record, with a fresh id: treys full trays plus eggs loose eggs.
     */
    @Ignore
    constructor(batchId: String, date: String, treys: Int, eggs: Int, damage: Int, count: Int) :
            this(null, batchId, date, treys, eggs, damage, count, 0, "normal", 0)

    /** Eggs sold on this date. */
    var sold: Int = 0
    var createdAt: String = DateUtils.now()

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false

    /** Full trays. */
    val treys: Int
        get() = eggs / EGGS_IN_A_TREY

    /** Eggs left over after the full trays. */
    val remainderEggs: Int
        get() = eggs % EGGS_IN_A_TREY

    /** Eggs laid per hundred birds (hen-day percentage); 0 when the bird count is unknown. */
    val percentage: Float
        get() = if (count > 0) eggs * 100f / count else 0f

    companion object {
        const val EGGS_IN_A_TREY = 30
    }
}
