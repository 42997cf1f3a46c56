/*
 * Reads and writes vaccination data in Cloud Firestore. Schedules live in "vaccination_schedules",
 * each with a "vaccinations" subcollection. Per-batch completion checks live under
 * "batches/{batchId}/vaccination". One-shot reads pass results to the callbacks once their
 * Firestore task completes. The observe methods keep one snapshot listener per kind of data, and
 * each listener keeps delivering lists until the next observe call replaces it. Writes are sent
 * without waiting for or reporting their outcome.
 */
package com.sydarix.app.data.firestore

import android.text.TextUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.QuerySnapshot
import com.sydarix.app.data.BaseDataSource.DataItemCallback
import com.sydarix.app.data.BaseDataSource.DataLoadCallback
import com.sydarix.app.data.VaccinationLiveDataSource
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.preferences.PreferenceUtils
import java.util.UUID

class VaccinationLiveFireStore : VaccinationLiveDataSource {


    /**
     * Batch documents hold a "vaccinationSchedule" field with the chosen schedule id, plus a
     * "vaccination" subcollection of checks keyed by vaccination id.
     */
    private val batchDb: CollectionReference = FirebaseFirestore.getInstance().collection("batches")
    /**
     * Schedule documents are keyed by schedule id and carry a "farmId" field, which the schedule
     * queries filter on.
     */
    private val scheduleDb: CollectionReference = FirebaseFirestore.getInstance().collection("vaccination_schedules")

    // Each observe call removes the listener that its previous call added.
    private var vaccinationsRegistration: ListenerRegistration? = null
    private var checksRegistration: ListenerRegistration? = null
    private var schedulesRegistration: ListenerRegistration? = null


    /**
     * An empty scheduleId short-circuits to onEmptyData without touching Firestore. A failed query
     * and a query with zero documents both end in onEmptyData, so callers cannot tell them apart.
     */
    override fun listVaccinations(scheduleId: String, callback: DataLoadCallback<Vaccination>) {
        if (TextUtils.isEmpty(scheduleId)) {
            callback.onEmptyData()
            return
        }
        scheduleDb.document(scheduleId).collection("vaccinations").get().addOnCompleteListener { task: Task<QuerySnapshot> ->
            if (task.isSuccessful) {
                val memberList = ArrayList<Vaccination>()
                for (snapshot in task.result!!) {
                    memberList.add(snapshot.toObject(Vaccination::class.java))
                }
                if (memberList.size > 0) callback.onDataLoaded(memberList) else callback.onEmptyData()
            } else callback.onEmptyData()
        }
    }


    /**
     * Unlike listVaccinations, there is no empty-id check, so bachId goes straight into
     * document(). Results are mapped the same way: only a non-empty list reaches onDataLoaded.
     */
    override fun getCheckList(bachId: String, callback: DataLoadCallback<VaccinationCheck>) {

        batchDb.document(bachId).collection("vaccination").get().addOnCompleteListener { task: Task<QuerySnapshot> ->
            if (task.isSuccessful) {
                val list = ArrayList<VaccinationCheck>()
                for (snapshot in task.result!!) {
                    list.add(snapshot.toObject(VaccinationCheck::class.java))
                }
                if (list.size > 0) callback.onDataLoaded(list) else callback.onEmptyData()
            } else callback.onEmptyData()
        }

    }

