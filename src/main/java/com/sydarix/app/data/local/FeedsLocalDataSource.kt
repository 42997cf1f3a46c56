/*
 * Wraps a feeds DAO so that writes run on the disk-IO executor while reads pass straight through.
 * Each write that takes onFinish posts it to the main-thread executor only after the DAO call
 * returns, so a throwing DAO call never reaches onFinish.
 */
package com.sydarix.app.data.local

import androidx.lifecycle.LiveData
import com.sydarix.app.data.local.dao.FeedsDao
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.utils.executors.AppExecutors

class FeedsLocalDataSource(
    val dao: FeedsDao,
    val executors: AppExecutors
) {
    fun insert(feeds: Feeds, onFinish: () -> Unit) {
        // The DAO work runs on the disk executor, off the caller's thread; onFinish is then sent
        // to the main executor so UI code can run in it.
        executors.diskIO().execute {
            dao.insert(feeds)
            executors.mainThread().execute { onFinish() }
        }
    }

    fun insertAll(feeds: List<Feeds>, onFinish: () -> Unit) {
        executors.diskIO().execute {
            dao.insertAll(feeds)
            executors.mainThread().execute { onFinish() }
        }
    }

    /**
     * Has no callback, so callers cannot tell when these rows are stored.
     */
    fun insertAllOldFeeds(feeds: List<Feeding>) {
        executors.diskIO().execute {
            dao.insertAllOldFeeds(feeds)
        }
    }

    fun update(feeds: Feeds, onFinish: () -> Unit) {
        executors.diskIO().execute {
            dao.update(feeds)
            executors.mainThread().execute { onFinish() }
        }
    }

    /**
     * Reads skip the executors and return the DAO's LiveData unchanged for callers to observe.
     */
    fun listFeeds(batchId: String): LiveData<List<Feeds>> {
        return dao.listFeeds(batchId)
    }

    fun listOldFeeds(batchId: String): LiveData<List<Feeding>> {
        return dao.listOldFeeds(batchId)
    }

    fun getFeedsById(id: String): LiveData<Feeds> {
        return dao.getFeedsById(id)
    }

    fun deleteFeeds(feeds: Feeds, onFinish: () -> Unit) {
        executors.diskIO().execute {
            dao.deleteFeeds(feeds)
            executors.mainThread().execute { onFinish() }
        }
    }

    /**
     * Has no completion callback.
     */
    fun deleteAllFeeds(batchId: String) {
        executors.diskIO().execute { dao.deleteAllFeeds(batchId) }
    }
}
