package com.sydarix.app.data.remote

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The user API. Every reply is the raw JSON text {"error": Boolean, "message": String, "data": ...}.
 */
interface UserEndPoints {

    @FormUrlEncoded
    @POST("users/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Call<String>

    @FormUrlEncoded
    @POST("users/register")
    fun register(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("phone") phone: String,
        @Field("password") password: String
    ): Call<String>

    /**
     * Ends the session of the token passed in the Authorization header.
     */
    @POST("users/logout")
    fun logOut(@Header("Authorization") token: String): Call<String>

    @FormUrlEncoded
    @POST("users/reset")
    fun reset(@Field("email") email: String): Call<String>

    @GET("users/{id}")
    fun getUserById(@Path("id") id: String): Call<String>

    @GET("users/email/{email}")
    fun getUserByEmail(@Path("email") email: String): Call<String>
}
