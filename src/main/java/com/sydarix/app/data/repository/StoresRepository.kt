/*
 * Declares create, update, delete, list and lookup operations for Store objects. The create and
 * update callbacks default to null, and getStore returns a new, empty MutableLiveData on each
 * call.
 */
package com.sydarix.app.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sydarix.app.data.models.DataResource
import com.sydarix.app.data.models.Store

class StoresRepository {
    fun createStore(
            store: Store,
            onFinish: ((store: Store) -> Unit)? = null,
            onError: ((message: String) -> Unit)? = null,
    ) {

    }

    fun updateStore(
            store: Store,
            onFinish: ((store: Store) -> Unit)? = null,
            onError: ((message: String) -> Unit)? = null,
    ) {
    }

    fun deleteStore(store: Store) {

    }

    fun listStores(farmId: String): DataResource<List<Store>> {
        TODO("List store implementation not available")
    }

    fun getStore(id: String): LiveData<Store> {

        return MutableLiveData()
    }
}
