/*
 * Implements the batch data source on Firestore, reading and writing batch documents, the
 * batch_users documents that link users to batches, and the per-batch records that deleteBatch
 * removes. Each call is asynchronous: results reach the caller only through the supplied callback,
 * on Firestore's completion or snapshot listener. The users array in a batch document is kept
 * alongside batch_users by addUser and removeUser, and observeOtherBatches queries that array.
 * Snapshot observers skip snapshots that still carry local pending writes, so callers only see
 * server-confirmed state.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Source
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchRecords
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.preferences.PreferenceUtils

class BatchFireStore : BatchDataSource {

    /**
     * Batch documents are stored under the batch id and are queried by their farmId, status and
     * users fields; batch_users documents are stored under their own id and carry batchId and
     * userId.
     */
    private val batchCollection = FirebaseFirestore.getInstance().collection("batches")
    private val batchUserCollection = FirebaseFirestore.getInstance().collection("batch_users")

    /**
     * Record collections are linked to a batch only by a batchId field, and in this class only
     * deleteBatch reads them.
     */
    private val salesCollection = FirebaseFirestore.getInstance().collection("sales")
    private val expensesCollection = FirebaseFirestore.getInstance().collection("expenses")
    private val eggsCollection = FirebaseFirestore.getInstance().collection("eggs")
    private val feedsCollection = FirebaseFirestore.getInstance().collection("feeds")
    private val deathsCollection = FirebaseFirestore.getInstance().collection("deaths")

    private val standardsCollection = FirebaseFirestore.getInstance().collection("standards")


    override fun getAllBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {

        // Keyed by batch id, so documents that map to the same id collapse into one entry; the
        // list handed on follows HashMap order, not query order.
        val batches = HashMap<String, Batch>()

        // Source.SERVER bypasses the local cache, so with no connection the task fails and the
        // caller gets onDataNotAvailable.
        batchCollection.whereEqualTo("farmId", farmId)
            .get(Source.SERVER)
            .addOnCompleteListener {
                if (it.isSuccessful) {

                    for (document in it.result!!) {
                        val batch = document.toObject(Batch::class.java)
                        batches[batch.id] = batch
                    }

                    if (batches.values.isNotEmpty()) {
                        callback.onBatchesLoaded(ArrayList(batches.values))
                    } else {
                        callback.onDataNotAvailable()
                    }
                } else {
                    callback.onDataNotAvailable()
                }
            }
    }

    override fun observeMyBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        batchCollection.whereEqualTo("farmId", farmId)
            .addSnapshotListener(MetadataChanges.INCLUDE) { value, e ->
                if (value != null) {
                    if (!value.metadata.hasPendingWrites()) {
                        val batches = ArrayList(value.toObjects(Batch::class.java))
                        callback.onBatchesLoaded(batches)
                    }
                }
            }
    }

    override fun observeOtherBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        // Matches batches whose users array holds the current user's id, the array maintained by
        // addUser and removeUser, so this sees batches shared with the user regardless of which
        // farm owns them.
        batchCollection.whereArrayContains("users", PreferenceUtils.userId)
            .addSnapshotListener(MetadataChanges.INCLUDE) { value, e ->
                if (value != null) {
                    if (!value.metadata.hasPendingWrites()) {
                        val batches = ArrayList(value.toObjects(Batch::class.java))

                        // Both branches deliver a list: an empty result becomes a fresh empty
                        // ArrayList, never onDataNotAvailable.
                        if (batches.size > 0) {
                            callback.onBatchesLoaded(batches)
                        } else {
                            callback.onBatchesLoaded(ArrayList())
                        }
                    }
                }
            }
    }

    override fun getArchivedBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        // Archived means status equals "closed", the value closeBatch writes; this read may be
        // served from cache.
        batchCollection.whereEqualTo("farmId", farmId)
            .whereEqualTo("status", "closed")
            .get().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val batches = ArrayList<Batch>()
                    for (document in task.result!!) {
                        batches.add(document.toObject(Batch::class.java))
                    }

                    if (batches.size > 0) {
                        callback.onBatchesLoaded(batches)
                    } else {
                        callback.onDataNotAvailable()
                    }
                } else {
                    callback.onDataNotAvailable()
                }
            }
    }

    override fun getBatch(batchId: String, callback: BatchDataSource.GetBatchCallback) {
        batchCollection.document(batchId).get().addOnCompleteListener {
            // toObject yields null for a document that does not exist, so a missing id and a
            // failed read both end in onDataNotAvailable.
            val batch = if (it.isSuccessful) it.result?.toObject(Batch::class.java) else null
            if (batch != null) {
                callback.onBatchLoaded(batch)
            } else {
                callback.onDataNotAvailable()
            }
        }
    }

    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {

    }

    fun getStandards() {

    }

    override fun refreshBatches() {

    }


    override fun saveBatch(batch: Batch, callback: BatchDataSource.CreateBatchCallback) {
        // set overwrites the whole document under the batch's own id, and onBatchCreated fires
        // only when that write succeeds.
        batchCollection.document(batch.id).set(batch).addOnCompleteListener {
            if (it.isSuccessful) {
                callback.onBatchCreated(batch.id)
            }
        }
    }

    override fun updateBatch(batch: Batch) {
        // Replaces every field of the stored document with the given batch, including status and
        // users.
        batchCollection.document(batch.id).set(batch)
    }

    override fun closeBatch(batchId: String) {
        val data = mutableMapOf<String, Any>()
        data["status"] = "closed"

        // update changes only status and leaves the other fields as they are; it needs the
        // document to exist already.
        batchCollection.document(batchId)
            .update(data)
    }

    override fun addUser(users: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        batchUserCollection.document(users.id).set(users).addOnCompleteListener {

            if (it.isSuccessful) {
                // The arrayUnion is issued only after the batch_users write succeeds; arrayUnion
                // adds the id once even if it is already present. Success is reported right after
                // issuing it, without waiting for it to complete.
                batchCollection.document(users.batchId)
                    .update("users", FieldValue.arrayUnion(users.userId))
                callback.onDataItemLoaded("")
            } else {
                callback.onError("Failed to add user")
            }
        }
    }

    override fun removeUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        // The array removal is issued first and not awaited, so the callback reflects only whether
        // the batch_users document was deleted.
        batchCollection.document(user.batchId)
            .update("users", FieldValue.arrayRemove(user.userId))
        batchUserCollection.document(user.id).delete().addOnCompleteListener {
            if (it.isSuccessful) {
                callback.onDataItemLoaded("")
            } else {
                callback.onError("Failed to remove user")
            }
        }
    }

    override fun getBatchUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {
        batchUserCollection.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (it.isSuccessful) {
                val users = ArrayList<BatchUser>()
                for (document in it.result!!) {
                    users.add(document.toObject(BatchUser::class.java))
                }

                // An empty query result goes to onEmptyData, while a failed query goes to onError,
                // so callers can tell the two apart.
                if (users.size > 0) {
                    callback.onDataLoaded(users)
                } else {
                    callback.onEmptyData()
                }
            } else {
                callback.onError("Users not found")
            }
        }
    }

    override fun getBatchUser(batchId: String, userId: String, callback: BaseDataSource.DataItemCallback<BatchUser>) {
        batchUserCollection.whereEqualTo("batchId", batchId)
            .whereEqualTo("userId", userId).get().addOnCompleteListener {
                if (it.isSuccessful) {
                    // When several documents share this batchId and userId, only the first one
                    // returned is reported.
                    if (it.result!!.documents.size > 0) {
                        val user = it.result!!.documents[0].toObject(BatchUser::class.java)
                        callback.onDataItemLoaded(user!!)
                    } else {
                        callback.onDataItemNotAvailable()
                    }
                } else {
                    callback.onError("User not found")
                }
            }
    }

    override fun updateBatchUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<BatchUser>) {
        // The whole document is overwritten, and on success the callback receives the same object
        // that was passed in, not a re-read copy.
        batchUserCollection.document(user.id).set(user).addOnCompleteListener {
            if (it.isSuccessful) {
                callback.onDataItemLoaded(user)
            } else {
                callback.onError("Failed to update user")
            }
        }
    }

    override fun observeBatchesUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {
        batchUserCollection.whereEqualTo("batchId", batchId).addSnapshotListener(MetadataChanges.INCLUDE) { value, error ->
            if (value != null) {
                // Same rule as the batch observers: snapshots with unacknowledged local writes are
                // skipped, and an empty confirmed result goes to onEmptyData.
                if (!value.metadata.hasPendingWrites()) {
                    val users = ArrayList(value.toObjects(BatchUser::class.java))
                    if (users.size > 0) {
                        callback.onDataLoaded(users)
                    } else {
                        callback.onEmptyData()
                    }
                }
            }
        }
    }

    override fun deleteBatch(batchId: String) {
        // Deleting a Firestore document does not delete its subcollections, so vaccination and
        // logs are queried and deleted one document at a time below. The batch delete and every
        // step after it are started together without waiting for one another, and none reports
        // back to the caller.
        batchCollection.document(batchId).delete()
        batchCollection.document(batchId).collection("vaccination")
            .get().addOnCompleteListener {
                if (!it.isSuccessful) return@addOnCompleteListener
                for (d in it.result!!) {
                    d.reference.delete()
                }
            }

        batchCollection.document(batchId).collection("logs")
            .get().addOnCompleteListener {
                if (!it.isSuccessful) return@addOnCompleteListener
                for (d in it.result!!) {
                    d.reference.delete()
                }
            }

        // Records elsewhere are found by their batchId field; if a query fails, that collection is
        // skipped and its records stay in place.
        salesCollection.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (!it.isSuccessful) return@addOnCompleteListener
            for (d in it.result!!) {
                d.reference.delete()
            }
        }

        expensesCollection.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (!it.isSuccessful) return@addOnCompleteListener
            for (d in it.result!!) {
                d.reference.delete()
            }
        }

        deathsCollection.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (!it.isSuccessful) return@addOnCompleteListener
            for (d in it.result!!) {
                d.reference.delete()
            }
        }

        eggsCollection.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (!it.isSuccessful) return@addOnCompleteListener
            for (d in it.result!!) {
                d.reference.delete()
            }
        }

        feedsCollection.whereEqualTo("batchId", batchId).get().addOnCompleteListener {
            if (!it.isSuccessful) return@addOnCompleteListener
            for (d in it.result!!) {
                d.reference.delete()
            }
        }
    }

    override fun clearMemoryCache(thenNotify: Boolean) {

    }

    override fun notifyDataChanged() {

    }

    override fun deleteAllBatchUsers(batchId: String) {

    }

    override fun deleteAllMyBatches(farmId: String) {

    }

    override fun deleteAllOtherBatches(farmId: String) {

    }
}
