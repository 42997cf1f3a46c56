/*
 * Holds a report filter that defaults to the stored farm over the past month, and flattens it to
 * one comma-separated string.
 */
package com.sydarix.app.data.models

import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.utils.DateUtils

data class Filter(
    var name: String = "Farm",
    var id: String = PreferenceUtils.farmId,
    var type: String = "Farm",
    var from: String = DateUtils.monthAgo(),
    var to: String = DateUtils.today(),
    var rangeName: String = "Last 30 days"
) {
    /**
     * Joins the fields as id, from, to, type, name, rangeName, the order the FILTER_ indices name;
     * a comma inside any field shifts later positions.
     */
    override fun toString(): String {
        return id + "," + from + "," + to + "," + type + "," + name+","+rangeName
    }

    companion object {
        const val FILTER_ID = 0
        const val FILTER_FROM = 1
        const val FILTER_TO = 2
        const val FILTER_TYPE = 3
        const val FILTER_NAME = 4
        const val FILTER_RANGE_NAME = 5
    }
}
