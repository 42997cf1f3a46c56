/*
 * Contract for feeds storage that uses Kotlin lambdas instead of callback interfaces, with each
 * method taking only a success handler.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds

/**
 * Callback-style feeds storage.
 */
interface FeedsDataSource {
    fun getFeeds(id: String, onSuccess: (Feeds) -> Unit)

    fun listFeeds(batchId: String, onSuccess: (List<Feeds>) -> Unit)

    /**
     * Returns the older Feeding records rather than Feeds.
     */
    fun listOldFeeds(batchId: String, onSuccess: (List<Feeding>) -> Unit)

    fun createFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit)

    fun updateFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit)

    /**
     * onSuccess takes no arguments.
     */
    fun deleteFeeds(feeds: Feeds, onSuccess: () -> Unit)
}
