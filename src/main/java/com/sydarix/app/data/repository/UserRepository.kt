/*
 * Routes user account calls to three UserDataSource instances, sending most straight to
 * firebaseDataSource, while localDataSource takes part only in logout and remoteDataSource only as
 * a fallback for login and password reset. Login and reset first look the email up in
 * firebaseDataSource and pick a path by whether that lookup succeeds. A user found only through
 * remoteDataSource is logged in there, then registered into firebaseDataSource, so the next login
 * takes the direct path.
 */
package com.sydarix.app.data.repository

import android.location.Location
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.UserDataSource.PasswordCallBack
import com.sydarix.app.data.UserDataSource.UserCallBack
import com.sydarix.app.data.models.User

class UserRepository private constructor(
    private val localDataSource: UserDataSource,
    private val remoteDataSource: UserDataSource,
    private val firebaseDataSource: UserDataSource
) : UserDataSource {

    /**
     * Whichever path runs, the caller's callBack receives only the final step's outcome. Example:
     * the password "abc" goes to firebaseDataSource as "abc___" but to remoteDataSource unchanged.
     */
    override fun login(email: String, password: String, callBack: UserCallBack) {
        firebaseDataSource.getUserByEmail(email, object : UserCallBack {
            override fun onSuccess(data: User?) {
                //pad passwords shorter than 6 characters
                val fbPassword = if (password.length < 6) lengthenPassword(password) else password
                firebaseDataSource.login(email, fbPassword, callBack)
            }

            override fun onError(message: String) {
                //login with remote to fetch user data
                remoteDataSource.login(email, password, object : UserCallBack {
                    override fun onSuccess(data: User?) {
                        //loggedIn
                        //set the padded password
                        val newPassword = if (password.length < 6) lengthenPassword(password) else password
                        // The padded value is written onto the returned user so that register
                        // stores exactly what the first branch sends on later logins.
                        data?.password = newPassword

                        //register users to fb
                        firebaseDataSource.register(data!!, callBack)
                    }

                    // The firebase lookup's error message is dropped, and only the remote message
                    // reaches the caller.
                    override fun onError(message: String) {
                        callBack.onError(message)
                    }
                })
            }
        })
    }

    override fun register(user: User, callBack: UserCallBack) {
        firebaseDataSource.register(user, callBack)
    }

    override fun logOut(callBack: UserCallBack) {
        // firebaseDataSource.logOut runs only after the local logout succeeds, so a local failure
        // skips it and reports that failure instead.
        localDataSource.logOut(object : UserCallBack {
            override fun onSuccess(data: User?) {
                firebaseDataSource.logOut(callBack)
            }

            override fun onError(message: String) {
                callBack.onError(message)
            }
        })
    }

    override fun resetPassword(email: String, callBack: PasswordCallBack) {
        firebaseDataSource.getUserByEmail(email, object : UserCallBack {
            override fun onSuccess(data: User?) {
                firebaseDataSource.resetPassword(email, callBack)
            }

            override fun onError(message: String) {
                remoteDataSource.resetPassword(email, callBack)
            }
        })
    }

    override fun getUserById(id: String, callBack: UserCallBack) {
        firebaseDataSource.getUserById(id, callBack)
    }

    override fun getUserByEmail(email: String, callBack: UserCallBack) {
        firebaseDataSource.getUserByEmail(email, callBack)
    }

    override fun updateUser(user: User, callBack: UserCallBack) {
        firebaseDataSource.updateUser(user, callBack)
    }

    override fun setLocation(uid: String, location: Location) {

    }

    override fun deleteAccount(user: User, callBack: UserCallBack) {
        firebaseDataSource.deleteAccount(user, callBack)
    }

    // Pads the password with underscores up to 6 characters
    private fun lengthenPassword(password: String): String {
        // Example: "abcd" starts len at 4, and the loop appends at 4 and at 5, giving "abcd__"; a
        // password of six or more characters comes back unchanged.
        var len = password.length
        val builder = StringBuilder(password)
        if (len < 6) {
            while (len <= 5) {
                builder.append("_")
                len += 1
            }
        }
        return builder.toString()
    }

    companion object {
        private var instance: UserRepository? = null
        fun getInstance(
            localDataSource: UserDataSource,
            remoteDataSource: UserDataSource,
            firebaseDataSource: UserDataSource
        ): UserRepository {
            // Only the first call builds the repository; later calls return that same instance and
            // ignore the data sources passed in.
            if (instance == null) {
                instance = UserRepository(localDataSource, remoteDataSource, firebaseDataSource)
            }
            return instance as UserRepository
        }
    }
}
