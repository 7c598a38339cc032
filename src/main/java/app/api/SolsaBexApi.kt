/*
 * A Retrofit interface with its factory: create builds a client on the given OkHttpClient with
 * Gson conversion, and query returns the response body parsed as SolsaBex.
 */
package app.api

import app.phonebook.SolsaBex
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The server's central phone book. One request returns the global and the personal contacts
 * changed since `start` (a UTC timestamp in seconds; empty for everything), for the user whose
 * credentials are given.
 */
interface SolsaBexApi {

    /**
     * format defaults to json, the form the Gson converter reads.
     */
    @GET("phonebook/contacts")
    suspend fun query(
        @Query("user") user: String,
        @Query("password") password: String?,
        @Query("format") format: String = "json",
        @Query("start") start: String
    ): SolsaBex

    companion object {
        /**
         * The address is the one typed at login, with or without a scheme; https is the default.
         */
        @JvmStatic
        fun create(serverAddress: String?, httpClient: OkHttpClient): SolsaBexApi {
            var baseUrl = serverAddress ?: ""
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                baseUrl = "https://$baseUrl"
            }
            // Retrofit rejects a base URL that doesn't end in a slash, so one is appended when
            // missing.
            if (!baseUrl.endsWith("/")) baseUrl += "/"
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SolsaBexApi::class.java)
        }
    }
}
