package com.sydarix.app.data

import com.sydarix.app.data.models.Water

/**
 * Results come only through onSuccess lambdas, and no signature offers a failure callback.
 */
interface WaterDataSource {

    //get water instances
    fun listWaters(batchId: String, onSuccess: (List<Water>) -> Unit)

    //create Water instance
    fun createWater(water: Water, onSuccess: (Water) -> Unit)

    //get water instance
    fun getWater(id: String, onSuccess: (Water) -> Unit)

    //update water instance
    fun updateWater(water: Water, onSuccess: (Water) -> Unit)

    //delete water instance
    fun deleteWater(water: Water, onSuccess: () -> Unit)

}
