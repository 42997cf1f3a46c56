package com.sydarix.app.data.models

/**
 * A farm worker, kept under the farm's document in Firestore.
 */
data class Employee(
    var id: String = "",
    var farmId: String = ""
)
