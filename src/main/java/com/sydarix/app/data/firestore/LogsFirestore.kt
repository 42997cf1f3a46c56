/*
 * Writes activity logs into each farm's "logs" subcollection and reads them back newest first, 30
 * at a time. A log with a batchId is filed under the farm named by its batch document; other logs
 * go to the farm id held in PreferenceUtils. setListener keeps one live listener per instance,
 * reports how many entries DateUtils.cameAfter counts as new, and then starts copying logs still
 * held under the farm's batches into the farm collection, deleting each batch copy. getLogs reads
 * only the local cache, and loadMore pages from a time value the caller supplies.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.sydarix.app.data.ActivityLogDataSource
import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.utils.DateUtils

class LogsFirestore: ActivityLogDataSource {

    private val batchCollection = FirebaseFirestore.getInstance().collection("batches")
    private val farmCollection = FirebaseFirestore.getInstance().collection("farms")
    private var listenerRegistration: ListenerRegistration? = null

    override fun log(log: ActivityLog) {
        if(log.batchId != null && log.batchId.isNotEmpty()) {
            // The write happens only after the batch is read; if that batch document does not
            // exist, the log is not stored.
            batchCollection.document(log.batchId).get().addOnSuccessListener {
                val batch = it.toObject(Batch::class.java)
                if (batch != null) {
                    log.batchName = batch.name
                    val farmId = batch.farmId
                    log.farmId = farmId
                    farmCollection
                        .document(farmId)
                        .collection("logs")
                        .document(log.id)
                        .set(log)
                }
            }
        }else {
            // Logs without a batch are labelled "Farm" in place of a batch name.
            log.batchName = "Farm"
            log.farmId = PreferenceUtils.farmId
            farmCollection
                .document(log.farmId)
                .collection("logs")
                .document(log.id)
                .set(log)
        }
    }

    override fun getLogs(farmId: String, callBack: ActivityLogDataSource.LogsCallBack) {
        // Source.CACHE reads only from the device cache, so results depend on what the listener or
        // earlier reads have already stored locally.
        farmCollection
            .document(farmId)
            .collection("logs")
            .orderBy("time", Query.Direction.DESCENDING)
            .limit(30)
            .get(Source.CACHE).addOnCompleteListener {
                if(it.isSuccessful && it.result != null) {
                    callBack.onLoad(ArrayList(it.result.toObjects(ActivityLog::class.java)), 0)
                }else {
                    callBack.onError("Failed to get logs")
                }
            }
    }

    override fun setListener(farmId: String, callBack: ActivityLogDataSource.LogsCallBack) {
        // Removing the previous registration keeps at most one listener alive, so switching farms
        // stops updates from the old one.
        listenerRegistration?.remove()
        listenerRegistration = farmCollection
            .document(farmId)
            .collection("logs")
            .orderBy("time", Query.Direction.DESCENDING)
            .limit(30)
            .addSnapshotListener { snapshot, _ ->
                val logs = ArrayList<ActivityLog>()

                if(snapshot != null) {
                    logs.addAll(snapshot.toObjects(ActivityLog::class.java))

                    // For example, 30 logs of which 4 have times cameAfter accepts give
                    // onLoad(logs, 4).
                    var newLogs = 0
                    for(log in logs) {
                        if(DateUtils.cameAfter(log.time)) {
                            newLogs++
                        }
                    }

                    callBack.onLoad(logs, newLogs)
                }else callBack.onLoad(logs, 0)
            }

        // Migration is started on every setListener call.
        migrateLogs(farmId)
    }

    override fun loadMore(
            farmId:String,
            lastDate: String,
            callBack: ActivityLogDataSource.LogsCallBack
    ) {
        val logs = ArrayList<ActivityLog>()
        farmCollection
            .document(farmId)
            .collection("logs")
            .orderBy("time", Query.Direction.DESCENDING)
            .startAfter(lastDate)
            .limit(30)
            .get()
            .addOnCompleteListener{
                if(it.isSuccessful && it.result != null) {
                    logs.addAll(it.result.toObjects(ActivityLog::class.java))
                }
                // On failure onLoad still runs, with an empty list, and onError is not called.
                callBack.onLoad(logs, 0)
            }
    }


    // Moves logs still stored under each of the farm's batches into the farm's own log collection.
    private fun migrateLogs(farmId: String) {
        batchCollection.whereEqualTo("farmId", farmId)
            .get().addOnSuccessListener {
                    val batches = it.toObjects(Batch::class.java)
                    for(batch in batches) {
                        moveLogs(batch)
                    }
            }
    }

    private fun moveLogs(batch: Batch) {
        batchCollection
            .document(batch.id)
            .collection("logs").get().addOnSuccessListener {
                val logs = it.toObjects(ActivityLog::class.java)
                for(log in logs) {
                    log.farmId = batch.farmId
                    log.batchName = batch.name
                    // Writing under the same log id means a repeated migration overwrites the copy
                    // rather than duplicating it.
                    farmCollection.document(batch.farmId)
                        .collection("logs")
                        .document(log.id).set(log)
                    batchCollection.document(batch.id).collection("logs").document(log.id).delete()
                }
            }
    }

    companion object {
        /**
         * One shared instance, so every caller shares the same listener registration.
         */
        internal val instance = LogsFirestore()
    }
}
