package com.zenvavan.glocomgo.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide gc, Registry r) {
        // Load network images through the app's OkHttp client.
        OkHttpClient httpClient = HttpClientProvider.getClient();
        // Registers GlideUrl to InputStream loading through a factory wrapping httpClient, so that
        // client's configuration applies to these loads.
        r.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(httpClient));
    }
}
