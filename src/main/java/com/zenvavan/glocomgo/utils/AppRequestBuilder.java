package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.k_2;
import com.bumptech.glide.l_2;

import ja.j_2;

import java.io.File;

import qa.m_2;

/**
 * Builder that re-declares each chaining method with this return type, so call chains keep it and
 * can mix in its own options. Every cast expects super to return an AppRequestBuilder; anything
 * else throws ClassCastException at that call.
 */
public class AppRequestBuilder<TranscodeType> extends k_2<TranscodeType> {

    /**
     * Package-private: instances are made by AppRequestManager.d, which passes its own fields and
     * itself as the manager.
     */
    AppRequestBuilder(com.bumptech.glide.c_2 gc, l_2 r, Class<TranscodeType> t, Context ctx) {
        super(gc, r, t, ctx);
    }

    @Override
    public AppRequestBuilder<TranscodeType> n0(za.g_2<TranscodeType> targetListener) {
        return (AppRequestBuilder<TranscodeType>) super.n0(targetListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(za.a_2<?> requestOptions) {
        // Accepts any za.a_2 options, not only AppRequestOptions.
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> c() {
        return (AppRequestBuilder<TranscodeType>) super.c();
    }

    @Override
    public AppRequestBuilder<TranscodeType> d() {
        return (AppRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public AppRequestBuilder<TranscodeType> e() {
        return (AppRequestBuilder<TranscodeType>) super.e();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(Class<?> decodeClass) {
        return (AppRequestBuilder<TranscodeType>) super.g(decodeClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h(j_2 strategy) {
        return (AppRequestBuilder<TranscodeType>) super.h(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> i(m_2 transformation) {
        return (AppRequestBuilder<TranscodeType>) super.i(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> j(int quality) {
        return (AppRequestBuilder<TranscodeType>) super.j(quality);
    }

    /**
     * Takes a plain k_2, so a thumbnail request need not be an AppRequestBuilder itself.
     */
    @Override
    public AppRequestBuilder<TranscodeType> t0(k_2<TranscodeType> thumbRequest) {
        return (AppRequestBuilder<TranscodeType>) super.t0(thumbRequest);
    }

    /**
     * Generic casts are unchecked, so a mismatched TranscodeType would not fail here but only
     * later, where the loaded value is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> B0(za.g_2<TranscodeType> targetListener) {
        return (AppRequestBuilder<TranscodeType>) super.B0(targetListener);
    }

    /**
     * Each model overload (Uri, File, resource id, Object, String) leaves TranscodeType unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> C0(Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.C0(uri);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> D0(File file) {
        return (AppRequestBuilder<TranscodeType>) super.D0(file);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> E0(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.E0(resourceId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> F0(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.F0(model);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AppRequestBuilder<TranscodeType> G0(String string) {
        return (AppRequestBuilder<TranscodeType>) super.G0(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    @Override
    public AppRequestBuilder<TranscodeType> Q() {
        return (AppRequestBuilder<TranscodeType>) super.Q();
    }

    @Override
    public AppRequestBuilder<TranscodeType> R() {
        return (AppRequestBuilder<TranscodeType>) super.R();
    }

    @Override
    public AppRequestBuilder<TranscodeType> S() {
        return (AppRequestBuilder<TranscodeType>) super.S();
    }

    @Override
    public AppRequestBuilder<TranscodeType> V(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.V(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> W(int size) {
        return (AppRequestBuilder<TranscodeType>) super.W(size);
    }

    @Override
    public AppRequestBuilder<TranscodeType> X(com.bumptech.glide.h_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.X(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> e0(ha.d_2<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.e0(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f0(ha.c_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.f0(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.g0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.h0(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> i0(ha.g_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.i0(transformation);
    }

    /**
     * The transition options must accept TranscodeType or one of its supertypes.
     */
    @Override
    public AppRequestBuilder<TranscodeType> L0(com.bumptech.glide.m_2<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.L0(transitionOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> m0(boolean isCacheable) {
        return (AppRequestBuilder<TranscodeType>) super.m0(isCacheable);
    }
}
