package com.zenvavan.glocomgo.api;

import com.zenvavan.glocomgo.utils.HttpClientProvider;

import app.attachment.FeedbackApi;

import java.io.IOException;

import jl.u_2;

import ll.k_2;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class RetrofitFactory {

    public static FeedbackApi createFeedbackService(String baseUrl) {
        return createRetrofit(baseUrl).b(FeedbackApi.class);
    }

    private static HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                app.util.Logger.log("HttpLoggingInterceptor", message);
            }
        });
        // At NONE this interceptor logs nothing. Raising the level routes request and response
        // logs through the app Logger.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return loggingInterceptor;
    }

    /**
     * ResponseLogInterceptor is added first, so it wraps the logging interceptor and sees the
     * response after it.
     */
    private static OkHttpClient createHttpClient() {
       return HttpClientProvider.newBuilder()
                    .addInterceptor(new ResponseLogInterceptor())
                    .addInterceptor(createLoggingInterceptor())
                    .build();
    }

    /**
     * Every call builds a new OkHttpClient, so services from separate calls share no connections.
     */
    public static u_2 createRetrofit(String baseUrl) {
        return new u_2.b_2()
                .b(baseUrl)
                .f(createHttpClient())
                .a(k_2.f())
                .a(kl.a_2.f())
                .d();
    }

    public static ApiService createUploadService(String baseUrl) {
        return createRetrofit(baseUrl).b(ApiService.class);
    }

    public static class ResponseLogInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Response response = chain.proceed(chain.request());
            // string() reads the whole body into memory and consumes it. That is why a new body
            // with the same content type is built from the text before returning.
            String res = response.body().string();
            app.util.Logger.log("ResponseLogInterceptor", "response\n" + res);
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), res)).build();

        }
    }
}
