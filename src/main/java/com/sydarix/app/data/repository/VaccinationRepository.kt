/*
 * Serves vaccinations and per-batch completion checks by layering an in-memory cache over a local
 * and a remote VaccinationDataSource. List reads try the cache, then the local source, then the
 * remote one. Anything fetched from the remote is written back into the local source and the cache
 * before the caller hears of it. Writes go to both sources and then patch the cache. Remote
 * observers registered by listVaccinations and getCheckList keep pushing later results to the same
 * callback, so a caller can receive data more than once.
 */
package com.sydarix.app.data.repository

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.VaccinationDataSource
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.utils.Logger
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID

/**
 * The constructor is private; callers obtain the shared instance through getInstance, which fixes
 * both sources on first use.
 */
class VaccinationRepository private constructor(
    private val mVaccinationRemoteDataSource: VaccinationDataSource,
    private val mVaccinationLocalDataSource: VaccinationDataSource
): VaccinationDataSource {

    /**
     * Vaccinations keyed by scheduleId, then by vaccination id; null until the first addToCache,
     * and set back to null by clearCache.
     */
    private var mCachedVaccinations: MutableMap<String, MutableMap<String, Vaccination>>? = null
    /**
     * Checks keyed by batch id; written by getCheckList, addToComplete and remote refreshes, and
     * set to null whenever a refresh brings an empty list.
     */
    private var mCheckListCache:MutableMap<String, MutableList<VaccinationCheck>>? = null
    /**
     * When true, listVaccinations and getVaccination skip the cache; only refreshCache sets it
     * back to false.
     */
    private var mCacheIsDirty = false

    override fun listVaccinations(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>) {
        // The observer is registered before anything else, so the callback can be called again by
        // remote pushes after the cached or local answer below.
        observeVaccination(callback, scheduleId)

        // A hit needs the schedule present and the flag clean; an empty map for a schedule still
        // counts as a hit and yields an empty list rather than onEmptyData.
        if (mCachedVaccinations != null && mCachedVaccinations?.get(scheduleId) != null && !mCacheIsDirty) {
            val mCachedVaccination = mCachedVaccinations!![scheduleId]!!
            // Copies the values so the caller's list does not change with the cache map; order
            // follows LinkedHashMap insertion order.
            val returnList: List<Vaccination> = ArrayList(mCachedVaccination.values)
            callback.onDataLoaded(returnList)
            return
        }

        mVaccinationLocalDataSource.listVaccinations(scheduleId, object:
            BaseDataSource.DataLoadCallback<Vaccination> {

            override fun onDataLoaded(data: List<Vaccination>) {
                // Local data is merged into the cache, clearing the dirty flag, before the caller
                // sees it.
                refreshCache(data)
                callback.onDataLoaded(data)
            }

            override fun onEmptyData() {
                // Only an empty local result goes to the remote source; a local error is passed on
                // without trying the remote.
                getVaccinationsFromRemoteSource(scheduleId, callback)
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    override fun getVaccination(mScheduleId: String, vaccinationId: String, callback: BaseDataSource.DataItemCallback<Vaccination>) {
        // A missing id also falls through to the local source, and there is no remote fallback: a
        // local miss ends in onDataItemNotAvailable.
        if (mCachedVaccinations != null && mCachedVaccinations?.get(mScheduleId) != null && !mCacheIsDirty) {
            val vaccination = mCachedVaccinations!![mScheduleId]!![vaccinationId]
            if (vaccination != null) {
                callback.onDataItemLoaded(vaccination)
                return
            }
        }

        mVaccinationLocalDataSource.getVaccination(mScheduleId, vaccinationId, object:
            BaseDataSource.DataItemCallback<Vaccination> {
            override fun onDataItemLoaded(data: Vaccination) {
                addToCache(data)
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

    override fun createVaccination(vaccination: Vaccination) {
        // Both sources get the write before the cache; addToCache creates the schedule map if
        // needed.
        mVaccinationLocalDataSource.createVaccination(vaccination)
        mVaccinationRemoteDataSource.createVaccination(vaccination)
        addToCache(vaccination)
    }

    override fun updateVaccination(vaccination: Vaccination) {
        mVaccinationLocalDataSource.updateVaccination(vaccination)
        mVaccinationRemoteDataSource.updateVaccination(vaccination)

        // The cache is patched only when this schedule is already cached; otherwise the schedule
        // stays absent from the cache.
        if (mCachedVaccinations != null && mCachedVaccinations?.get(vaccination.scheduleId) != null)
            mCachedVaccinations!![vaccination.scheduleId]!![vaccination.id] = vaccination
    }

    override fun refreshVaccinations() {
        // Only marks the cache stale; nothing is fetched until the next listVaccinations or
        // getVaccination.
        mCacheIsDirty = true
    }

    override fun deleteVaccinations(schedule: String, id: String) {
        mVaccinationLocalDataSource.deleteVaccinations(schedule, id)
        mVaccinationRemoteDataSource.deleteVaccinations(schedule, id)

        // Removing the last id leaves an empty map for the schedule, which listVaccinations then
        // returns as an empty cached list.
        if (mCachedVaccinations != null && mCachedVaccinations?.get(schedule) != null) {
            mCachedVaccinations!![schedule]!!.remove(id)
        }
    }

    override fun deleteAllVaccinations() {
        // Only the local source is cleared; the map is emptied but stays non-null, unlike
        // clearCache.
        mVaccinationLocalDataSource.deleteAllVaccinations()
        mCachedVaccinations?.clear()
    }

    override fun deleteScheduleItems(scheduleId: String) {
        // Local only; any cached rows for the schedule remain.
        mVaccinationLocalDataSource.deleteScheduleItems(scheduleId)
    }

    override fun addCheckItem(check: VaccinationCheck) {
    }

    override fun deleteAllChecks(batchId: String) {
    }

    override fun getCheckList(bachId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) {
        // As in listVaccinations, remote pushes reach the same callback after the first result.
        observeCheckList(bachId, callback)

        mVaccinationLocalDataSource.getCheckList(bachId, object: BaseDataSource.DataLoadCallback<VaccinationCheck> {
            override fun onDataLoaded(data: List<VaccinationCheck>) {
                // The caller is answered before the cache is updated, the reverse of
                // listVaccinations.
                callback.onDataLoaded(data)
                refreshCheckCache(bachId, data)
            }

            override fun onEmptyData() {
                mVaccinationRemoteDataSource.getCheckList(bachId, object: BaseDataSource.DataLoadCallback<VaccinationCheck> {
                    override fun onDataLoaded(data: List<VaccinationCheck>) {
                        // Remote checks replace the batch's local rows and the cache before the
                        // caller is answered.
                        refreshCheckLocalDataSource(bachId, data)
                        callback.onDataLoaded(data)
                    }

                    override fun onEmptyData() {
                        callback.onEmptyData()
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

    private fun refreshCheckCache(batchId: String, data: List<VaccinationCheck>) {
        if (mCheckListCache == null)
            mCheckListCache = LinkedHashMap()

        // Stores the list object itself, since the cast makes no copy, so addToComplete later
        // appends to this same list.
        mCheckListCache!![batchId] = data as MutableList<VaccinationCheck>
    }

    override fun addToComplete(batchId: String, vaccination: Vaccination) {
        Logger.log(batchId, "completed", "${vaccination.infection} vaccination")
        // The check gets a fresh random id and goes only into the cache; the sources receive the
        // batch id and vaccination instead.
        val check = VaccinationCheck(UUID.randomUUID().toString(), batchId, vaccination.scheduleId, vaccination.id, 0, "normal", 0)
        mVaccinationLocalDataSource.addToComplete(batchId, vaccination)
        mVaccinationRemoteDataSource.addToComplete(batchId, vaccination)

        if (mCheckListCache == null)
            mCheckListCache = LinkedHashMap()

        // Creates the batch's list on first completion so the append below has a target.
        if (mCheckListCache!![batchId] == null)
            mCheckListCache!![batchId] = mutableListOf()

        mCheckListCache!![batchId]!!.add(check)
    }

    override fun removeFromComplete(batchID: String, vaccination: Vaccination) {
        Logger.log(batchID, "uncompleted", "${vaccination.infection} vaccination")

        mVaccinationLocalDataSource.removeFromComplete(batchID, vaccination)
        mVaccinationRemoteDataSource.removeFromComplete(batchID, vaccination)

        // Drops the whole cached list for the batch, not only this vaccination's check.
        if (mCheckListCache != null && mCheckListCache?.get(batchID) != null)
            mCheckListCache!!.remove(batchID)
    }

    override fun clearCache() {
        // Only the vaccination cache is dropped; the check cache and dirty flag keep their values,
        // and the next read rebuilds the map through addToCache.
        mCachedVaccinations  = null
    }

    override fun observeVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>, scheduleId: String) {
        mVaccinationRemoteDataSource.observeVaccination(object: BaseDataSource.DataLoadCallback<Vaccination> {
            // Pushes are forwarded first, then persisted; empty pushes and errors are ignored and
            // never reach the caller.
            override fun onDataLoaded(data: List<Vaccination>) {
                callback.onDataLoaded(data)
                // Every non-empty push replaces the schedule's local rows through refreshLocalDataSource.
                refreshLocalDataSource(scheduleId, data)
            }

            override fun onEmptyData() {
            }

            override fun onError(message: String) {
            }

        }, scheduleId)
    }

    override fun observeCheckList(bachId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) {
        mVaccinationRemoteDataSource.observeCheckList(bachId, object:BaseDataSource.DataLoadCallback<VaccinationCheck> {
            override fun onDataLoaded(data: List<VaccinationCheck>) {
                // Same order as observeVaccination: forward, then replace the batch's local checks
                // and cache.
                callback.onDataLoaded(data)
                refreshCheckLocalDataSource(bachId, data)
            }

            override fun onEmptyData() {
            }

            override fun onError(message: String) {
            }
        })
    }

    private fun getVaccinationsFromRemoteSource(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>) {
        mVaccinationRemoteDataSource.listVaccinations(scheduleId, object: BaseDataSource.DataLoadCallback<Vaccination> {
            override fun onDataLoaded(data: List<Vaccination>) {
                // Local rows and cache are rewritten before the callback, so a later
                // listVaccinations call can hit the cache.
                refreshLocalDataSource(scheduleId, data)
                callback.onDataLoaded(data)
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
     * This deletes the schedule's local vaccinations before rewriting them from the given list;
     * other schedules' rows stay. The cache is merged rather than replaced.
     */
    private fun refreshLocalDataSource(scheduleId: String, vaccinations: List<Vaccination>) {
        mVaccinationLocalDataSource.deleteScheduleItems(scheduleId)
        for (v in vaccinations) {
            mVaccinationLocalDataSource.createVaccination(v)

        }
        // Also clears the dirty flag, so an observer push re-enables cache hits for every
        // schedule.
        refreshCache(vaccinations)
    }

    private fun refreshCheckLocalDataSource(batchId: String, checks: List<VaccinationCheck>){
        mVaccinationLocalDataSource.deleteAllChecks(batchId)
        for (c in checks) {
            mVaccinationLocalDataSource.addCheckItem(c)
        }
        // The cache key comes from the first check, not the batchId parameter. An empty list drops
        // the entire check cache: an empty push for batch B also discards the cached list for
        // batch A.
        if (checks.isNotEmpty()) {
            val batchId = checks[0].batchId
            refreshCheckCache(batchId, checks)
        } else
            mCheckListCache = null
    }

    private fun refreshCache(vaccinations: List<Vaccination>) {
        for (vaccination in vaccinations){
            addToCache(vaccination)
        }
        // Cleared even for an empty list, so cache reads resume after any refresh.
        mCacheIsDirty = false
    }

    private fun addToCache(vaccination: Vaccination) {
        if (mCachedVaccinations == null)
            mCachedVaccinations = LinkedHashMap()

        if (mCachedVaccinations!![vaccination.scheduleId] == null)
            mCachedVaccinations!![vaccination.scheduleId] = LinkedHashMap()

        // The same id replaces the entry in place; LinkedHashMap keeps its original position, so
        // re-adding v1 to [v1, v2] leaves the order v1, v2.
        mCachedVaccinations!![vaccination.scheduleId]!![vaccination.id] = vaccination
    }

    companion object {
        private var INSTANCE: VaccinationRepository? = null

        fun getInstance(batchesRemoteDataSource: VaccinationDataSource, batchesLocalDataSource: VaccinationDataSource): VaccinationRepository {
            // Arguments are used only on the first call; later calls return the existing instance
            // and ignore them.
            if (INSTANCE == null) {
                INSTANCE = VaccinationRepository(batchesRemoteDataSource, batchesLocalDataSource)
            }

            return INSTANCE as VaccinationRepository
        }
    }
}
