/*
 * Wraps WeightDao so that each write taking onFinish runs on the diskIO() executor and then posts
 * onFinish to the mainThread() executor, while reads call the DAO directly on the caller's thread.
 */
package com.sydarix.app.data.local

import com.sydarix.app.data.local.dao.WeightDao
import com.sydarix.app.data.models.Weight
import com.sydarix.app.utils.executors.AppExecutors

class WeightLocalDataSource (val dao:WeightDao,
                             val  executors: AppExecutors){
    fun insert(weight : Weight,onFinish:()->Unit){
        executors.diskIO().execute {
            dao.insert(weight)
            // Posted only after dao.insert returns, so if the DAO throws, onFinish never runs; the
            // same holds for the other writes here.
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun insertAll(weights:List<Weight>,onFinish: () -> Unit){
        executors.diskIO().execute {
            dao.insertAll(weights)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }

    fun update(weight: Weight,onFinish: () -> Unit){
        executors.diskIO().execute {
            dao.update(weight)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun listWeight(batchId: String)=dao.listWeight(batchId)

    fun getWeightById(id: String)=dao.getWeightById(id)

    fun deleteWeight(weight: Weight,onFinish: () -> Unit){
        executors.diskIO().execute {
            dao.deleteWeight(weight)
            executors.mainThread().execute { onFinish() }
        }
    }

    /**
     * Fire-and-forget: there is no callback, so callers cannot tell when the rows are gone.
     */
    fun deleteAllWeight(batchId: String){
        executors.diskIO().execute {
            dao.deleteAllWeight(batchId)
        }
    }

}
