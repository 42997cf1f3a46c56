/*
 * Runs Water reads and writes against a WaterDao. Queries return the DAO's LiveData directly,
 * while each write runs on the disk IO executor. insert, insertAll, update and deleteWater then
 * post onFinish to the main thread, so it runs only after the DAO call returns; if that call
 * throws, onFinish is never posted.
 */
package com.sydarix.app.data.local

import androidx.lifecycle.LiveData
import com.sydarix.app.data.local.dao.WaterDao
import com.sydarix.app.data.models.Water
import com.sydarix.app.utils.executors.AppExecutors

class WaterLocalDataSource(val dao: WaterDao, val executors: AppExecutors) {

    fun insert(water: Water, onFinish: () -> Unit) {
        executors.diskIO().execute {
            dao.insert(water)
            executors.mainThread().execute { onFinish() }
        }
    }

    fun insertAll(waters: List<Water>, onFinish: () -> Unit) {
        executors.diskIO().execute {
            dao.insertAll(waters)
            executors.mainThread().execute { onFinish() }
        }
    }

    fun update(water: Water, onFinish: () -> Unit) {
        executors.diskIO().execute {
            dao.update(water)
            executors.mainThread().execute { onFinish() }
        }
    }

    fun listWater(batchId: String): LiveData<List<Water>> = dao.listWater(batchId)

    fun getWaterById(id: String): LiveData<Water> = dao.getWaterById(id)

    fun deleteWater(water: Water, onFinish: () -> Unit) {
        executors.diskIO().execute {
            dao.deleteWater(water)
            executors.mainThread().execute { onFinish() }
        }
    }

    /**
     * Unlike the other writes, this takes no callback, so the caller cannot tell when it finishes.
     */
    fun deleteAllWater(batchId: String) = executors.diskIO().execute {
        dao.deleteAllWater(batchId)
    }


}
