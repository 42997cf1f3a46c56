/*
 * Stores vaccination schedules, their vaccinations and each batch's vaccination checks in
 * Firestore, serving both the vaccination and the schedule data source interfaces from one object.
 * Schedules live in one collection, each with a "vaccinations" subcollection; batches hold a
 * "vaccination" subcollection of checks keyed by vaccination id, plus a "vaccinationSchedule"
 * field naming the schedule in use. One-shot reads map each document to a model and report an
 * empty result and a failed read through the same empty or not-available callback. The observers
 * keep live snapshot listeners and deliver whole lists, even empty ones. Writes return at once
 * without reporting their outcome.
 */
package com.sydarix.app.data.firestore

import android.text.TextUtils
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.VaccinationDataSource
import com.sydarix.app.data.VaccinationScheduleDataSource
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.preferences.PreferenceUtils
import java.util.UUID

class VaccinationFireStore : VaccinationDataSource, VaccinationScheduleDataSource {

    /**
     * Batch documents, each with a "vaccination" subcollection (singular, unlike the schedules'
     * "vaccinations") whose document ids are vaccination ids.
     */
    private val batchDb = FirebaseFirestore.getInstance().collection("batches")
    /**
     * Schedule documents, keyed by schedule id, each owning a "vaccinations" subcollection.
     */
    private val scheduleDb = FirebaseFirestore.getInstance().collection("vaccination_schedules")

    // Each observeVaccination and observeSchedule call removes the listener that its previous call
    // added.
    private var vaccinationsRegistration: ListenerRegistration? = null
    private var schedulesRegistration: ListenerRegistration? = null

