/*
 * Builds a fresh Retrofit service on each call, over its own OkHttp client, with Gson turning JSON
 * bodies into the model classes.
 */
package com.priletro.videoforinstagram.retrofit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient {

    // Every call passes a whole URL, so the base only satisfies the builder.
    private static final String ROOT_URL = "https://www.instagram.com/";

    /**
     * Redirects are not followed: the callers read a 301's location header themselves.
     */
    public static ApiService getApiService() {
        // If OkHttp followed the redirect itself, the caller would only see the final response and
        // never the 301.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        return new Retrofit.Builder()
                .baseUrl(ROOT_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
