/*
 * Defines the Room entity for the stores table, with each row keyed by its string id and linked to
 * a farm by farmId.
 */
package com.sydarix.app.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

const val TABLE_STORES = "stores"

@Entity(tableName = TABLE_STORES)
data class Store(@PrimaryKey val id : String,
                 val farmId:String,
                 val name:String,
                 val type:String,
                 val createdAt:String,
                 val lastModified:Long)
