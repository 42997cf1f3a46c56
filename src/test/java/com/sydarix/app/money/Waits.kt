package com.sydarix.app.money

import android.content.Context
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.waitFor

/** Saves a batch as the batch form does, locally and remotely, and waits for it. */
internal fun saveBatch(context: Context, batch: Batch) {
    var saved = false
    RepositoryUtils.getBatchRepo(context).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
        override fun onBatchCreated(batchId: String) {
            saved = true
        }
    })
    waitFor("the batch to be saved") { saved }
}
