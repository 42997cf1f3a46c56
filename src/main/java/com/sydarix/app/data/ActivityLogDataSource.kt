/*
 * Contract for fetching a farm's activity logs, paging back from a given date, listening for
 * updates and writing entries, with results delivered through LogsCallBack.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.ActivityLog

interface ActivityLogDataSource {

    interface LogsCallBack{
        fun onLoad(logs: List<ActivityLog>, newCount: Int)
        fun onError(message: String)
    }

    fun getLogs(farmId: String, callBack: LogsCallBack)

    fun loadMore(farmId: String, lastDate: String, callBack: LogsCallBack)

    fun setListener(farmId: String, callBack: LogsCallBack)

    fun log(log: ActivityLog)
}
