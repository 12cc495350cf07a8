// Stand-in for Fast Android Networking (com.androidnetworking.AndroidNetworking): request builders over OkHttp with only the members the app calls.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static final long DEFAULT_TIMEOUT_SECONDS = 30;

    private static OkHttpClient client;

    private AndroidNetworking() {
    }

    /**
     * Builds the shared HTTP client. Requests made before this call get a client built on first
     * use, with the same settings.
     */
    public static synchronized void initialize(Context context) {
        client = newClient();
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    /** The shared client every request runs on; a request with its own timeout derives from it. */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = newClient();
        }
        return client;
    }

    private static OkHttpClient newClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }
}
