package com.zenvavan.glocomgo.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One OkHttp client for the app's HTTP calls. Clients that add their own interceptors start from
 * {@link #newBuilder()}, which shares its connection pool and thread pool.
 */
public final class HttpClientProvider {

    private static final long TIMEOUT_SECONDS = 30;

    private static volatile OkHttpClient client;

    private HttpClientProvider() {
    }

    public static OkHttpClient getClient() {
        OkHttpClient c = client;
        if (c == null) {
            synchronized (HttpClientProvider.class) {
                c = client;
                if (c == null) {
                    c = new OkHttpClient.Builder()
                            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .build();
                    client = c;
                }
            }
        }
        return c;
    }

    public static OkHttpClient.Builder newBuilder() {
        return getClient().newBuilder();
    }

    public static OkHttpClient.Builder builder() {
        return newBuilder();
    }
}
