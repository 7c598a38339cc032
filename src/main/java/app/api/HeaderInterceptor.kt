/*
 * An OkHttp interceptor that rebuilds each request with two fixed headers, replacing any values
 * already set under those names, and passes it on down the chain.
 */
package app.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks every phone book request as a JSON request from the mobile client.
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("X-Client-Type", "android")
            .build()
        return chain.proceed(request)
    }
}
