/*
 * Holds one egg-collection row and derives its tray count and total.
 */
package com.sydarix.app.data.models.exports

import androidx.room.ColumnInfo
import com.sydarix.app.data.preferences.PreferenceUtils

data class EggsExport(
    val date: String,
    val eggs: Int,
    @ColumnInfo(name = "batch_quantity")
    val count: Int,
    val damage: Int
) {
    /**
     * Integer division drops partial trays, so 50 eggs at 30 per tray gives 1.
     */
    val trays get() = this.eggs / PreferenceUtils.getEggsInATray()
    val total get() = eggs + damage
}
