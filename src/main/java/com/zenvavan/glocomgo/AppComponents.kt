package com.zenvavan.glocomgo

import app.calls.CallbackDialogs
import app.contacts2.ContactCallHandler
import app.contacts2.DefaultContactCallHandler
import app.crypto.CredentialVault
import app.recent.RecentCallMigrator
import cache.ContactCache
import com.zenvavan.glocomgo.utils.HttpClientProvider
import okhttp3.OkHttpClient
import phonebookapi.SolsaBexApi
import phonebookapi.HeaderInterceptor
import sync.SyncClient
import ui.contacts.solsabex.SolsaBexRepository
import ui.contacts.solsabex.PhoneBookRepository

/**
 * Everything is built eagerly at construction except the phone book repository, which is built on
 * first access.
 */
class AppComponents(app: App) {
    private val storage = ContactCache()
    private val client = SyncClient()
    private val helper = CallbackDialogs
    private val solsaBexDao = app.roomDatabase.solsaBexDao()
    private val environment = CredentialVault
    private val httpClient: OkHttpClient = HttpClientProvider.builder()
            .addInterceptor(
                HeaderInterceptor(),
            )
            .build()
    /**
     * The server address is read only once, here; a later profile change does not reach this api.
     */
    private val api =
        SolsaBexApi.create(app.profile.serverAddress, httpClient)

    /**
     * The credentials are read from the vault on first access, not when AppComponents is
     * constructed.
     */
    val phoneBookRepository: PhoneBookRepository by lazy {
        SolsaBexRepository(
            dao = solsaBexDao,
            api = api,
            profile = app.profile,
            user = environment.getEmail(),
            pass = environment.getPassword(),
            migrator = RecentCallMigrator(),
            recentDao = app.roomDatabase.recentDao(),
        )
    }

    /**
     * isNetworkAvailable() is called once, while AppComponents is being constructed, and its
     * result is passed in.
     */
    val syncController: ContactCallHandler =
        DefaultContactCallHandler(
            cache = storage,
            client = client,
            dialogs = helper,
            isNetworkAvailable = app.isNetworkAvailable(),
            isLoggedOut = app.profile.isLoggedOut,
        )
}
