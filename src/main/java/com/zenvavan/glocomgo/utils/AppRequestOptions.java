package com.zenvavan.glocomgo.utils;

import android.graphics.Bitmap;

import ja.j_2;

import qa.m_2;

/**
 * Each override only narrows the return type so chained calls stay AppRequestOptions. Every cast
 * expects super to return an instance of this class; any other type throws ClassCastException at
 * the call.
 */
public final class AppRequestOptions extends za.h_2 {

    @Override
    public AppRequestOptions Q() {
        return (AppRequestOptions) super.Q();
    }

    @Override
    public AppRequestOptions R() {
        return (AppRequestOptions) super.R();
    }

    @Override
    public AppRequestOptions S() {
        return (AppRequestOptions) super.S();
    }

    @Override
    public AppRequestOptions V(int width, int height) {
        return (AppRequestOptions) super.V(width, height);
    }

    @Override
    public AppRequestOptions W(int size) {
        return (AppRequestOptions) super.W(size);
    }

    @Override
    public AppRequestOptions X(com.bumptech.glide.h_2 priority) {
        return (AppRequestOptions) super.X(priority);
    }

    @Override
    public <Y> AppRequestOptions e0(ha.d_2<Y> option, Y value) {
        return (AppRequestOptions) super.e0(option, value);
    }

    @Override
    public AppRequestOptions f0(ha.c_2 key) {
        return (AppRequestOptions) super.f0(key);
    }

    @Override
    public AppRequestOptions g0(float sizeMultiplier) {
        return (AppRequestOptions) super.g0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions h0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.h0(skipMemoryCache);
    }

    @Override
    public AppRequestOptions i0(ha.g_2<Bitmap> transformation) {
        return (AppRequestOptions) super.i0(transformation);
    }

    @Override
    public AppRequestOptions m0(boolean isCacheable) {
        return (AppRequestOptions) super.m0(isCacheable);
    }

    @Override
    public AppRequestOptions a(za.a_2<?> requestOptions) {
        // AppRequestManager.C relies on this to copy options of another class onto a fresh
        // AppRequestOptions.
        return (AppRequestOptions) super.a(requestOptions);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    @Override
    public AppRequestOptions e() {
        return (AppRequestOptions) super.e();
    }

    @Override
    public AppRequestOptions clone() {
        // The clone must also be of this class, or the cast fails.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions g(Class<?> decodeClass) {
        return (AppRequestOptions) super.g(decodeClass);
    }

    @Override
    public AppRequestOptions h(j_2 strategy) {
        return (AppRequestOptions) super.h(strategy);
    }

    @Override
    public AppRequestOptions i(m_2 transformation) {
        return (AppRequestOptions) super.i(transformation);
    }

    @Override
    public AppRequestOptions j(int quality) {
        return (AppRequestOptions) super.j(quality);
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }
}
