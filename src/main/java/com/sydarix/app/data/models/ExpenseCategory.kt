package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

/**
 * A farm's label for grouping expenses.
 */
@Entity(tableName = "expenseCategories")
data class ExpenseCategory(
    @PrimaryKey
    @ColumnInfo(name = "categoryId")
    var id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0,
    var farmId: String = ""
) {
    /**
     * A new category, with a fresh id.
     */
    @Ignore
    constructor(name: String, serverId: Long, farmId: String) :
            this(UUID.randomUUID().toString(), name, serverId, "normal", 0, farmId)

    var createdAt: String = DateUtils.now()

    /** Sync flags: a row without a server id is new; one edited since the last sync is updated. */
    var isNew: Boolean = serverId == 0L
    var isUpdated: Boolean = serverId > 0 && lastModified == 0L
    var isDeleted: Boolean = false

    /** The label, as the category pickers show it. */
    override fun toString(): String = name
}