    /**
     * toObject gives null for a document that does not exist, so the elvis branch reports a
     * missing vaccination the same way as a failed read.
     */
    override fun getVaccination(mScheduleId: String, vaccinationId: String, callback: DataItemCallback<Vaccination>) {
        if (TextUtils.isEmpty(mScheduleId)) {
            callback.onDataItemNotAvailable()
            return
        }
        scheduleDb.document(mScheduleId).collection("vaccinations").document(vaccinationId).get().addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.toObject(Vaccination::class.java)?.let { callback.onDataItemLoaded(it) } ?: callback.onDataItemNotAvailable() else callback.onDataItemNotAvailable()
        }
    }

    /**
     * set() replaces the whole document at vaccination.id, so creating with an existing id
     * overwrites that vaccination.
     */
    override fun createVaccination(vaccination: Vaccination) {
        scheduleDb.document(vaccination.scheduleId).collection("vaccinations").document(vaccination.id).set(vaccination)
    }

    override fun updateVaccination(vaccination: Vaccination) {
        // Shares createVaccination's write path, but nothing is written when the id is empty.
        if (vaccination.id.isNotEmpty()) scheduleDb.document(vaccination.scheduleId).collection("vaccinations").document(vaccination.id).set(vaccination)
    }

    override fun deleteVaccinations(schedule: String ,id: String) {
        scheduleDb.document(schedule).collection("vaccinations").document(id).delete()
    }

    override fun deleteAllVaccinations() {}
    /**
     * The check document is keyed by vaccination.id, so marking the same vaccination twice
     * overwrites one document rather than adding another. The random UUID is stored only as the
     * check's own id. The two 0L values and "normal" are written as given into the new
     * VaccinationCheck.
     */
    override fun addToComplete(batchId: String, vaccination: Vaccination) {

        val vaccinationCheck = VaccinationCheck(
                UUID.randomUUID().toString(),
                batchId,
                vaccination.scheduleId,
                vaccination.id,
                0L,
                "normal",
                0L)
        batchDb.document(batchId).collection("vaccination").document(vaccination.id).set(vaccinationCheck)
    }

    override fun removeFromComplete(batchId: String, vaccination: Vaccination) {
        batchDb.document(batchId).collection("vaccination").document(vaccination.id).delete()
    }

    /**
     * Writes to the same document slot as addToComplete, which is vaccinationId under the check's
     * batch, so it replaces any existing check for that vaccination.
     */
    override fun addCheckItem(check: VaccinationCheck) {
        batchDb.document(check.batchId).collection("vaccination").document(check.vaccinationId).set(check)
    }

    /**
     * Only the schedule's id is stored on the batch. The schedule document itself is not modified.
     */
    override fun useSchedule(batchId: String, schedule: VaccinationSchedule) {
        batchDb.document(batchId).update("vaccinationSchedule", schedule.id)
    }

    override fun notifyDataChanged() {}
    override fun refreshVaccinations() {}

    /**
     * The previous listener is removed before the id is checked, so passing an empty scheduleId
     * stops updates and reports onEmptyData once.
     */
    override fun observeVaccination(callback: DataLoadCallback<Vaccination>, scheduleId: String) {
        vaccinationsRegistration?.remove()
        if (TextUtils.isEmpty(scheduleId)) {
            callback.onEmptyData()
            return
        }
        vaccinationsRegistration = scheduleDb.document(scheduleId).collection("vaccinations").addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, e ->
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener

            val memberList = ArrayList<Vaccination>()
            for (document in snapshot) memberList.add(document.toObject(Vaccination::class.java))
            callback.onDataLoaded(memberList)
        }
    }

    override fun observeCheckList(bachId: String, callback: DataLoadCallback<VaccinationCheck>) {
        checksRegistration?.remove()
        // The error is checked first, so listener failures reach onError instead of being dropped
        // the way they are in observeVaccination and observeSchedule.
        checksRegistration = batchDb.document(bachId).collection("vaccination").addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, e ->
            if (e != null) {
                callback.onError(e.message ?: "Failed to load vaccination checks")
                return@addSnapshotListener
            }
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener

            val list = ArrayList<VaccinationCheck>()
            for (document in snapshot) list.add(document.toObject(VaccinationCheck::class.java))
            callback.onDataLoaded(list)
        }
    }

    override fun observeSchedule(callback: DataLoadCallback<VaccinationSchedule>, farmId: String) {
        schedulesRegistration?.remove()
        // The filter value is PreferenceUtils.farmId as it stands when the listener is registered.
        // A later change to that preference takes effect only on the next observeSchedule call.
        schedulesRegistration = scheduleDb.whereEqualTo("farmId", PreferenceUtils.farmId).addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, e ->
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener

            val memberList = ArrayList<VaccinationSchedule>()
            for (document in snapshot) memberList.add(document.toObject(VaccinationSchedule::class.java))

            callback.onDataLoaded(memberList)
        }
    }

    override fun clearCache() {}

    /**
     * Clears the batch's schedule field to an empty string whatever scheduleId is passed.
     */
    override fun removeSchedule(batchId: String, scheduleId: String) {
        batchDb.document(batchId).update("vaccinationSchedule", "")
    }

    override fun deleteAllSchedules(batchId: String) {
    }

    override fun deleteAllChecks(batchId: String) {
    }

    override fun listSchedules(batchId: String, callback: DataLoadCallback<VaccinationSchedule>) {
        // The query depends only on PreferenceUtils.farmId. As in the other one-shot reads, a
        // failure and an empty result both reach onEmptyData.
        scheduleDb.whereEqualTo("farmId", PreferenceUtils.farmId).get().addOnCompleteListener { task: Task<QuerySnapshot> ->
            if (task.isSuccessful) {
                val memberList = ArrayList<VaccinationSchedule>()
                for (snapshot in task.result!!) memberList.add(snapshot.toObject(VaccinationSchedule::class.java))
                if (memberList.size > 0) callback.onDataLoaded(memberList) else callback.onEmptyData()
            } else callback.onEmptyData()
        }
    }

    /**
     * A successful read of a missing document still gives a non-null result, and the null check on
     * toObject turns that case into onDataItemNotAvailable.
     */
    override fun getSchedule(id: String, batchId: String, callback: DataItemCallback<VaccinationSchedule>) {
        if (TextUtils.isEmpty(id)) {
            callback.onDataItemNotAvailable()
            return
        }
        scheduleDb.document(id).get().addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                val schedule: VaccinationSchedule? = task.result?.toObject(VaccinationSchedule::class.java)

                if (schedule != null) callback.onDataItemLoaded(schedule) else callback.onDataItemNotAvailable()
            } else callback.onDataItemNotAvailable()
        }
    }

    override fun saveSchedule(data: VaccinationSchedule) {
        scheduleDb.document(data.id).set(data)
    }

    /**
     * Same full overwrite as saveSchedule, so any fields absent from data are dropped from the
     * stored document.
     */
    override fun updateSchedule(data: VaccinationSchedule) {
        scheduleDb.document(data.id).set(data)
    }

    /**
     * Firestore does not delete subcollections with their parent, so each vaccination is deleted
     * one by one once the child query succeeds. The parent delete is issued right away, without
     * waiting for those child deletes.
     */
    override fun deleteSchedule(id: String, batchId: String) {
        scheduleDb.document(id).collection("vaccinations").get().addOnSuccessListener { it.forEach { v -> v.reference.delete() } }
        scheduleDb.document(id).delete()
    }

    override fun refreshData() {}
}
