package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Something sold: quantity of item at rate each, on a batch or on the farm.
 */
@Entity(tableName = "sales")
data class Sale(
    @PrimaryKey
    @ColumnInfo(name = "salesId")
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = "",
    var item: String = "",
    var rate: Float = 0f,
    var quantity: Int = 0,
    var customer: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * A sale of a farm; batchId is empty when it is not for one batch.
     */
    @Ignore
    constructor(
        id: String, batchId: String?, farmId: String?, customer: String, date: String, item: String,
        rate: Float, quantity: Int, comment: String, serverId: Long, status: String,
        lastModified: Long
    ) : this(id, batchId ?: "", date, item, rate, quantity, customer, serverId, status, lastModified) {
        this.farmId = farmId
        this.comment = comment
    }

    /**
     * A new sale, with a fresh id.
     */
    @Ignore
    constructor(batchId: String, date: String, item: String, rate: Float, quantity: Int, customer: String) :
            this(UUID.randomUUID().toString(), batchId, date, item, rate, quantity, customer)

    var farmId: String? = null
    var comment: String = ""

    /** rate × quantity, kept as the total column that the sums read. */
    @ColumnInfo(name = "total")
    var totalAmount: Float = rate * quantity

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false
}
