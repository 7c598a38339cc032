/*
 * Assembles the contact and call collaborators from one App instance. Construction eagerly creates
 * the contact cache, the call utilities, an OkHttp client with a header interceptor and the API
 * bound to the profile's server address. The phone book repository is built only on first read,
 * while the call handler is built immediately. Both reuse the same database, profile and API
 * objects held here.
 */
package com.zenvavan.glocomgo

import app.call.CallUtilsImpl
import app.calls.CallbackDialogs
import app.contacts2.ContactCallHandler
import app.contacts2.DefaultContactCallHandler
import app.crypto.CredentialVault
import app.recent.RecentCallMigrator
import cache.ContactCache
import com.zenvavan.glocomgo.utils.HttpClientProvider
import okhttp3.OkHttpClient
import app.api.SolsaBexApi
import app.api.HeaderInterceptor
import ui.contacts.solsabex.SolsaBexRepository
import ui.contacts.solsabex.SolsaBexRepositoryContract

class AppComponents(app: App) {
    private val storage = ContactCache()
    private val client = CallUtilsImpl()
    private val helper = CallbackDialogs
    private val solsaBexDao = app.roomDatabase.contactDao
    private val environment = CredentialVault
    private val httpClient: OkHttpClient = HttpClientProvider.builder()
            .addInterceptor(
                HeaderInterceptor(),
            )
            .build()
    private val api =
        SolsaBexApi.create(app.profile.serverAddress, httpClient)

    /**
     * Lazy, so the vault's email and password are read on first access, not when this object is
     * constructed.
     */
    val phoneBookRepository: SolsaBexRepositoryContract by lazy {
        SolsaBexRepository(
            solsaBexDao = solsaBexDao,
            solsaBexApi = api,
            profile = app.profile,
            email = environment.getEmail(),
            password = environment.getPassword(),
            recentCallUtils = RecentCallMigrator(),
            recentDao = app.roomDatabase.smsDao,
        )
    }

    /**
     * Network availability and the logout flag are read once here and passed as values, so later
     * changes never reach this handler.
     */
    val syncController: ContactCallHandler =
        DefaultContactCallHandler(
            createExtensionInfoScreenInterface = storage,
            makeCallUtils = client,
            callBackUtil = helper,
            videoAllowed = app.isNetworkAvailable(),
            callFlag = app.profile.isLoggedOut,
        )
}
