/*
 * Keeps Weight records in the Firestore "weight" collection, one document per record, keyed by the
 * record's id. Create and update both call set, which overwrites whatever is stored at that id.
 * Like delete, they invoke the callback only on success. Listing attaches a listener instead of
 * reading once.
 */
package com.sydarix.app.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.sydarix.app.data.WeightDataSource
import com.sydarix.app.data.models.Weight

class WeightFireStore : WeightDataSource {

    private val db = FirebaseFirestore.getInstance().collection("weight")

    override fun createWeight(weight: Weight, onSuccess: (Weight) -> Unit) {
        db.document(weight.id)
            .set(weight)
            .addOnSuccessListener { onSuccess(weight) }
    }

    override fun listWeights(batchId: String, onSuccess: (List<Weight>) -> Unit) {
        // The returned registration is not kept, so the listener stays attached. onSuccess fires
        // again with the whole matching list after each server-confirmed change, and a batch with
        // no documents yields an empty list.
        db.whereEqualTo("batchId", batchId)
            .addSnapshotListener(MetadataChanges.INCLUDE) { querySnapshot, error ->
                // Only report snapshots already confirmed by the server
                if (querySnapshot != null && !querySnapshot.metadata.hasPendingWrites()) {
                    val weightList = mutableListOf<Weight>()
                    for (document in querySnapshot) {
                        val weight = document.toObject(Weight::class.java)
                        weightList.add(weight)
                    }
                    onSuccess(weightList)
                }
            }
    }

    override fun getWeight(id: String, onSuccess: (Weight) -> Unit) {}

    override fun updateWeight(weight: Weight, onSuccess: (Weight) -> Unit) {
        db.document(weight.id).set(weight)
            .addOnSuccessListener { onSuccess(weight) }
    }

    override fun deleteWeight(weight: Weight, onSuccess: () -> Unit) {
        db.document(weight.id).delete()
            .addOnSuccessListener { onSuccess() }
    }

}
