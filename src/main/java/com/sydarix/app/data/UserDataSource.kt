/*
 * Contract for user accounts: lookup by id or email, registration, login, profile and location
 * updates, password reset, account deletion and logout. Results and failures go through
 * UserCallBack, whose user may be null, or through PasswordCallBack for reset messages.
 * setLocation is the only method that takes no callback.
 */
package com.sydarix.app.data

import android.location.Location
import com.sydarix.app.data.models.User

interface UserDataSource {

    interface PasswordCallBack{
        fun onSuccess(message: String)
        fun onError(message: String)
    }

    interface UserCallBack {
        fun onSuccess(user: User?)
        fun onError(message: String)
    }

    fun getUserById(id: String, callBack: UserCallBack)

    fun getUserByEmail(email: String, callBack: UserCallBack)

    fun register(user: User, callBack: UserCallBack)

    fun login(email: String, password: String, callBack: UserCallBack)

    fun updateUser(user: User, callBack: UserCallBack)

    fun setLocation(uid: String,location: Location)

    fun resetPassword(email: String, callBack: PasswordCallBack)

    fun deleteAccount(user: User, callBack: UserCallBack)

    fun logOut(callBack: UserCallBack)
}
