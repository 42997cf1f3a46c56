/*
 * Implements FarmDataSource on Cloud Firestore: one-shot reads of farms and workers, writes to
 * farm, worker and log documents, and snapshot listeners for a user's farms and the selected farm.
 * Most writes that take a FarmCallback end by re-reading the farm from the server with getFarm, so
 * the caller gets the stored farm rather than its own input. One-shot reads pass Source.SERVER, so
 * they fail rather than fall back to the local cache when the server can't be reached. The two
 * ListenerRegistration fields are the only state; observeFarms replaces both, and the current-farm
 * listener copies each snapshot into PreferenceUtils.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.models.Employee
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.preferences.PreferenceUtils

class FarmFireStore : FarmDataSource {

    /**
     * Farms are documents in the top-level "farms" collection; workers (the farm's employees) and
     * logs are subcollections under a farm document.
     */
    private val db = FirebaseFirestore.getInstance().collection("farms")

    /**
     * Listener on the user's farm query, removed and replaced by each observeFarms call.
     */
    private var farmsRegistration: ListenerRegistration? = null
    /**
     * Listener on the farm whose id PreferenceUtils held at the last observeFarms call; null when
     * that id was empty.
     */
    private var currentFarmRegistration: ListenerRegistration? = null

    override fun setCurrency(farmId: String, currency: String, callback: FarmDataSource.FarmCallback) {

        // The merge option writes only the currency field and keeps the farm's other fields; if
        // the document is missing, it is created with just this field.
        db.document(farmId).set(mutableMapOf("currency" to currency), SetOptions.merge()).addOnCompleteListener {
            if (it.isSuccessful) {
                // The re-read hands the callback the whole farm, not only the new currency.
                getFarm(farmId, callback)
            } else {
                callback.onFail("Failed to create farm")
            }
        }
    }

    override fun getFarms(userId: String, callbacks: FarmDataSource.FarmListCallback) {
        db.whereEqualTo("userId", userId).get(Source.SERVER)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    val farms = arrayListOf<Farm>()
                    for (task in it.result!!) {
                        farms.add(task.toObject<Farm>(Farm::class.java))
                    }
                    // An empty result is reported through onFail, not as an empty list, so callers
                    // can tell "no farms" from a failed query only by the message.
                    if (farms.size > 0) {
                        callbacks.onLoad(farms)
                    } else {
                        callbacks.onFail("No farms found!")
                    }
                } else {
                    callbacks.onFail("Failed to fetch farm data")
                }

            }
    }

    override fun getFarm(id: String, callback: FarmDataSource.FarmCallback) {
        db.document(id).get(Source.SERVER).addOnCompleteListener {
            // toObject gives null when the document does not exist, so a missing farm and a failed
            // read both reach onFail with the same message.
            val farm = if (it.isSuccessful) it.result?.toObject<Farm>(Farm::class.java) else null
            if (farm != null) {
                callback.onLoad(farm)
            } else {
                callback.onFail("Failed to get farm")
            }
        }
    }

    override fun createFarm(farm: Farm, callback: FarmDataSource.FarmCallback) {
        // Without merge, set replaces every field of the document with the fields of farm; the
        // workers and logs subcollections are separate documents and are not touched.
        db.document(farm.id).set(farm).addOnCompleteListener {
            if (it.isSuccessful) {
                getFarm(farm.id, callback)
            } else {
                callback.onFail("Failed to create farm")
            }
        }
    }

    override fun updateFarm(farm: Farm, callback: FarmDataSource.FarmCallback) {
        // Same full replace as createFarm: a field left unset in farm overwrites the stored value.
        db.document(farm.id).set(farm).addOnCompleteListener {
            if (it.isSuccessful) {
                getFarm(farm.id, callback)
            } else {
                callback.onFail("Failed to update farm!")
            }
        }
    }

    override fun deleteFarm(farm: Farm, callback: FarmDataSource.FarmCallback) {
        // Deleting a Firestore document does not delete its subcollections, so workers and logs
        // under it remain. The callback receives the passed farm, because there is no document
        // left to re-read.
        db.document(farm.id).delete().addOnCompleteListener {
            if (it.isSuccessful) {
                callback.onLoad(farm)
            } else {
                callback.onFail("Failed to delete farm")
            }
        }
    }

    override fun addEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {
        // The worker is stored under its own farm, so employee.farmId must be set. On success, the
        // callback receives the parent farm, not the employee.
        db.document(employee.farmId)
                .collection("workers").document(employee.id).set(employee)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        getFarm(employee.farmId, callback)
                    } else {
                        callback.onFail("Failed to add employee")
                    }
                }
    }

    override fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>) {
        db.document(farmId)
                .collection("workers").get(Source.SERVER)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        val employees = arrayListOf<Employee>()
                        for (task in it.result!!) {
                            employees.add(task.toObject<Employee>(Employee::class.java))
                        }
                        // An empty workers collection goes to onEmptyData, kept apart from
                        // onError.
                        if (employees.size > 0) {
                            callback.onDataLoaded(employees)
                        } else {
                            callback.onEmptyData()
                        }
                    } else {
                        callback.onError("Failed to get employees")
                    }
                }
    }

    override fun removeEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {
        db.document(employee.farmId)
                .collection("workers").document(employee.id).delete()
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        getFarm(employee.farmId, callback)
                    } else {
                        callback.onFail("Failed to remove employee!")
                    }
                }
    }

    override fun log(log: ActivityLog) {
        // No completion listener, so write failures are never reported. log.farmId names the
        // parent document, where LogsFirestore reads the farm's logs.
        db.document(log.farmId).collection("logs").document(log.id).set(log)
    }

    override fun observeFarms(callback: FarmDataSource.FarmListCallback, vararg referenceIds: String) {
        // Each call removes the listeners added by the previous call before adding new ones.
        farmsRegistration?.remove()
        currentFarmRegistration?.remove()
        currentFarmRegistration = null
        observeCurrentFarm()
        // referenceIds[0] is the user id and must be present; it is read only after the old
        // listeners have been removed.
        farmsRegistration = db.whereEqualTo("userId", referenceIds[0]).addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, e ->
            if (snapshot != null) {
                // With MetadataChanges.INCLUDE, the listener also fires when a local write is
                // acknowledged; snapshots that still hold unconfirmed local writes are skipped, so
                // the callback sees only server-confirmed states. Unlike getFarms, an empty list
                // goes to onLoad.
                if (!snapshot.metadata.hasPendingWrites()) {
                    val farms = arrayListOf<Farm>()
                    for (task in snapshot) {
                        farms.add(task.toObject<Farm>(Farm::class.java))
                    }
                    callback.onLoad(farms)
                }
            }
        }
    }

    override fun refresh() {
    }

    private fun observeCurrentFarm() {
        // The farm id is read once, when this method runs; a later change to the stored id is
        // followed only after the next observeFarms call.
        if (PreferenceUtils.getFarmId().isNotEmpty()) {
            currentFarmRegistration = db.document(PreferenceUtils.getFarmId()).addSnapshotListener { snapshot, e ->
                if (snapshot != null) {
                    // A deleted document maps to null, so the stored farm keeps its last value.
                    val farm = snapshot.toObject<Farm>(Farm::class.java)
                    farm?.let {
                        PreferenceUtils.setFarm(it)
                    }
                }
            }
        }
    }

}
