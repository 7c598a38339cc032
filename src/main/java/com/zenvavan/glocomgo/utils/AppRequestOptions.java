/*
 * Subclasses Glide's RequestOptions only to narrow the return type of its chained setters to
 * AppRequestOptions. It adds no state or behaviour of its own. Each override delegates to the
 * superclass and casts the result, which holds while the superclass returns this instance or a
 * clone of it. The class is final, so every cast targets exactly one runtime class.
 */
package com.zenvavan.glocomgo.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;


public final class AppRequestOptions extends RequestOptions {

    @Override
    public AppRequestOptions optionalCenterInside() {
        // The optional variants skip the transformation when the resource type has none
        // registered, instead of failing.
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @Override
    public AppRequestOptions override(int width, int height) {
        // Width and height are in pixels and replace the target's measured size.
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public AppRequestOptions placeholder(int size) {
        return (AppRequestOptions) super.placeholder(size);
    }

    @Override
    public AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> AppRequestOptions set(Option<Y> option, Y value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public AppRequestOptions signature(Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Glide accepts values between 0 and 1.
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    public AppRequestOptions useAnimationPool(boolean isCacheable) {
        return (AppRequestOptions) super.useAnimationPool(isCacheable);
    }

    @Override
    public AppRequestOptions apply(BaseRequestOptions<?> requestOptions) {
        // AppRequestManager.setRequestOptions relies on this to copy options of another class onto a fresh
        // AppRequestOptions.
        return (AppRequestOptions) super.apply(requestOptions);
    }

    @Override
    public AppRequestOptions autoClone() {
        // After this call, changing a locked options object works on a clone instead of throwing,
        // and that clone is still an AppRequestOptions.
        return (AppRequestOptions) super.autoClone();
    }

    @Override
    public AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    @Override
    public AppRequestOptions clone() {
        // The copy holds the same option values, so later changes to either one leave the other
        // untouched.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions decode(Class<?> decodeClass) {
        // Sets the class the resource is decoded to.
        return (AppRequestOptions) super.decode(decodeClass);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public AppRequestOptions downsample(DownsampleStrategy transformation) {
        return (AppRequestOptions) super.downsample(transformation);
    }

    @Override
    public AppRequestOptions encodeQuality(int quality) {
        // Quality runs from 0 to 100 for bitmaps written to the disk cache.
        return (AppRequestOptions) super.encodeQuality(quality);
    }

    @Override
    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }
}
