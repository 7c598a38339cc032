/*
 * Replaces Glide's RequestManager so that each builder it hands out is an AppRequestBuilder, and
 * any default options stored through setRequestOptions are an AppRequestOptions. The as method
 * creates the builders. asBitmap, asDrawable and the load overloads reach as through the
 * superclass and only narrow the returned type.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;


public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide gc, Lifecycle he, RequestManagerTreeNode tr, Context ctx) {
        super(gc, he, tr, ctx);
    }

    @Override
    protected synchronized void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // Options of any other class are copied onto a fresh AppRequestOptions, so the stored
            // default keeps this class.
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Passes the manager's own glide and context fields and the manager itself, so requests
        // started from the builder are tracked by this manager.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Uri uri) {
        // The load calls go through asDrawable, which is why these results are Drawable builders.
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public AppRequestBuilder<Drawable> load(File file) {
        return (AppRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public AppRequestBuilder<Drawable> load(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public AppRequestBuilder<Drawable> load(Object model) {
        return (AppRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }
}
