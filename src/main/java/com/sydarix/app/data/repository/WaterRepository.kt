/*
 * Keeps water consumption records for batches in a local store and a remote store, and reads only
 * from the local store. Each write logs the change and goes to both stores. The first listWaters
 * call for a batch also starts a remote fetch that replaces that batch's local rows, so the
 * returned local data then shows the remote records. Every list result shares the same loading and
 * error LiveData.
 */
package com.sydarix.app.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sydarix.app.data.WaterDataSource
import com.sydarix.app.data.local.WaterLocalDataSource
import com.sydarix.app.data.models.DataResource
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.models.Water
import com.sydarix.app.data.utils.Logger
import com.sydarix.app.utils.DateUtils

class WaterRepository(private val localDataSource: WaterLocalDataSource,
                      private val remoteDataSource: WaterDataSource
) {

    /**
     * Batch ids that listWaters has fetched from remote, so each batch is fetched once.
     */
    private val fetchedBatchIds = mutableSetOf<String>()

    private val isLoading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<Status>()

    fun createWater(water: Water) {
        Logger.log(water.batchId, "added", water.quantity.toString()+" ltr to water consumption")
        // Both store callbacks post false, so the flag turns false when the first of the two
        // stores finishes.
        isLoading.postValue(true)
        localDataSource.insert(water){
            isLoading.postValue(false)
        }
        remoteDataSource.createWater(water){
            isLoading.postValue(false)
        }
    }

    fun listWaters(batchId: String): DataResource<List<Water>> {
        // add returns true only if the id was not yet in the set, so the remote fetch runs once
        // per batch; later calls read only local data.
        if(fetchedBatchIds.add(batchId)){
            listFromRemote(batchId)
        }
        val data = localDataSource.listWater(batchId)
        // error and isLoading are the same objects for every batch, so they show the latest
        // operation on any batch.
        return DataResource(data, error, isLoading)
    }

    fun getWaterById(id: String): LiveData<Water> {
        return localDataSource.getWaterById(id)
    }

    fun updateWater(water: Water) {
        Logger.log(water.batchId, "updated", "water for "+ DateUtils.parseDateToddMMyyyy(water.date))
        isLoading.postValue(true)
        localDataSource.update(water){
            isLoading.postValue(false)
        }
        remoteDataSource.updateWater(water){
            isLoading.postValue(false)
        }
    }

    fun deleteWater(water: Water) {
        Logger.log(water.batchId, "deleted", water.quantity.toString()+ " ltr of water for " + DateUtils.parseDateToddMMyyyy(water.date))
        isLoading.postValue(true)
        localDataSource.deleteWater(water){
            isLoading.postValue(false)
        }
        remoteDataSource.deleteWater(water){
            isLoading.postValue(false)
        }
    }

    private fun listFromRemote(batchId: String){
        isLoading.postValue(true)
        remoteDataSource.listWaters(batchId){
            // Clearing the batch first keeps rows that were removed remotely from staying in the
            // local store.
            localDataSource.deleteAllWater(batchId)
            localDataSource.insertAll(it){
                isLoading.postValue(false)
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: WaterRepository? = null

        /**
         * The data sources from the first call are kept; the arguments of later calls are ignored.
         */
        fun getInstance(localDataSource: WaterLocalDataSource, remoteDataSource: WaterDataSource): WaterRepository {
            if (INSTANCE == null) {
                INSTANCE = WaterRepository(localDataSource, remoteDataSource)
            }
            return INSTANCE!!
        }
    }
}
