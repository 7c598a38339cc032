package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.l_2;

import java.io.File;

import wa.q_2;

/**
 * Manager that hands out AppRequestBuilder instances and always stores its options as
 * AppRequestOptions.
 */
public class AppRequestManager extends l_2 {
    public AppRequestManager(com.bumptech.glide.c_2 gc, wa.l_2 he, q_2 tr, Context ctx) {
        super(gc, he, tr, ctx);
    }

    @Override
    protected void C(za.h_2 requestOptions) {
        // Options of another class are applied onto a new AppRequestOptions, so the stored options
        // are always this subclass.
        if (requestOptions instanceof AppRequestOptions) {
            super.C(requestOptions);
        } else {
            super.C(new AppRequestOptions().a(requestOptions));
        }
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> d(Class<ResourceType> resourceClass) {
        // The casts in the methods below hold only while super builds its builders through this
        // method.
        return new AppRequestBuilder<>(w, this, resourceClass, x);
    }

    @Override
    public AppRequestBuilder<Bitmap> h() {
        return (AppRequestBuilder<Bitmap>) super.h();
    }

    @Override
    public AppRequestBuilder<Drawable> k() {
        return (AppRequestBuilder<Drawable>) super.k();
    }

    @Override
    public AppRequestBuilder<Drawable> t(Uri uri) {
        return (AppRequestBuilder<Drawable>) super.t(uri);
    }

    @Override
    public AppRequestBuilder<Drawable> u(File file) {
        return (AppRequestBuilder<Drawable>) super.u(file);
    }

    @Override
    public AppRequestBuilder<Drawable> v(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.v(resourceId);
    }

    @Override
    public AppRequestBuilder<Drawable> w(Object model) {
        return (AppRequestBuilder<Drawable>) super.w(model);
    }

    @Override
    public AppRequestBuilder<Drawable> x(String string) {
        return (AppRequestBuilder<Drawable>) super.x(string);
    }
}
