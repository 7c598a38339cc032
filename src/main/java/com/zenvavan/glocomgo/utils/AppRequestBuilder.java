/*
 * Extends Glide's RequestBuilder so that every chained option call returns AppRequestBuilder
 * instead of the base type, which lets callers keep the subclass type through a whole chain. Each
 * override only calls the superclass method and casts the result. The cast holds as long as the
 * superclass returns this builder or a clone of it, because Object.clone keeps the runtime class.
 * No state is added, so loading behaves exactly as in RequestBuilder.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * TranscodeType is the resource type the request finally delivers, such as Bitmap or Drawable.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private: instances are made by AppRequestManager.as, which passes its own fields and
     * itself as the manager.
     */
    AppRequestBuilder(Glide gc, RequestManager r, Class<TranscodeType> t, Context ctx) {
        super(gc, r, t, ctx);
    }

    @Override
    public AppRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> targetListener) {
        // Adds this listener alongside any set earlier, whereas listener replaces them.
        return (AppRequestBuilder<TranscodeType>) super.addListener(targetListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Accepts any BaseRequestOptions options, not only AppRequestOptions.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> centerCrop() {
        return (AppRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> centerInside() {
        return (AppRequestBuilder<TranscodeType>) super.centerInside();
    }

    @Override
    public AppRequestBuilder<TranscodeType> circleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // The copy carries the same model and options, so later changes to it leave this builder
        // as it was.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
        // Sets the class the resource is decoded to before it is transcoded to TranscodeType.
        return (AppRequestBuilder<TranscodeType>) super.decode(decodeClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy transformation) {
        // Chooses how the source image is scaled down toward the target size during decoding.
        return (AppRequestBuilder<TranscodeType>) super.downsample(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> encodeQuality(int quality) {
        // Glide takes a quality from 0 to 100 when encoding bitmaps for the cache.
        return (AppRequestBuilder<TranscodeType>) super.encodeQuality(quality);
    }

    /**
     * Takes a plain RequestBuilder, so the error request need not be an AppRequestBuilder itself.
     */
    @Override
    public AppRequestBuilder<TranscodeType> error(RequestBuilder<TranscodeType> errorRequest) {
        return (AppRequestBuilder<TranscodeType>) super.error(errorRequest);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> targetListener) {
        // Replaces every listener set earlier with this one.
        return (AppRequestBuilder<TranscodeType>) super.listener(targetListener);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> load(Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.load(uri);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> load(File file) {
        return (AppRequestBuilder<TranscodeType>) super.load(file);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        // Handles models that have no dedicated overload. How such a model loads depends on the
        // model loaders registered with Glide.
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional variants skip the transformation for resource types that have none
        // registered, where the plain variants such as centerCrop fail.
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        // Loads at this fixed width and height in pixels instead of the target's measured size.
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> placeholder(int size) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(size);
    }

    @Override
    public AppRequestBuilder<TranscodeType> priority(Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> signature(Key key) {
        return (AppRequestBuilder<TranscodeType>) super.signature(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Glide accepts a multiplier between 0 and 1, applied to the target size.
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        // Passing true keeps this load out of the in-memory cache, for both reading and writing.
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // Sets the animation played when the loaded resource is shown in its target.
        return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean isCacheable) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(isCacheable);
    }
}
