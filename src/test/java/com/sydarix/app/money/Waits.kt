package com.sydarix.app.money

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.utils.RepositoryUtils
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Runs the paused main looper until [done] holds; Room and the repositories work on other
 * threads, so this also gives them time.
 */
internal fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Runs database work off the main thread, as Room requires, and waits for it. */
internal fun <T> onDisk(work: () -> T): T = Executors.newSingleThreadExecutor().submit(work).get()

/** Every text shown under this view. */
internal fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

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
