/*
 * Room DAO that inserts one store or a list, replacing any row with the same primary key.
 */
package com.sydarix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.sydarix.app.data.models.Store

@Dao
interface StoreDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(store: Store)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(stores: List<Store>)

}
