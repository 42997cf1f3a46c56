/*
 * Pairs observable data with its own observable status and loading flag.
 */
package com.sydarix.app.data.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

data class DataResource<T>(
    val data: LiveData<T>,
    val status: LiveData<Status> = MutableLiveData(),
    val isLoading: LiveData<Boolean> = MutableLiveData(),
)