    /**
     * Reads the schedule's vaccinations once; a schedule with no vaccinations and a failed query
     * both end in onEmptyData, so callers cannot tell them apart.
     */
    override fun listVaccinations(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>) {
        // An empty id returns before any document reference is built, so no query is sent.
        if (TextUtils.isEmpty(scheduleId)) {
            callback.onEmptyData()
            return
        }
        scheduleDb.document(scheduleId)
            .collection("vaccinations")
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val vaccinations = ArrayList<Vaccination>()
                    for (doc in task.result!!) {
                        val vaccination = doc.toObject(Vaccination::class.java)
                        vaccinations.add(vaccination)
                    }
                    if (vaccinations.size > 0) {
                        callback.onDataLoaded(vaccinations)
                    } else {
                        callback.onEmptyData()
                    }
                } else {
                    callback.onEmptyData()
                }
            }
    }

    /**
     * Reads the batch's checks once, with the same empty-or-failed handling as listVaccinations.
     */
    override fun getCheckList(bachId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) {
        batchDb.document(bachId)
            .collection("vaccination")
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val vaccinationChecks = ArrayList<VaccinationCheck>()
                    for (doc in task.result!!) {
                        val check = doc.toObject(VaccinationCheck::class.java)
                        vaccinationChecks.add(check)
                    }
                    if (vaccinationChecks.size > 0) {
                        callback.onDataLoaded(vaccinationChecks)
                    } else {
                        callback.onEmptyData()
                    }
                } else {
                    callback.onEmptyData()
                }
            }
    }

    /**
     * Fetches one vaccination by its document id inside the given schedule.
     */
    override fun getVaccination(mScheduleId: String, vaccinationId: String, callback: BaseDataSource.DataItemCallback<Vaccination>) {
        if (TextUtils.isEmpty(mScheduleId)) {
            callback.onDataItemNotAvailable()
            return
        }
        scheduleDb.document(mScheduleId)
            .collection("vaccinations")
            .document(vaccinationId)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val doc = task.result
                    // toObject gives null when the document does not exist, so a missing id ends
                    // in onDataItemNotAvailable rather than an error.
                    val vaccination = doc?.toObject(Vaccination::class.java)
                    if (vaccination != null) {
                        callback.onDataItemLoaded(vaccination)
                    } else {
                        callback.onDataItemNotAvailable()
                    }
                } else {
                    callback.onDataItemNotAvailable()
                }
            }
    }

    /**
     * set without merge options replaces the whole document, so calling this with an existing id
     * overwrites that vaccination.
     */
    override fun createVaccination(vaccination: Vaccination) {
        scheduleDb.document(vaccination.scheduleId)
            .collection("vaccinations")
            .document(vaccination.id)
            .set(vaccination)
    }

    /**
     * Same path and full overwrite as createVaccination, except that an empty id is skipped.
     */
    override fun updateVaccination(vaccination: Vaccination) {
        if (vaccination.id.length > 0)
            scheduleDb.document(vaccination.scheduleId)
                .collection("vaccinations")
                .document(vaccination.id)
                .set(vaccination)
    }

    override fun deleteVaccinations(schedule: String, id: String) {
        // As in updateVaccination: the form of a new vaccination offers Delete with an empty id.
        if (id.length > 0)
            scheduleDb.document(schedule)
                .collection("vaccinations")
                .document(id)
                .delete()
    }

    /**
     * The check's own id is a random UUID, but it is stored under the vaccination's id, so each
     * batch keeps at most one check per vaccination and a repeat call replaces it; the last three
     * fields start as 0, "normal" and 0.
     */
    override fun addToComplete(batchId: String, vaccination: Vaccination) {
        val check = VaccinationCheck(
            UUID.randomUUID().toString(), batchId, vaccination.scheduleId, vaccination.id,
            0, "normal", 0
        )
        batchDb.document(batchId).collection("vaccination")
            .document(vaccination.id).set(check)
    }

    /**
     * Deletes the check that addToComplete or addCheckItem stored under this vaccination's id.
     */
    override fun removeFromComplete(batchId: String, vaccination: Vaccination) {
        batchDb.document(batchId)
            .collection("vaccination")
            .document(vaccination.id)
            .delete()
    }

    /**
     * Writes to the same document addToComplete uses, keyed by check.vaccinationId, so it replaces
     * any check already there for that vaccination.
     */
    override fun addCheckItem(check: VaccinationCheck) {
        batchDb.document(check.batchId)
            .collection("vaccination")
            .document(check.vaccinationId)
            .set(check)
    }

    /**
     * update changes only the vaccinationSchedule field and keeps the batch's other fields; unlike
     * set, Firestore rejects it when the batch document does not exist.
     */
    override fun useSchedule(batchId: String, schedule: VaccinationSchedule) {
        batchDb.document(batchId).update("vaccinationSchedule", schedule.id)
    }

    override fun observeVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>, scheduleId: String) {
        // The old listener is removed before the empty-id check, so an empty id still stops the
        // previous observer.
        vaccinationsRegistration?.remove()
        if (TextUtils.isEmpty(scheduleId)) {
            callback.onEmptyData()
            return
        }
        vaccinationsRegistration = scheduleDb.document(scheduleId)
            .collection("vaccinations")
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshots, _ ->
                if (snapshots != null) {
                    // With MetadataChanges.INCLUDE the listener also fires when a local write is
                    // confirmed; skipping snapshots with pending writes means the callback sees
                    // each change once, after the server has acknowledged it.
                    if (snapshots.metadata.hasPendingWrites()) return@addSnapshotListener
                    val vaccinations = ArrayList<Vaccination>()
                    for (doc in snapshots) {
                        val vaccination = doc.toObject(Vaccination::class.java)
                        vaccinations.add(vaccination)
                    }
                    // Unlike listVaccinations, an empty subcollection is delivered as an empty
                    // list through onDataLoaded.
                    callback.onDataLoaded(vaccinations)
                }
            }
    }

    override fun observeCheckList(bachId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) {
        // Unlike the other observers, this one stays per call: each reminder check relies on its own
        // listener to hear an empty checklist (ReminderBroadcastReceiver ignores onEmptyData).
        batchDb.document(bachId)
            .collection("vaccination")
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshots, _ ->
                if (snapshots != null) {
                    if (snapshots.metadata.hasPendingWrites()) return@addSnapshotListener
                    val vaccinationChecks = ArrayList<VaccinationCheck>()
                    for (doc in snapshots) {
                        val check = doc.toObject(VaccinationCheck::class.java)
                        vaccinationChecks.add(check)
                    }
                    callback.onDataLoaded(vaccinationChecks)
                }
            }
    }

    override fun observeSchedule(callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>, farmId: String) {
        schedulesRegistration?.remove()
        // The query matches the farm id read from PreferenceUtils when this is called; later
        // changes to that preference need a new call to take effect.
        schedulesRegistration = scheduleDb.whereEqualTo("farmId", PreferenceUtils.getFarmId())
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshots, exception ->
                if (snapshots != null) {
                    if (snapshots.metadata.hasPendingWrites()) return@addSnapshotListener
                    val vaccinationSchedules = ArrayList<VaccinationSchedule>()
                    for (doc in snapshots) {
                        val vSchedule = doc.toObject(VaccinationSchedule::class.java)
                        vaccinationSchedules.add(vSchedule)
                    }
                    callback.onDataLoaded(vaccinationSchedules)
                }
            }
    }

    /**
     * Writes an empty string into the field useSchedule sets; getSchedule answers
     * onDataItemNotAvailable for an empty id.
     */
    override fun removeSchedule(batchId: String, scheduleId: String) {
        batchDb.document(batchId).update("vaccinationSchedule", "")
    }

    override fun getAllSchedules(farmId: String, callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>) {
        // Same farm filter as observeSchedule, but a one-shot read where zero schedules gives
        // onEmptyData instead of an empty list.
        scheduleDb.whereEqualTo("farmId", PreferenceUtils.getFarmId())
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val vaccinationSchedules = ArrayList<VaccinationSchedule>()
                    for (doc in task.result!!) {
                        val vSchedule = doc.toObject(VaccinationSchedule::class.java)
                        vaccinationSchedules.add(vSchedule)
                    }
                    if (vaccinationSchedules.size > 0)
                        callback.onDataLoaded(vaccinationSchedules)
                    else
                        callback.onEmptyData()
                } else {
                    callback.onEmptyData()
                }
            }
    }

    override fun getSchedule(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<VaccinationSchedule>) {
        // Covers batches whose vaccinationSchedule field was emptied by removeSchedule.
        if (TextUtils.isEmpty(id)) {
            callback.onDataItemNotAvailable()
            return
        }
        scheduleDb.document(id).get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    val snapshot = task.result
                    val vSchedule = snapshot?.toObject(VaccinationSchedule::class.java)

                    if (vSchedule != null) {
                        callback.onDataItemLoaded(vSchedule)
                    } else {
                        callback.onDataItemNotAvailable()
                    }
                } else {
                    callback.onDataItemNotAvailable()
                }
            }
    }

    override fun saveSchedule(data: VaccinationSchedule) {
        // Full overwrite keyed by data.id, so saving an existing id replaces that schedule.
        scheduleDb.document(data.id).set(data)
    }

    /**
     * Identical write to saveSchedule; any fields missing from data are dropped from the stored
     * document.
     */
    override fun updateSchedule(data: VaccinationSchedule) {
        scheduleDb.document(data.id).set(data)
    }

    override fun deleteSchedule(id: String, batchId: String) {
        // Deleting a Firestore document leaves its subcollections in place, so the vaccinations
        // are fetched and deleted one by one once the read succeeds. The schedule document delete
        // below is sent without waiting for that read.
        scheduleDb.document(id).collection("vaccinations").get().addOnSuccessListener { it.forEach { v -> v.reference.delete() } }
        scheduleDb.document(id).delete()
    }

    override fun clearCache() {
        //stub
    }

    override fun deleteAllChecks(batchId: String) {
        //stub
    }

    override fun deleteAllSchedules(batchId: String) {
        //stub
    }

    override fun deleteAllVaccinations() {
        //stub
    }

    override fun deleteScheduleItems(scheduleId: String) {
        //stub
    }

    override fun notifyDataChanged() {
        //stub
    }

    override fun refreshData() {
        //stub
    }

    override fun refreshVaccinations() {
        //stub
    }

}
