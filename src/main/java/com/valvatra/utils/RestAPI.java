/*
 * Retrofit service interface declaring one GET endpoint whose response body is read as
 * PlaylinksRes.
 */
package com.valvatra.utils;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RestAPI {
    public static final String BASE_URL = "http://media.example/api/";
    public static final String playlinks = "iachnl";

    /**
     * Annotation values must be compile-time constants, so the path is a static final String.
     */
    @GET(playlinks)
    Call<PlaylinksRes> getPlaylinksResResCall();
}
