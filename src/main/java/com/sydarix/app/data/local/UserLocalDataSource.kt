/*
 * Handles the local side of a user session, and its working operation is logout. On the disk
 * executor it wipes each locally stored data group the DAO exposes, then reports success on the
 * main thread with a null user. getInstance caches a single instance.
 */
package com.sydarix.app.data.local

import android.location.Location
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.local.dao.UserDao
import com.sydarix.app.data.models.User
import com.sydarix.app.utils.executors.AppExecutors

class UserLocalDataSource private constructor(private val dao: UserDao, private val appExecutors: AppExecutors ): UserDataSource {


    override fun register(user: User, callBack: UserDataSource.UserCallBack) {
    }

    override fun setLocation(uid: String, location: Location) {
        TODO("Not yet implemented")
    }

    override fun updateUser(user: User, callBack: UserDataSource.UserCallBack) {
    }

    override fun deleteAccount(user: User, callBack: UserDataSource.UserCallBack) {
    }

    override fun resetPassword(email: String, callBack: UserDataSource.PasswordCallBack) {
    }

    override fun login(email: String, password: String, callBack: UserDataSource.UserCallBack) {
    }

    override fun getUserById(id: String, callBack: UserDataSource.UserCallBack) {
    }

    override fun getUserByEmail(email: String, callBack: UserDataSource.UserCallBack) {
    }

    /**
     * All tables are cleared before the main-thread callback is posted, so onSuccess(null) fires
     * only after the wipe has finished.
     */
    override fun logOut(callBack: UserDataSource.UserCallBack) {
        appExecutors.diskIO().execute{
            clearData()
            appExecutors.mainThread().execute{
                callBack.onSuccess(null)
            }
        }
    }

    /**
     * Runs on the caller's thread, and logOut wraps it in the disk executor. It clears eleven data
     * groups in this order, ending with farms.
     */
    fun clearData(){
        dao.apply {
            clearDeaths()
            clearBatches()
            clearExpenses()
            clearFeeds()
            clearSales()
            clearVaccinationChecks()
            clearExpensesCategories()
            clearVaccinations()
            clearVaccinationSchedules()
            clearEggs()
            clearFarms()
        }
    }

    companion object{
        private var instance: UserLocalDataSource? = null

        /**
         * Later calls return the first instance and ignore their arguments.
         */
        fun getInstance(dao: UserDao, appExecutors: AppExecutors): UserLocalDataSource{
            if (instance == null){
                instance = UserLocalDataSource(dao,appExecutors)
            }
            return instance as UserLocalDataSource
        }
    }
}
