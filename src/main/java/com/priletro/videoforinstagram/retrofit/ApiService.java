/*
 * Retrofit interface with two GET calls, each taking the full request URL at call time and parsing
 * the body into an InstaItem.
 */
package com.priletro.videoforinstagram.retrofit;

import com.priletro.videoforinstagram.models.InstaItem;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ApiService {

    @GET
    Call<InstaItem> getMyJSON(@Url String url);

    @GET
    Call<InstaItem> getFinalUrl(@Url String url);
}
