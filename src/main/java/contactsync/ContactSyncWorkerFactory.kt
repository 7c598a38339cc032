/*
 * A WorkManager factory that holds the sync's dependencies. It passes them in when the work
 * manager asks for SolsaBexContactsFetchWorker by class name.
 */
package contactsync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.api.SolsaBexApi
import app.chat.RecentDao
import app.contacts2.ContactMapper
import app.crypto.CredentialVault
import app.recent.RecentCallMigrator
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.workers.SolsaBexContactsFetchWorker
import dispatchers.AppDispatchers
import solsabex.SolsaBexDao

/**
 * Builds the phone book sync worker with what it needs (the work manager can only build workers
 * with a context and parameters). Other worker classes are left to the default factory (null).
 */
class ContactSyncWorkerFactory(
    private val solsaBexDao: SolsaBexDao,
    private val solsaBexApi: SolsaBexApi,
    private val dispatchers: AppDispatchers,
    private val profile: Profile,
    private val contactMapper: ContactMapper,
    private val recentDao: RecentDao
) : WorkerFactory() {

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // Matches on the fully qualified class name the work manager passes, taken from the class
        // itself, so moving or renaming the worker keeps the match.
        if (workerClassName != SolsaBexContactsFetchWorker::class.java.name) return null
        // Builds a new worker, with a new RecentCallMigrator, on every call; CredentialVault is
        // passed as the object itself.
        return SolsaBexContactsFetchWorker(
            solsaBexDao,
            solsaBexApi,
            CredentialVault,
            profile,
            RecentCallMigrator(),
            recentDao,
            appContext,
            workerParameters
        )
    }
}
