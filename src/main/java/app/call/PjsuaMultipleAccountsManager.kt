/*
 * Tracks pjsua account ids and deletes those accounts. Every read and write of the id list runs on
 * one single-thread executor, so the plain ArrayList is only ever touched by that thread.
 * addAccountIdAndWait and deleteAllAccounts block the caller until their task has run, while
 * deleteAccount returns at once.
 */
package app.call

import app.util.Logger.log
import org.pjsip.Pjsua
import org.pjsip.utils.PjSipException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger

class PjsuaMultipleAccountsManager(
    private val pjsua: Pjsua,
) {
    private val logTag = "PjsuaMultipleAccountsManager"
    /**
     * Starts at -1 and is set back to -1 by deleteAllAccounts; nothing here increments it.
     */
    val accountIdCounter = AtomicInteger(-1)
    private val accountIds = arrayListOf<Int>()
    private val executor : Executor = Executors.newSingleThreadExecutor()

    fun addAccountIdAndWait(accountId: Int) {
        val futureTask = FutureTask {
            addAccountIdLocked(accountId)
        }

        executor.execute(futureTask)
        try {
            // Waits for the task to finish. Any failure is printed and swallowed, so the caller
            // carries on as if the id had been recorded.
            futureTask.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            e.printStackTrace()
        } catch (e: java.lang.InterruptedException) {
            e.printStackTrace()
        }
    }

    fun deleteAccount(accountId: Int) {
        // Not awaited, but a later deleteAllAccounts still runs after it on the same thread.
        executor.execute {
            deleteAccountLocked(accountId)
        }

    }

    fun deleteAllAccounts() {
        val futureTask = FutureTask {
            deleteAllAccountsLocked()
        }

        executor.execute(futureTask)
        try {
            futureTask.get()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun addAccountIdLocked(accountId: Int) {
        accountIds.add(accountId)
    }

    private fun deleteAccountLocked(accountId: Int) {
        try {
            log(logTag, "Delete account: with id $accountId")
            pjsua.accountDelete(accountId)
            log(logTag, "Delete account: deleted account with id $accountId")
            // Reached only when accountDelete succeeds, so an id whose deletion fails stays listed
            // for deleteAllAccounts. remove takes the value here, not an index.
            accountIds.remove(accountId)
            log(logTag, "Delete account: Accounts list after account deletion " + accountIds.toString())
        } catch (e: PjSipException) {
            log(logTag, "Delete account: unable to delete account " + accountId)
            e.printStackTrace()
        }
    }

    private fun deleteAllAccountsLocked() {
        log(logTag, "Delete all accounts")
        for (i in accountIds.indices) {
            try {
                log(logTag, "Delete all accounts: delete account with id " + accountIds.get(i))
                pjsua.accountDelete(accountIds[i])
                log(logTag, "Delete all accounts: deleted account " + accountIds[i])
            } catch (e: PjSipException) {
                log(logTag, "Delete all accounts: unable to delete account " + accountIds[i])
                e.printStackTrace()
            }
        }
        // Cleared even when some deletions failed, so those ids are no longer tracked.
        accountIds.clear()
        accountIdCounter.set(-1)
    }


}
