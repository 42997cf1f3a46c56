package com.sydarix.app.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sydarix.app.data.WeightDataSource
import com.sydarix.app.data.local.WeightLocalDataSource
import com.sydarix.app.data.models.Weight
import com.sydarix.app.data.models.WeightResource
import com.sydarix.app.data.utils.Logger
import com.sydarix.app.utils.DateUtils

/**
 * Keeps weights in both the local and the remote source; lists are always read from the local
 * source.
 */
class WeightRepository(
    private val localDataSource: WeightLocalDataSource,
    private val remoteDataSource: WeightDataSource
) {

    /**
     * Batch ids that listWeights has pulled from remote, so each batch is pulled once.
     */
    private val fetchedBatchIds = mutableSetOf<String>()

    /**
     * Set with postValue so the data source callbacks can update it off the main thread.
     */
    private val isLoading = MutableLiveData<Boolean>()

    private val error = MutableLiveData<String>()

    fun createWeight(weight: Weight) {
        Logger.log(
            weight.batchId,
            Logger.ACTION_ADDED,
            " ${weight.weight} gm to weight"
        )
        // Set loading to true
        isLoading.postValue(true)

        // The local and remote writes start together without waiting for each other; each
        // completion posts false.
        localDataSource.insert(weight) {
            // Hide loading when the weight has been saved to local database
            isLoading.postValue(false)
        }

        remoteDataSource.createWeight(weight) {
            // Hide loading when the weight has been saved to remote database
            isLoading.postValue(false)
        }
    }

    fun listWeights(batchId: String): WeightResource {
        // If not online, run listFromRemote() to fetch from remote database
        // The id is added as soon as the remote request starts, not when it finishes, so a second
        // call before it returns does not fetch again.
        if (fetchedBatchIds.add(batchId)) {
            listFromRemote(batchId)
        }

        // Subscribe local database
        val data = localDataSource.listWeight(batchId)

        // Return weights with their error and loading state
        return WeightResource(data, error, isLoading)
    }

    fun getWeightById(id: String): LiveData<Weight> {
        return localDataSource.getWeightById(id)
    }

    fun updateWeight(weight: Weight) {
        Logger.log(
            weight.batchId,
            Logger.ACTION_UPDATED,
            " weight for ${DateUtils.parseDateToddMMyyyy(weight.date)}"
        )

        // Set loading to true
        isLoading.postValue(true)

        localDataSource.update(weight) {
            // Hide loading when the weight has been updated in the local database
            isLoading.postValue(false)
        }

        remoteDataSource.updateWeight(weight) {

        }
    }

    fun deleteWeight(weight: Weight) {
        Logger.log(
            weight.batchId,
            Logger.ACTION_DELETED,
            " weight for ${DateUtils.parseDateToddMMyyyy(weight.date)}"
        )
        // Set loading to true
        isLoading.postValue(true)

        localDataSource.deleteWeight(weight) {
            // Hide loading when the weight has been deleted from local database
            isLoading.postValue(false)
        }
        remoteDataSource.deleteWeight(weight) {
            // Hide loading when the weight has been deleted from remote database
            isLoading.postValue(false)
        }
    }

    /**
     * The local rows for the batch are deleted before the remote list is inserted, so the local
     * copy mirrors remote instead of merging with it.
     */
    private fun listFromRemote(batchId: String) {
        isLoading.postValue(true)
        remoteDataSource.listWeights(batchId) {
            localDataSource.deleteAllWeight(batchId)
            localDataSource.insertAll(weights = it) {
                // Loading ends only once the remote rows are stored locally.
                isLoading.postValue(false)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: WeightRepository? = null

        /**
         * The first call builds the instance; later calls return it and ignore their arguments.
         */
        fun getInstance(
            localDataSource: WeightLocalDataSource,
            remoteDataSource: WeightDataSource
        ): WeightRepository {
            if (instance == null) {
                instance = WeightRepository(localDataSource, remoteDataSource)
            }
            return instance!!
        }

    }
}
