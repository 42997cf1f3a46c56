/*
 * Calls the user API through the UserEndPoints passed to getInstance and enqueues each Retrofit
 * call. Each response body is parsed as a JSON object with an "error" flag and a "data" or
 * "message" field. Results go back through the caller's callback as a User, null or a message
 * string. login and register send the request again when the body is null, counting attempts in
 * instance fields. On success they write the user's id, username, token, email and licence to
 * Prefs through handleUserData. The companion keeps one instance, built with the API from the
 * first getInstance call.
 */
package com.sydarix.app.data.remote

import android.location.Location
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Remote data source for users backed by the user API.
 */
class UserRemoteDataSource private constructor(private val mApi: UserEndPoints) : UserDataSource {

    /**
     * Counts register retries after null bodies. Because the instance is shared, this count is
     * shared by all register calls in progress.
     */
    private var counter = 0

        /**
         * Counts login retries after null bodies, in the same way as counter does for register.
         */
        private var counterLogin = 0


    override fun login(email: String, password: String, callBack: UserDataSource.UserCallBack) {
        mApi.login(email, password).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    // Retry a few times when the body is missing
                    if (response.body() == null && counterLogin < 4) {
                        counterLogin++
                        login(email, password, callBack)
                        return
                    }
                    // Resets the count so the next login gets a full retry budget.
                    counterLogin = 0
                    val json = JSONObject(response.body())
                    // false means success. If the "error" key is missing or is not a boolean,
                    // getBoolean throws, and the catch below reports the failure.
                    if (!json.getBoolean("error")) {
                        // handleUserData writes to Prefs before the parsed User reaches onSuccess.
                        callBack.onSuccess(handleUserData(json.getJSONObject("data")))
                    } else {
                        callBack.onError(json.getString("message"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Also catches exceptions thrown from inside callBack.onSuccess or
                    // callBack.onError above.
                    callBack.onError("Error while logging in")
                }
            }

            // A transport failure is not retried and goes straight to onError.
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                callBack.onError("Error while logging in")
            }
        })
    }

    override fun register(user: User, callBack: UserDataSource.UserCallBack) {
        mApi.register(user.name, user.email, user.phone, user.password).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Retry a few times when the body is missing
                if (response.body() == null && counter < 4) {
                    counter++
                    register(user, callBack)
                    return
                }
                // Resets the count before parsing, so a parse failure still leaves a full retry
                // budget for the next register call.
                counter = 0
                try {
                    val json = JSONObject(response.body())
                    if (!json.getBoolean("error")) {
                        // The Prefs are written, but the caller receives null rather than the
                        // parsed User.
                        handleUserData(json.getJSONObject("data"))
                        callBack.onSuccess(null)
                    } else {
                        callBack.onError(json.getString("message"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callBack.onError("Error while logging in")
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                callBack.onError("Error while logging in")
            }
        })
    }


    override fun logOut(callBack: UserDataSource.UserCallBack) {
        // Sends the stored user token. Both callbacks below call onSuccess(null), so the caller
        // sees success whether or not the request reached the server.
        mApi.logOut(PreferenceUtils.userToken).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                callBack.onSuccess(null)
            }

            override fun onFailure(call: Call<String>, throwable: Throwable) {
                callBack.onSuccess(null)
            }
        })
    }

    override fun resetPassword(email: String, callBack: UserDataSource.PasswordCallBack) {
        mApi.reset(email).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    val json = JSONObject(response.body())
                    // Both branches report through onSuccess. The server's "message" is passed
                    // when "error" is true, and the "data" string otherwise. Only parse failures
                    // and transport failures reach onError.
                    if (json.getBoolean("error")) {
                        callBack.onSuccess(json.getString("message"))
                    } else {
                        callBack.onSuccess(json.getString("data"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callBack.onError("Unknown response please try again")
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onError("There was a connection problem")
            }
        })
    }

    override fun getUserById(id: String, callBack: UserDataSource.UserCallBack) {
        mApi.getUserById(id).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val body = response.body()
                // The body may be null. It is parsed inside the try, so any resulting exception
                // reports "Failed to get user".
                try {
                    val json = JSONObject(body)
                    if (json.getBoolean("error")) {
                        callBack.onError(json.getString("message"))
                    } else {
                        // Builds the User from the JSON text of the data object. Unlike login,
                        // nothing is written to Prefs.
                        val user = User(json.getJSONObject("data").toString())
                        callBack.onSuccess(user)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callBack.onError("Failed to get user")
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onError("Failed to get user, please try again!")
            }
        })
    }

    override fun getUserByEmail(email: String, callBack: UserDataSource.UserCallBack) {
        mApi.getUserByEmail(email).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val body = response.body()
                try {
                    val json = JSONObject(body)
                    if (json.getBoolean("error")) {
                        // Puts "Failed, " in front of the server's message, which getUserById does
                        // not do.
                        callBack.onError("Failed, " + json.getString("message"))
                    } else {
                        val user = User(json.getJSONObject("data").toString())
                        callBack.onSuccess(user)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callBack.onError("Failed to get user")
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onError("Failed to get user, please try again!")
            }
        })

    }

    /**
     * All five getString reads happen before any Prefs write. If any key is missing, JSONException
     * is thrown and nothing is stored. The returned User is built from the whole data object, not
     * only these five fields.
     */
    @Throws(JSONException::class)
    private fun handleUserData(data: JSONObject): User {
        val id = data.getString("id")
        val username = data.getString("username")
        val email = data.getString("email")
        val token = data.getString("token")
        val licence = data.getString("licence")
        Prefs.putString("user_id", id)
        Prefs.putString("user", username)
        Prefs.putString("token", token)
        Prefs.putString("email", email)
        Prefs.putString("licence", licence)
        return User(data.toString())
    }

    override fun deleteAccount(user: User, callBack: UserDataSource.UserCallBack) {

    }

    override fun setLocation(uid: String, location: Location) {

    }

    override fun updateUser(user: User, callBack: UserDataSource.UserCallBack) {

    }

    companion object {
        private var INSTANCE: UserRemoteDataSource? = null

        /**
         * Only the api from the first call is used. Later calls return the existing instance and
         * ignore their argument.
         */
        fun getInstance(api: UserEndPoints): UserRemoteDataSource {
            if (INSTANCE == null) {
                INSTANCE = UserRemoteDataSource(api)
            }
            return INSTANCE as UserRemoteDataSource
        }
    }
}
