package com.sydarix.app.data.remote

import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationSchedule
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * This is what we get from Api for Protocol for Vaccination
 */
interface VaccinationEndPoints {
    /**
     * @return Protocol-List
     */
    @GET("vaccination/schedules")
    fun fetchSchedules(): Call<List<VaccinationSchedule>>


    /**
     * Retrofit URL-encodes scheduleId into the path, so items are fetched one schedule at a time.
     */
    @GET("vaccination/schedule_items/{schedule_id}")
    fun fetchVaccinations(@Path("schedule_id") scheduleId: String): Call<List<Vaccination>>
}
