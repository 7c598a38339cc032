package com.zenvavan.glocomgo.utils;

import android.content.Context;

import com.bumptech.glide.j_2;

import java.io.InputStream;

import na.g_2;

import okhttp3.OkHttpClient;

public final class MyAppGlideModule extends xa.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.c_2 gc, j_2 r) {
        // Load network images through the app's OkHttp client.
        OkHttpClient httpClient = HttpClientProvider.getClient();
        // Registers g_2 to InputStream loading through a factory wrapping httpClient, so that
        // client's configuration applies to these loads.
        r.r(g_2.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.b_2.a_2(httpClient));
    }
}
