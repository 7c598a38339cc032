/*
 * Declares Retrofit calls that post JSON or form fields to caller-supplied URLs. It also declares
 * calls that fetch branding information for a license, optionally per tenant, with caller-supplied
 * headers. RetrofitFactory builds implementations of it against a given base URL.
 */
package com.zenvavan.glocomgo.api;

import java.util.Map;

import app.branding.BrandingInfoResponse;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;

public interface ApiService {

    @POST
    Call<JsonObject> postWithHeaders(@Url String url, @HeaderMap Map<String, String> headers,
                                      @Body JsonObject body);

    @POST
    Call<JsonElement> postJson(@Url String url, @Body JsonObject json);


    /**
     * The map is sent as a form-encoded body, and the fixed User-Agent header is added to every
     * such request.
     */
    @FormUrlEncoded
    @Headers({"User-Agent: gloCOM GO Android v6.7.0+build.290"})
    @POST
    Call<JsonObject> postFormFields(@Url String url, @FieldMap Map<String, String> params);

    /**
     * The relative path resolves against the base URL, with the license value filling the path
     * segment.
     */
    @GET("branding/{license}")
    Call<BrandingInfoResponse> getBranding(@Path("license") String license, @HeaderMap Map<String, String> headers);

    @GET("branding/{license}/{tenant}")
    Call<BrandingInfoResponse> getBrandingForTenant(@Path("license") String license, @Path("tenant") String tenant, @HeaderMap Map<String, String> headers);
}
