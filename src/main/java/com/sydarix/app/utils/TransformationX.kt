/*
 * Merges several LiveData sources into one value. Each emission is stored at its source's index in
 * a shared list, and the whole list is then passed to the suspend combine function, whose result
 * is posted. Slots for sources that have not emitted yet stay null.
 */
package com.sydarix.app.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TransformationX<R>(liveData: Array<out LiveData<*>>,
                         private val combine: suspend (List<Any?>) -> R) : MediatorLiveData<R>() {

    private val data = MutableList<Any?>(liveData.size) { null }

    init {
        for (i in liveData.indices) {
            addSource(liveData[i], Observer {
                data[i] = it
                combineData(data)
            })
        }
    }

    private fun combineData(data: List<Any?>) {
        // Unconfined starts combine on the observer's thread. postValue then delivers the result
        // to observers on the main thread.
        GlobalScope.launch(Dispatchers.Unconfined) {
            postValue(combine(data))
        }
    }
}
