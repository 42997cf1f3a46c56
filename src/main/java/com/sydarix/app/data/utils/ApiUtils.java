package com.sydarix.app.data.utils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    private final static String BASE_URL = "https://app.flock-service.example/api/";

    /**
     * System property that points the app at another server (the local stand-in in runs and
     * tests); BASE_URL when unset.
     */
    public final static String BASE_URL_PROPERTY = "sydarix.api.url";

    /**
     * Builds a new Retrofit client on each call. Scalars is registered before Gson, so String
     * bodies and replies pass through unconverted.
     */
    public static Object getEndPoints(Class classEndPoint) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        return new Retrofit.Builder().baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).client(httpClient.build())
                .build().create(classEndPoint);
    }
}
