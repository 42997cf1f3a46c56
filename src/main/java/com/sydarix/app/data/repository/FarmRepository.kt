/*
 * Serves farms to callers through three layers: an in-memory map keyed by farm id, a local
 * FarmDataSource and a remote FarmDataSource. getFarms tries the cache first, then the local
 * store, and goes to remote only if the local read fails. getFarm tries the cache and then the
 * local store. Create, update and delete report the local result to the caller and update the
 * cache, while the same change is also sent to remote without reporting its outcome. Currency and
 * employee changes go through remote only, and the farm it returns replaces the cached one. Remote
 * observation copies every list it receives into the local store and the cache.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.models.Employee
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.preferences.PreferenceUtils

class FarmRepository private constructor(
    private val remoteDataSource: FarmDataSource,
    private val localDataSource: FarmDataSource
) : FarmDataSource {


    /**
     * Created lazily on first addToCache and null before that. It can hold single farms added by
     * getFarm, setCurrency or the employee calls even while mCacheIsComplete is false.
     */
    private var mFarmCache: MutableMap<String, Farm>? = null

    /**
     * True once a full farm list has been loaded into the cache.
     */
    private var mCacheIsComplete = false


    /**
     * Only remote is called; on success the returned farm replaces the cache entry, but the local
     * store is not written here.
     */
    override fun setCurrency(farmId: String, currency: String, callback: FarmDataSource.FarmCallback) {
        return remoteDataSource.setCurrency(farmId, currency, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
               addToCache(farm)
                callback.onLoad(farm)
            }

            override fun onFail(message: String) {
                callback.onFail(message)
            }
        })
    }

    /**
     * A farm whose id is already present overwrites the old entry, and LinkedHashMap keeps that
     * key in its original position.
     */
    private fun addToCache(farm: Farm) {
        if (mFarmCache == null) {
            mFarmCache = LinkedHashMap()
        }
        mFarmCache!![farm.id] = farm
    }

    override fun getFarms(userId: String, callbacks: FarmDataSource.FarmListCallback) {
        // This runs before the cache check, so each getFarms call moves the remote observer to
        // this callback. It can then be called twice: once from the cache or local store, and
        // again when remote data arrives.
        observeFarms(callbacks, userId)
        // The cache answers only after a full list was loaded and only if it is non-empty.
        // ArrayList copies the values, so later cache changes do not alter the list handed out.
        if (mCacheIsComplete && mFarmCache != null && !mFarmCache!!.isEmpty()) {
            return callbacks.onLoad(ArrayList(mFarmCache!!.values))
        }
        localDataSource.getFarms(userId, object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                farms.forEach {
                    addToCache(it)
                }
                // This is set even when the local list is empty. The next call then still goes to
                // the local store, because the isEmpty check fails.
                mCacheIsComplete = true
                callbacks.onLoad(farms)
            }

            // Remote is asked only when the local read fails, not when it succeeds with no farms.
            override fun onFail(message: String) {
                getFromRemote(userId, callbacks)
            }
        })
    }

    private fun getFromRemote(userId: String, callbacks: FarmDataSource.FarmListCallback) {
        remoteDataSource.getFarms(userId, object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                // An empty remote list is reported as the failure "No farms found" and leaves
                // mCacheIsComplete unchanged.
                if (farms.isNotEmpty()) {
                    // Each farm is written locally and cached before the caller is told.
                    refreshLocalData(farms)
                    mCacheIsComplete = true
                    callbacks.onLoad(farms)
                } else {
                    callbacks.onFail("No farms found")
                }
            }

            override fun onFail(message: String) {
                callbacks.onFail(message)
            }
        })
    }

    /**
     * A cache hit answers synchronously without touching the local store. A miss never reaches
     * remote, so a local failure goes straight to the caller.
     */
    override fun getFarm(id: String, callback: FarmDataSource.FarmCallback) {
        if (mFarmCache != null) {
            val farm = mFarmCache!![id]
            if (farm != null) {
                callback.onLoad(farm)
                return
            }
        }
        localDataSource.getFarm(id, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callback.onLoad(farm)
            }

            override fun onFail(message: String) {

                callback.onFail(message)
            }
        })
    }

    /**
     * callBack follows only the local create. The remote create starts right after the local call
     * is issued, and its result is not passed on.
     */
    override fun createFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        localDataSource.createFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(loadedFarm: Farm) {
                addToCache(loadedFarm)
                callBack.onLoad(loadedFarm)
            }

            override fun onFail(message: String) {
                callBack.onFail(message)
            }
        })

        remoteDataSource.createFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {

            }

            override fun onFail(message: String) {

            }

        })
    }

    /**
     * Works like createFarm, with one extra step. When the updated farm is the one whose id
     * PreferenceUtils holds as current, the stored farm is replaced so the two stay in step.
     */
    override fun updateFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        localDataSource.updateFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(loadedFarm: Farm) {
                addToCache(loadedFarm)
                callBack.onLoad(loadedFarm)

                if (PreferenceUtils.getFarmId() == loadedFarm.id)
                    PreferenceUtils.setFarm(loadedFarm)
            }

            override fun onFail(message: String) {
                callBack.onFail(message)
            }
        })
        remoteDataSource.updateFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {

            }

            override fun onFail(message: String) {

            }

        })
    }

    override fun deleteFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        // The local store and the cache are changed here, and a remote delete is issued as well.
        localDataSource.deleteFarm(farm, object : FarmDataSource.FarmCallback {
            // The cache entry is removed only after the local store confirms the delete, and
            // mCacheIsComplete is left as it was.
            override fun onLoad(loadedFarm: Farm) {
                if (mFarmCache != null) {
                    mFarmCache!!.remove(loadedFarm.id)
                }
                callBack.onLoad(loadedFarm)
            }

            override fun onFail(message: String) {
                callBack.onFail(message)
            }
        })
        remoteDataSource.deleteFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {

            }

            override fun onFail(message: String) {

            }

        })

    }

    /**
     * The farm that remote returns replaces the cached entry by id; nothing is written to the
     * local store here.
     */
    override fun addEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {
        remoteDataSource.addEmployee(employee, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callback.onLoad(farm)
            }

            override fun onFail(message: String) {
                callback.onFail(message)
            }
        })

    }

    override fun removeEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {
        remoteDataSource.removeEmployee(employee, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callback.onLoad(farm)
            }

            override fun onFail(message: String) {
                callback.onFail(message)
            }
        })
    }

    override fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>) {

    }

    override fun refresh() {
    }

    override fun log(log: ActivityLog) {
        remoteDataSource.log(log)
    }

    /**
     * Each remote list reaches the caller first and is then copied into the local store and cache.
     * referenceIds are passed through unchanged; getFarms passes the user id.
     */
    override fun observeFarms(callback: FarmDataSource.FarmListCallback, vararg referenceIds: String) {
        remoteDataSource.observeFarms(object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                callback.onLoad(farms)
                refreshLocalData(farms)
            }

            override fun onFail(message: String) {
                callback.onFail(message)
            }
        }, *referenceIds)
    }

    /**
     * The map object is kept but emptied, and the completeness flag is cleared, so the next
     * getFarms reads from the local store again.
     */
    fun clearCache() {
        if (mFarmCache != null) {
            mFarmCache!!.clear()
        }
        mCacheIsComplete = false
    }

    /**
     * createFarm is used for every farm, whether or not it already exists locally, and its result
     * is ignored. addToCache runs right after the call and does not wait for it.
     */
    private fun refreshLocalData(farms: List<Farm>) {
        farms.forEach {
            localDataSource.createFarm(it, object : FarmDataSource.FarmCallback {
                override fun onLoad(loadedFarm: Farm) {

                }

                override fun onFail(message: String) {
                }

            })
            addToCache(it)
        }
    }


    companion object {
        /**
         * Holds the first instance created; later getInstance calls return it and ignore their
         * arguments.
         */
        private var instance: FarmRepository? = null

        fun getInstance(
            remoteDataSource: FarmDataSource,
            localDataSource: FarmDataSource
        ) = instance
            ?: FarmRepository(
                remoteDataSource,
                localDataSource
            ).also { instance = it }

    }
}
