package com.sydarix.app.data

import com.sydarix.app.data.models.Weight

/**
 * Like WaterDataSource, every operation reports only success, and no signature offers an error
 * path.
 */
interface WeightDataSource {

    //get weight instances
    fun listWeights(batchId: String, onSuccess: (List<Weight>) -> Unit)

    //create weight instance
    fun createWeight(weight: Weight, onSuccess: (Weight) -> Unit)

    //get weight instance
    fun getWeight(id: String, onSuccess: (Weight) -> Unit)

    //update weight instance
    fun updateWeight(weight: Weight, onSuccess: (Weight) -> Unit)

    //delete weight instance
    fun deleteWeight(weight: Weight, onSuccess: () -> Unit)
}
