/*
 * Builds Retrofit clients for a given base URL, each backed by its own new OkHttp client. That
 * client logs every response body through app.util.Logger. The HttpLoggingInterceptor is also
 * attached, but at level NONE it logs nothing. The Scalars converter is registered before Gson, so
 * plain-text types are handled by Scalars and the rest fall through to Gson. Each create call
 * builds a fresh client, while ServiceProvider caches one service per URL.
 */
package com.zenvavan.glocomgo.api;

import com.zenvavan.glocomgo.utils.HttpClientProvider;

import app.attachment.FeedbackApi;

import java.io.IOException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class RetrofitFactory {

    public static FeedbackApi createFeedbackService(String baseUrl) {
        return createRetrofit(baseUrl).create(FeedbackApi.class);
    }

    private static HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                app.util.Logger.log("HttpLoggingInterceptor", message);
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return loggingInterceptor;
    }

    private static OkHttpClient createHttpClient() {
       return HttpClientProvider.newBuilder()
                    .addInterceptor(new ResponseLogInterceptor())
                    .addInterceptor(createLoggingInterceptor())
                    .build();
    }

    public static Retrofit createRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static ApiService createUploadService(String baseUrl) {
        return createRetrofit(baseUrl).create(ApiService.class);
    }

    public static class ResponseLogInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Response response = chain.proceed(chain.request());
            // string() reads the whole body into memory and consumes it. A new body is therefore
            // built from the same text so that callers can still read it.
            String res = response.body().string();
            app.util.Logger.log("ResponseLogInterceptor", "response\n" + res);
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), res)).build();

        }
    }
}
