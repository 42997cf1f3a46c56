/*
 * Builds activity-log entries and sends them through one lazily created LogsFirestore, and relays
 * per-farm log feeds to callers. It keeps one shared `logs` list. A listener load replaces the
 * list, and loadMore appends to it. Each callback gets the whole accumulated list, so loadMore
 * should follow a getLogs or listen call for the same farm.
 */
package com.sydarix.app.data.utils

import com.sydarix.app.data.ActivityLogDataSource
import com.sydarix.app.data.firestore.LogsFirestore
import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.utils.DateUtils
import java.util.UUID

object Logger {
    const val ACTION_UPDATED = "updated"
    const val ACTION_DELETED = "deleted"
    const val ACTION_CLOSED = "closed"
    const val ACTION_CREATED = "created"
    const val ACTION_ADDED = "added"
    const val ACTION_REMOVED = "removed"
    const val ACTION_COMPLETED = "completed"
    const val ACTION_UNCOMPLETED = "uncompleted"

    private var fireStore: LogsFirestore? = null

    /**
     * The callbacks are handed this list itself, not a copy.
     */
    private var logs = mutableListOf<ActivityLog>()

    /**
     * Creates the Firestore wrapper on first use and reuses it for every later call.
     */
    private fun dataSource(): LogsFirestore {
        if (fireStore == null) {
            fireStore = LogsFirestore()
        }
        return fireStore as LogsFirestore
    }

    /**
     * Each call gets a fresh random UUID, so two identical calls store two separate entries;
     * batchId may be null.
     */
    fun log(batchId: String?, action: String, description: String) {
        // Create a log
        val log = ActivityLog(
            UUID.randomUUID().toString(),
            action,
            description,
            PreferenceUtils.getUser(),
            batchId,
            DateUtils.now()
        )

        dataSource().log(log)
    }

    fun getLogs(farmId: String, callBack: ActivityLogDataSource.LogsCallBack) {
        dataSource().setListener(farmId, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(l: List<ActivityLog>, newCount: Int) {
                // Replacing the list drops any pages that loadMore appended earlier.
                logs = l.toMutableList()
                callBack.onLoad(logs, newCount)
            }

            override fun onError(message: String) {
                callBack.onError(message)
            }

        })
    }

    /**
     * Same as getLogs, except that errors are ignored.
     */
    fun listen(farmId: String, callBack: ActivityLogDataSource.LogsCallBack) {
        dataSource().setListener(farmId, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(l: List<ActivityLog>, newCount: Int) {
                logs = l.toMutableList()
                callBack.onLoad(logs, newCount)
            }

            override fun onError(message: String) {
            }

        })
    }

    fun loadMore(farmId: String, lastDate: String, callBack: ActivityLogDataSource.LogsCallBack) {
        dataSource().loadMore(farmId, lastDate, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(l: List<ActivityLog>, newCount: Int) {
                // If a listener delivered 20 entries and this page holds 10, the callback receives
                // all 30, while newCount passes through unchanged.
                logs.addAll(l)
                callBack.onLoad(logs, newCount)
            }

            override fun onError(message: String) {
                callBack.onError(message)
            }

        })
    }
}
