package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Money spent, on a batch or on the farm.
 */
@Entity(tableName = "expenses")
data class Expense(
    @PrimaryKey
    @ColumnInfo(name = "expenseId")
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = "",
    var category: String = "",
    var description: String = "",
    var amount: Float = 0f,
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * An expense of a farm; batchId is empty when it is not for one batch.
     */
    @Ignore
    constructor(
        id: String, batchId: String?, farmId: String?, date: String, category: String,
        description: String, amount: Float, serverId: Long, status: String, lastModified: Long
    ) : this(id, batchId ?: "", date, category, description, amount, serverId, status, lastModified) {
        this.farmId = farmId
    }

    /**
     * A new expense, with a fresh id.
     */
    @Ignore
    constructor(batchId: String, date: String, category: String, description: String, amount: Float) :
            this(UUID.randomUUID().toString(), batchId, date, category, description, amount)

    var farmId: String? = null

    /** Birds in the batch when the expense was made. */
    @ColumnInfo(name = "batch_quantity")
    var batchQuantity: Int = 0

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false
}
