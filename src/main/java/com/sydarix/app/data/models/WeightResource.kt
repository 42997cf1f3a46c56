package com.sydarix.app.data.models

import androidx.lifecycle.LiveData

// ===================== LIVE DATA WRAPPER =====================

data class WeightResource(
    val data: LiveData<List<Weight>>,
    val error: LiveData<String>,
    val isLoading: LiveData<Boolean>,
)
