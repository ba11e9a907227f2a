package com.dorbefen.locationmanager.http;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The one HTTP client that syncs and uploads share.
 */
public class HttpService {
    private static final HttpService instance = new HttpService();
    private final OkHttpClient client = new OkHttpClient();

    public static HttpService getInstance(Context context) {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
