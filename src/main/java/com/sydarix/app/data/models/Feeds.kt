package com.sydarix.app.data.models

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey
import com.sydarix.app.utils.DateUtils
import java.util.UUID

/**
 * Each new instance gets a fresh UUID id, and copy() keeps the same id.
 */
data class Feeds(
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    val id: String = UUID.randomUUID().toString(),
    val batchId: String = "",
    val date: String = DateUtils.today(),
    val quantity: Float = 0f,
    val feedType: String = "",
    val batchCount: Int = 0,
    val storeId: String? = null,
    val createdAt: String = DateUtils.today(),
    val lastModified: String = DateUtils.today()
){
    /**
     * Feed per bird: 50 over 200 birds gives 0.25. A batchCount of 0 gives NaN or Infinity.
     */
    val average: Float
        get() = quantity / batchCount
}
