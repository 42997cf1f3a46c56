/*
 * Stores Water records as documents in the Firestore "water" collection, using each record's id as
 * the document id, and reports results through callbacks. Create, update and delete call their
 * callback only after the write succeeds. Create and update both use set, so either one replaces
 * any document already stored under that id.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.WaterDataSource
import com.sydarix.app.data.models.Water

class WaterFirestore : WaterDataSource {

    private val db = FirebaseFirestore.getInstance().collection("water")

    override fun createWater(water: Water, onSuccess: (Water) -> Unit) {
        db.document(water.id)
            .set(water)
            .addOnSuccessListener { onSuccess(water) }
    }

    /**
     * This is a live query on batchId, not a one-off read. onSuccess can run many times, and each
     * call gets the full matching list rather than only the changes.
     */
    override fun listWaters(batchId: String, onSuccess: (List<Water>) -> Unit) {
        db.whereEqualTo("batchId", batchId)
            .addSnapshotListener(MetadataChanges.INCLUDE) { querySnapshot, error ->
                // Only report snapshots already confirmed by the server
                if (querySnapshot != null && !querySnapshot.metadata.hasPendingWrites()) {
                    val waters = mutableListOf<Water>()
                    for (document in querySnapshot) {
                        val water = document.toObject(Water::class.java)
                        waters.add(water)
                    }
                    onSuccess(waters)
                }
            }
    }

    override fun getWater(id: String, onSuccess: (Water) -> Unit) {}

    override fun updateWater(water: Water, onSuccess: (Water) -> Unit) {
        db.document(water.id).set(water)
            .addOnSuccessListener { onSuccess(water) }
    }

    override fun deleteWater(water: Water, onSuccess: () -> Unit) {
        db.document(water.id).delete()
            .addOnSuccessListener { onSuccess() }
    }

}
