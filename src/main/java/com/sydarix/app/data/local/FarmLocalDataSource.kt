/*
 * Serves farm records from a local DAO through RxJava, running each query or write on the io
 * scheduler and delivering results on the Android main thread through FarmDataSource callbacks.
 * Writes wrap the DAO call in a Completable. Create and update then re-read the farm by its id and
 * pass that copy to onLoad, while delete hands back the Farm it was given. One shared instance
 * comes from the companion's getInstance.
 */
package com.sydarix.app.data.local

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.local.dao.FarmDao
import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.models.Employee
import com.sydarix.app.data.models.Farm
import com.sydarix.app.utils.executors.AppExecutors

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FarmLocalDataSource private constructor(private val farmDao: FarmDao, val executors: AppExecutors = AppExecutors()) : FarmDataSource {

    companion object {

        private var INSTANCE: FarmLocalDataSource? = null

        /**
         * Builds the instance only on the first call. Later calls return that same instance and
         * ignore the dao argument.
         */
        fun getInstance(dao: FarmDao): FarmLocalDataSource {
            INSTANCE = INSTANCE ?: FarmLocalDataSource(dao)
            return INSTANCE!!
        }
    }

    /**
     * Each emission from getAllFarms(userId) goes to onLoad. An error goes to onFail with a fixed
     * message, and the Throwable itself is dropped.
     */
    override fun getFarms(userId: String, callbacks: FarmDataSource.FarmListCallback) {
        val farms = farmDao.getAllFarms(userId)

        // subscribeOn(io) runs the DAO query off the main thread, and observeOn(mainThread) makes
        // both callbacks run on the main thread.
        farms.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callbacks.onLoad(it)
                }, {
                    callbacks.onFail("No users found")
                })

    }

    /**
     * Works like getFarms for a single farm id. Any error is reported only as the fixed "Farm not
     * found" text.
     */
    override fun getFarm(id: String, callback: FarmDataSource.FarmCallback) {
        val farm = farmDao.getFarmById(id)

        farm.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            callback.onLoad(it)
        }, {
            callback.onFail("Farm not found")
        })
    }

    override fun observeFarms(callback: FarmDataSource.FarmListCallback, vararg referenceIds: String) {

    }

    override fun refresh() {

    }

    override fun createFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {

        // fromAction defers the insert until subscription, so it runs on the io scheduler chosen
        // below rather than on the caller's thread.
        val id = Completable.fromAction { farmDao.createFarm(farm) }

        id.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : CompletableObserver {
            override fun onComplete() {
                // onComplete runs on the main thread, so the re-read subscribes on io again. If
                // this re-read fails, it only prints the stack trace and neither callback is
                // called.
                farmDao.getFarmById(farm.id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    callBack.onLoad(it)
                }, {
                    it.printStackTrace()
                })
            }

            override fun onSubscribe(d: Disposable) {

            }

            // Only the fixed message reaches the caller, and the Throwable e is not forwarded.
            override fun onError(e: Throwable) {
                callBack.onFail("Failed to create farm")
            }
        })
    }

    /**
     * Follows the same write-then-re-read sequence as createFarm, using updateFarm.
     */
    override fun updateFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        val completable = Completable.fromAction { farmDao.updateFarm(farm) }

        completable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : CompletableObserver {
            override fun onComplete() {
                farmDao.getFarmById(farm.id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    callBack.onLoad(it)
                }, {
                    it.printStackTrace()
                })
            }

            override fun onSubscribe(d: Disposable) {

            }

            override fun onError(e: Throwable) {
                callBack.onFail("Failed to update farm")
            }
        })
    }

    override fun deleteFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        // Deletes by id only, so any other field values in farm do not affect which row is
        // removed.
        val completable = Completable.fromAction { farmDao.deleteFarmById(farm.id) }

        completable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onComplete() {
                        // Returns the caller's own farm object rather than a re-read, since the
                        // row no longer exists.
                        callBack.onLoad(farm)
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onError(e: Throwable) {
                        callBack.onFail("Failed to delete farm")
                    }
                })
    }

    /**
     * Returns without touching the DAO or calling the callback.
     */
    override fun setCurrency(id: String, currency: String, callback: FarmDataSource.FarmCallback) {

    }

    override fun addEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {

    }

    override fun removeEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {

    }

    override fun log(log: ActivityLog) {

    }

    override fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>) {

    }

}
