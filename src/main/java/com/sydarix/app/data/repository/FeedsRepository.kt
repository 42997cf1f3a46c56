/*
 * Stores feed records per batch in a local store and mirrors each write to a remote source, while
 * reads come only from the local store. Writes set one shared isLoading flag to true and let the
 * local and remote callbacks clear it, so it can turn false as soon as the first of them reports
 * back. Listing a batch pulls remote rows into the local store once per batchId, and old feed
 * records are pulled on every call.
 */
package com.sydarix.app.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sydarix.app.data.FeedsDataSource
import com.sydarix.app.data.local.FeedsLocalDataSource
import com.sydarix.app.data.models.DataResource
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.utils.Logger
import com.sydarix.app.utils.DateUtils

class FeedsRepository(
    private val localDataSource: FeedsLocalDataSource,
    private val remoteDataSource: FeedsDataSource
) {
    /**
     * Batch ids this instance has already fetched from remote; the set is held only in memory, so
     * a new instance fetches each batch again.
     */
    private val fetchedBatchIds = mutableSetOf<String>()

    private val isLoading = MutableLiveData<Boolean>()
    private val error: LiveData<Status> = MutableLiveData<Status>()

    companion object {
        // creating FeedsRepository Singleton instance
        @Volatile
        private var instance: FeedsRepository? = null
        // The first call builds the instance from its arguments; later calls return that instance
        // and ignore the sources they pass.
        fun getInstance(
            localDataSource: FeedsLocalDataSource,
            remoteDataSource: FeedsDataSource
        ): FeedsRepository {
            if (instance == null)
                instance = FeedsRepository(localDataSource, remoteDataSource)
            return instance!!
        }
    }

    fun createFeeds(feeds: Feeds) {
        Logger.log(feeds.batchId, "added", " " + feeds.quantity + " gm of feeds")
        isLoading.postValue(true)
        localDataSource.insert(feeds) {
            isLoading.postValue(false)
        }
        remoteDataSource.createFeeds(feeds) {
            isLoading.postValue(false)
        }
    }

    fun listFeeds(batchId: String): DataResource<List<Feeds>> {
        // The remote fetch runs only on the first call per batchId; later calls for the same batch
        // read only local rows.
        if (fetchedBatchIds.add(batchId)) {
            listFromRemote(batchId)
        }
        val data = localDataSource.listFeeds(batchId)
        return DataResource(data, error, isLoading)
    }

    fun listOldFeeds(batchId: String): DataResource<List<Feeding>> {
        // This runs on every call, unlike listFeeds, and leaves isLoading alone; fetched rows are
        // inserted without clearing earlier local rows.
        listOldFeedsFromRemote(batchId)
        val data = localDataSource.listOldFeeds(batchId)
        return DataResource(data, error, isLoading)
    }

    private fun listOldFeedsFromRemote(batchId: String) {
        remoteDataSource.listOldFeeds(batchId) {
            localDataSource.insertAllOldFeeds(it)
        }
    }

    fun getFeedsById(id: String): LiveData<Feeds> {
        return localDataSource.getFeedsById(id)
    }

    fun updateFeeds(feeds: Feeds) {
        Logger.log(
            feeds.batchId,
            "updated",
            "feeds for " + DateUtils.parseDateToddMMyyyy(feeds.date)
        )
        isLoading.postValue(true)
        // Here only the local callback clears isLoading.
        localDataSource.update(feeds) {
            isLoading.postValue(false)
        }
        remoteDataSource.updateFeeds(feeds) {

        }
    }

    fun deleteFeeds(feeds: Feeds) {
        Logger.log(
            feeds.batchId,
            "deleted",
            "feeds for " + DateUtils.parseDateToddMMyyyy(feeds.date)
        )
        isLoading.postValue(true)
        localDataSource.deleteFeeds(feeds) {
            isLoading.postValue(false)
        }
        remoteDataSource.deleteFeeds(feeds) {
            isLoading.postValue(false)
        }
    }

    private fun listFromRemote(batchId: String) {
        isLoading.postValue(true)
        remoteDataSource.listFeeds(batchId) {
            // Clearing the batch first makes the local rows match the remote list, so rows removed
            // remotely also go away locally; isLoading stays true until the insert callback runs.
            localDataSource.deleteAllFeeds(batchId)
            localDataSource.insertAll(it) {
                isLoading.postValue(false)
            }
        }
    }
}
