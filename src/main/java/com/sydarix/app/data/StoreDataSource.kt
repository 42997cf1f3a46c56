/*
 * Contract for creating a store, where both result handlers are optional and default to null.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.Store

interface StoreDataSource {
    fun create(store: Store?, onFinish: (() -> Unit)? = null,onError: ((String) -> Unit)? = null)
}
