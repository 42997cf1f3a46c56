package com.sydarix.app.data.utils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    private final static String BASE_URL = "https://app.flock-service.example/api/";

    /**
     * Builds a new Retrofit client on each call. Scalars is registered before Gson, so String
     * bodies and replies pass through unconverted.
     */
    public static Object getEndPoints(Class classEndPoint) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        return new Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).client(httpClient.build())
                .build().create(classEndPoint);
    }
}
