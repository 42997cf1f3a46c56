package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.VaccinationScheduleDataSource
import com.sydarix.app.data.models.VaccinationSchedule

/**
 * Combines a remote and a local source behind one VaccinationScheduleDataSource, with an in-memory
 * cache in front of both. Writes go to local first, then remote.
 */
class VaccinationScheduleRepository private constructor(private val mRemoteDataSource: VaccinationScheduleDataSource,
                                                        private val mLocalDataSource: VaccinationScheduleDataSource) : VaccinationScheduleDataSource {

    /**
     * Keyed by schedule id only, not by batch. Null means nothing is loaded yet. An empty map is a
     * valid cache and is served as an empty list.
     */
    private var mCachedSchedules: MutableMap<String, VaccinationSchedule>? = null

    /**
     * Farm whose schedules are currently held in mCachedSchedules.
     */
    private var mCachedFarmId: String? = null

    /**
     * Marks the cache as invalid, to force an update the next time data is requested.
     */
    private var isCacheDirty: Boolean = false

    private var mListener: VaccinationScheduleDataSource.DataUpdatedListener? = null

    /**
     * Returns the cached schedules if the cache is valid. Otherwise, if the cache is dirty the
     * schedules are fetched from the remote data source, else the local data source is queried
     * and the remote data source is used when no local data is available.
     *
     * @param callback callback
     */
    override fun getAllSchedules(farmId: String, callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>) {
        // Moved to this callback on every call, even when the cache answers, so remote pushes reach
        // it too.
        observeSchedule(callback, farmId)
        if (mCachedFarmId != farmId) {
            mCachedSchedules = null
            mCachedFarmId = farmId
        }
        if (mCachedSchedules != null && !isCacheDirty) {
            // Copies the values into a new list. LinkedHashMap keeps the order in which schedules
            // were loaded.
            callback.onDataLoaded(ArrayList(mCachedSchedules!!.values))
            return
        }

        // A dirty cache skips local storage and goes straight to remote.
        if (isCacheDirty) {
            getSchedulesFromRemoteSource(farmId, callback)
        } else {
            //Query the local storage if available
            mLocalDataSource.getAllSchedules(farmId, object : BaseDataSource.DataLoadCallback<VaccinationSchedule> {
                override fun onDataLoaded(data: List<VaccinationSchedule>) {
                    callback.onDataLoaded(data)
                    refreshScheduleCache(data)
                }

                // Local storage with no rows falls back to remote. A local error is passed on
                // without trying remote.
                override fun onEmptyData() {
                    getSchedulesFromRemoteSource(farmId, callback)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }

            })
        }
    }

    /**
     * Get a schedule with a given id.
     *
     * If the schedule is not in the cache, query the local data source.
     * If the data is not available locally the call will fallback to
     * query the remote data source.
     *
     * @param callback the callback to return the data
     */
    override fun getSchedule(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<VaccinationSchedule>) {
        //Respond immediately with cache if available
        if (mCachedSchedules != null && mCachedSchedules!![id] != null) {
            // The cache is matched by id alone; batchId is not checked here.
            val schedule = mCachedSchedules!![id]
            callback.onDataItemLoaded(schedule!!)
            return
        }

        mLocalDataSource.getSchedule(id, batchId, object : BaseDataSource.DataItemCallback<VaccinationSchedule> {
            override fun onDataItemLoaded(data: VaccinationSchedule) {
                callback.onDataItemLoaded(data)
            }

            // Remote is asked only when local reports the item missing. Items found by either
            // source are not added to the cache.
            override fun onDataItemNotAvailable() {

                mRemoteDataSource.getSchedule(id, batchId, object : BaseDataSource.DataItemCallback<VaccinationSchedule> {
                    override fun onDataItemLoaded(data: VaccinationSchedule) {
                        callback.onDataItemLoaded(data)
                    }

                    override fun onDataItemNotAvailable() {
                        callback.onDataItemNotAvailable()
                    }

                    override fun onError(message: String) {
                        callback.onError(message)
                    }

                })
            }

            override fun onError(message: String) {
                callback.onError(message)
            }

        })
    }

    override fun saveSchedule(data: VaccinationSchedule) {
        mLocalDataSource.saveSchedule(data)
        mRemoteDataSource.saveSchedule(data)
        //Do a in memory cache update to keep the app UI up to date
        if(mCachedSchedules != null){
            // A cache that was never loaded stays null, so the next read still goes to local
            // storage.
            mCachedSchedules!!.put(data.id, data)
        }
        notifyDataChanged()
    }

    override fun updateSchedule(data: VaccinationSchedule) {
        mLocalDataSource.updateSchedule(data)
        mRemoteDataSource.updateSchedule(data)
        //Do a in memory cache update to keep the app UI up to date
        if(mCachedSchedules != null){
            mCachedSchedules!!.put(data.id, data)
        }
        notifyDataChanged()
    }

    /**
     * Marks the cache as invalidated, to force an update the next time data is requested.
     */
    override fun refreshData() {
        isCacheDirty = true
    }

    override fun deleteAllSchedules(farmId: String) {
        mLocalDataSource.deleteAllSchedules(farmId)
        mRemoteDataSource.deleteAllSchedules(farmId)
        // Clears rather than nulls the cache. Unless it is marked dirty, the next getAllSchedules
        // returns an empty list instead of calling onEmptyData. No listener is notified.
        if(mCachedSchedules != null){
            mCachedSchedules!!.clear()
        }
    }

    override fun deleteSchedule(id: String, batchId: String) {
        mLocalDataSource.deleteSchedule(id, batchId)
        mRemoteDataSource.deleteSchedule(id, batchId)
        if (mCachedSchedules != null){
            mCachedSchedules!!.remove(id)
        }
    }

    override fun clearCache() {
        // Next getAllSchedules reads local storage unless the cache is also dirty.
        mCachedSchedules = null
    }

    override fun notifyDataChanged() {
        mListener?.onDataUpdated()
    }

    fun setDataUpdateCallback(listener: VaccinationScheduleDataSource.DataUpdatedListener){
        mListener = listener
    }

    private fun getSchedulesFromRemoteSource(farmId: String, callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>) {
        mRemoteDataSource.getAllSchedules(farmId, object : BaseDataSource.DataLoadCallback<VaccinationSchedule> {
            override fun onDataLoaded(data: List<VaccinationSchedule>) {
                // Local storage and cache are rebuilt before the caller sees the data. The dirty
                // flag is cleared only on success, so empty or failed fetches retry remote next
                // time.
                refreshScheduleLocalDataSource(farmId, data)
                callback.onDataLoaded(data)
                isCacheDirty = false
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * Local Storage Data sync
     * Deletes all stored schedules for the given id, saves the new ones and refreshes the cache
     * when it holds that batch.
     *
     * @param farmId Id whose schedules are to be refreshed
     * @param schedules list of schedules to be saved in local data storage
     */
    private fun refreshScheduleLocalDataSource(farmId: String, schedules: List<VaccinationSchedule>) {
        // Nulling first makes refreshScheduleCache start from a fresh map, so schedules absent
        // from the new list are dropped.
        val isCurrentFarm = farmId == mCachedFarmId
        if (isCurrentFarm) mCachedSchedules = null
        mLocalDataSource.deleteAllSchedules(farmId)
        val iterator = schedules.iterator()
        while (iterator.hasNext()){
            mLocalDataSource.saveSchedule(iterator.next())
        }
        if (isCurrentFarm) refreshScheduleCache(schedules)
    }

    /**
     * This method is meant to refresh in memory data.
     *
     * @param schedules List of schedules to put in memory.
     */
    private fun refreshScheduleCache(schedules: List<VaccinationSchedule>) {
        // Merges into the existing map. With duplicate ids, the last one in the list wins.
        if(mCachedSchedules == null) mCachedSchedules = LinkedHashMap()
        val iterator = schedules.iterator()
        while (iterator.hasNext()){
            val schedule = iterator.next()
            mCachedSchedules!![schedule.id] = schedule
        }

    }

    /**
     * Neither cache nor listener is touched here.
     */
    override fun useSchedule(batchId: String, schedule: VaccinationSchedule) {
        mLocalDataSource.useSchedule(batchId, schedule)
        mRemoteDataSource.useSchedule(batchId, schedule)
    }

    override fun removeSchedule(batchId: String, scheduleId: String) {
        mLocalDataSource.removeSchedule(batchId, scheduleId)
        mRemoteDataSource.removeSchedule(batchId, scheduleId)
    }

    /**
     * Listen to remote changes in schedules and sync them to local storage
     */
    override fun observeSchedule(callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>, farmId: String) {
        // Only non-empty remote data is used: it is forwarded, then replaces local storage and
        // cache. Empty and error results are ignored.
        mRemoteDataSource.observeSchedule( object : BaseDataSource.DataLoadCallback<VaccinationSchedule>{
            override fun onDataLoaded(data: List<VaccinationSchedule>) {
                callback.onDataLoaded(data)
                refreshScheduleLocalDataSource(farmId, data)
            }

            override fun onEmptyData() {
            }
            override fun onError(message: String) {
            }

        }, farmId)
    }

    companion object {
        private var INSTANCE: VaccinationScheduleRepository? = null

        /**
         * Returns the single instance of this class, creating it if necessary.
         *
         * @param batchesRemoteDataSource
         * the backend data source
         * @param batchesLocalDataSource
         * the device storage data source
         * @return the [VaccinationScheduleRepository] instance
         */
        fun getInstance(batchesRemoteDataSource: VaccinationScheduleDataSource,
                        batchesLocalDataSource: VaccinationScheduleDataSource): VaccinationScheduleRepository {
            // Arguments on later calls are ignored once the instance exists.
            if(INSTANCE == null){
                INSTANCE = VaccinationScheduleRepository(batchesRemoteDataSource, batchesLocalDataSource)
            }
            return INSTANCE!!
        }

    }

}
