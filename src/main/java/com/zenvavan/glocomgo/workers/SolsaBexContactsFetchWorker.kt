/*
 * Periodic job that pulls contacts changed since the last sync from SolsaBexApi using the stored
 * email and password. It stores them through solsaBexDao, advances the profile's sync timestamp
 * and then refreshes names in recent calls. A null fetch result or an IOException fails the run
 * without moving the timestamp. The companion builds the daily request the job runs under.
 */
package com.zenvavan.glocomgo.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkerParameters
import app.api.SolsaBexApi
import solsabex.SolsaBexDao
import com.zenvavan.glocomgo.pw.model.Profile
import app.contacts2.ContactMapper
import app.crypto.CredentialVault
import app.chat.RecentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.recent.RecentCallMigrator
import java.io.IOException
import java.util.concurrent.TimeUnit

class SolsaBexContactsFetchWorker(
    private val solsaBexDao: SolsaBexDao,
    private val solsaBexApi: SolsaBexApi,
    private val credentialsCrypto: CredentialVault,
    private val profile: Profile,
    private val recentCallUtils: RecentCallMigrator,
    private val recentDao: RecentDao,
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            // The time is taken in seconds before the fetch, so anything that changes while the
            // request is running falls at or after the saved sync point.
            val utcTimestampSeconds = System.currentTimeMillis() / 1000

            val contats = ContactMapper.fetchSolsaBexContacts(
                solsaBexApi,
                credentialsCrypto.getEmail(),
                credentialsCrypto.getPassword(),
                profile.solsaBexSyncTimestamp
            ) ?: return Result.failure()

            withContext(Dispatchers.IO) {
                // An empty result still advances the timestamp and reruns the name migration. The
                // migration runs after the insert, so recent calls can pick up the new contacts.
                if (contats.isNotEmpty()) {
                    solsaBexDao.insertContactsWithNumbers(contats)
                }

                profile.solsaBexSyncTimestamp = utcTimestampSeconds
                profile.save()

                recentCallUtils.migrateRecentNames(recentDao)
            }

            Result.success()
        } catch (e: IOException) {
            Result.failure()
        }
    }

    companion object {
        private val unmeteredConstraints = Constraints.Builder().apply {
            setRequiredNetworkType(NetworkType.UNMETERED)
        }.build()

        fun buildPeriodicRequest(): PeriodicWorkRequest {
            val periodicWorkBuilder = PeriodicWorkRequest.Builder(
                SolsaBexContactsFetchWorker::class.java,
                24, TimeUnit.HOURS
            ).apply {
                // The job runs only on an unmetered network, once every 24 hours, and first runs
                // after a 5-minute delay.
                setConstraints(unmeteredConstraints)
                setInitialDelay(5, TimeUnit.MINUTES)
            }

            return periodicWorkBuilder.build()
        }
    }
}
