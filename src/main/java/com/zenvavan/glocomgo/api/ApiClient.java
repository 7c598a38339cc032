/*
 * Lazily builds one shared Retrofit FileService aimed at the user's configured server. An OkHttp
 * interceptor adds a basic-auth header, built from the CredentialVault email and password, to
 * every request. getInstance creates the instance on first use and reuses it until reset() clears
 * it. The next getInstance then rebuilds it with the credentials and server address current at
 * that time. The other getters expose the header, base URL and client, and build file URLs on the
 * same base.
 */
package com.zenvavan.glocomgo.api;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.HttpClientProvider;

import java.io.IOException;

import app.crypto.CredentialVault;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Provide a http client
 */
public class ApiClient {

    /**
     * Read and written only inside the synchronized static methods, so access is guarded by the
     * class lock.
     */
    private static ApiClient instance;
    private String authHeader;
    private FileService fileService;
    private OkHttpClient httpClient;
    private String baseUrl;

    /**
     * Initialize the http client
     */
    public ApiClient() {
        CredentialVault instance = CredentialVault.INSTANCE;
        // Credentials.basic yields "Basic " plus Base64 of "email:password". It is computed once
        // per instance, so changed credentials take effect only after reset().
        authHeader = Credentials.basic(instance.getEmail(), instance.getPassword());
        httpClient = HttpClientProvider.newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        // The URL is rebuilt without changes; the only change to the request is
                        // the added header.
                        HttpUrl urlWithParams = originalRequest.url().newBuilder().build();
                        Request requestWithHeaders = originalRequest.newBuilder()
                                .url(urlWithParams)
                                .addHeader("Authorization", authHeader)
                                .build();
                        return chain.proceed(requestWithHeaders);
                    }
                })
                .build();

        // A null server address becomes the empty string.
        baseUrl = App.getInstance().profile.getServerAddress() == null ? "" : App.getInstance().profile.getServerAddress();
        if(!baseUrl.contains("https://")) {
            baseUrl = "https://"+baseUrl;
        }

        fileService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
               .build()
                .create(FileService.class);
    }

    /**
     * Only drops the cached instance; the next getInstance call constructs a fresh client.
     */
    public synchronized static void reset() {
        instance = null;
    }

    /**
     * @return Current instance or new ApiClient
     */
    public synchronized static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * This method returns the fileService
     *
     * @return {@link #fileService}
     */
    public FileService fileService() {
        return fileService;
    }

    /**
     * This method returns authHeader
     *
     * @return {@link #authHeader}
     */
    public String authHeader() {
        if (authHeader == null) {
            fileService();
        }
        return authHeader;
    }

    /**
     * This method returns the baseUrl
     *
     * @return {@link #baseUrl}
     */
    public String baseUrl() {
        if (baseUrl == null) {
            fileService();
        }
        return baseUrl;
    }

    /**
     * This method returns the url for get file
     *
     * @param name - file id
     * @return file url
     */
    public String fileUrl(String name) {
        return baseUrl() + "/fss/file?id=" + name;
    }

    /**
     * This method returns the curent http client
     *
     * @return {@link #httpClient}
     */
    public OkHttpClient httpClient() {
        if (httpClient == null) {
            fileService();
        }
        return httpClient;
    }

}
