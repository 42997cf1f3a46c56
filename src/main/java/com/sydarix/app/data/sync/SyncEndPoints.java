/*
 * Retrofit call that POSTs a string body, with an Authorization header, to "sync".
 */
package com.sydarix.app.data.sync;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface SyncEndPoints {

    @POST("sync")
    Call<String> sync(@Header("Authorization") String token, @Body String data);
}
