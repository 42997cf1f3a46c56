package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

/**
 * A user's farm and its settings.
 */
@Entity(tableName = "farms")
data class Farm(
    @PrimaryKey
    @ColumnInfo(name = "farmId")
    var id: String = UUID.randomUUID().toString(),
    var userId: String = "",
    var name: String = "",
    var location: String = "",
    var contact: String = "",
    var units: String = "",
    var currency: String = ""
) {
    /**
     * A new farm, with a fresh id.
     */
    @Ignore
    constructor(
        userId: String, name: String, location: String, contact: String, units: String,
        currency: String
    ) : this(UUID.randomUUID().toString(), userId, name, location, contact, units, currency)

    /**
     * A new farm with only a name, with a fresh id.
     */
    @Ignore
    constructor(userId: String, name: String) : this(UUID.randomUUID().toString(), userId, name)

    /** Eggs in a full tray; 0 leaves the app's default. */
    var eggsInTray: Int = 0
    var waterUnits: String = "ltr"
    var createdAt: String = DateUtils.now()
}
