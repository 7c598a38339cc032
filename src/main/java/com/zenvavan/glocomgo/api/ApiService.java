package com.zenvavan.glocomgo.api;

import java.util.Map;

import app.branding.BrandingInfoResponse;

import ml.a_2;
import ml.d_2;
import ml.e_2;
import ml.f_2;
import ml.j_2;
import ml.k_2;
import ml.o_2;
import ml.s_2;
import ml.y_2;

import vh.l_2;

import jl.b_2;

public interface ApiService {

    @o_2()
    b_2<vh.o_2> postWithHeaders(@y_2 String url, @j_2 Map<String, String> headers,
                                      @a_2 vh.o_2 body);

    @o_2()
    b_2<l_2> postJson(@y_2 String url, @a_2 vh.o_2 json);


    /**
     * This User-Agent is a fixed string in the annotation and changes only when edited here.
     */
    @e_2
    @k_2({"User-Agent: gloCOM GO Android v6.7.0+build.290"})
    @o_2()
    b_2<vh.o_2> postFormFields(@y_2 String url, @d_2 Map<String, String> params);

    /**
     * The {license} and {tenant} path placeholders are filled from the parameters of the same
     * names.
     */
    @f_2("branding/{license}")
    b_2<BrandingInfoResponse> getBranding(@s_2("license") String license, @j_2 Map<String, String> headers);

    @f_2("branding/{license}/{tenant}")
    b_2<BrandingInfoResponse> getBrandingForTenant(@s_2("license") String license, @s_2("tenant") String tenant, @j_2 Map<String, String> headers);
}
