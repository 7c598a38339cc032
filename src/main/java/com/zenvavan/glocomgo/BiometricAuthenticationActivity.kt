/*
 * Blocks the app behind a biometric or device-credential prompt that is shown as soon as the
 * screen is created. A successful check sets the app-wide biometricPending flag and closes the
 * screen, and onStart also closes it whenever that flag is already set. Errors meaning there is no
 * way to authenticate log the user out after two seconds. Other errors only show a toast and leave
 * the unlock button for a retry. Back must be pressed twice within three seconds to end the whole
 * process.
 */
package com.zenvavan.glocomgo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.util.Logger
import com.snetconnect.mobile6.R
import java.util.concurrent.Executor
import kotlin.system.exitProcess

class BiometricAuthenticationActivity : AppCompatActivity() {

    /**
     * True during the three seconds after a first back press; a second press in that window exits.
     */
    private var exitPending = false
    private val tag = BiometricAuthenticationActivity::class.java.simpleName
    private lateinit var mainThreadHandler: Handler
    private lateinit var authenticateWithBiometricView: View
    private lateinit var logOutView: View
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    private fun onUnlockClick(view: View) = showBiometricPrompt()

    /**
     * Finishes every activity in this task, then kills the process with status 0.
     */
    private fun exitApp() = finishAffinity().also { exitProcess(0) }

    private fun onLogOutClick(view: View) = App.instance.logOut(this)

    private fun showBiometricPrompt() = biometricPrompt.authenticate(promptInfo)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (exitPending) {
            exitApp()
        } else {
            exitPending = true
            Toast.makeText(this, getString(R.string.app_close_confirmation), Toast.LENGTH_SHORT)
                .show()
            // Re-arms the confirmation, so a later single press only warns again.
            mainThreadHandler.postDelayed({ exitPending = false }, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biometric_authentication)
        findViewById<TextView>(R.id.biometricAuthenticationTitleTextView).apply {
            text = String.format(
                getString(R.string.biometric_locked),
                getString(com.masoudss.lib.R.string.app_name)
            )
        }
        mainThreadHandler = Handler(Looper.getMainLooper())
        executor = ContextCompat.getMainExecutor(this)
        // Callbacks run on the main executor, so they may touch views and show toasts directly.
        biometricPrompt = BiometricPrompt(this, executor, BiometricCallback())
        // Device credentials are allowed as a fallback to biometrics, and no extra confirmation
        // tap is needed after a passive biometric match.
        promptInfo =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_unlock))
                .setSubtitle(getString(R.string.biometric_prompt_subtitle))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build()
        authenticateWithBiometricView =
            findViewById(R.id.biometricAuthenticationUnlockWithBiometricsView)
        logOutView = findViewById(R.id.biometricAuthenticationLogOutTextView)
        authenticateWithBiometricView.setOnClickListener { onUnlockClick(it) }
        logOutView.setOnClickListener { onLogOutClick(it) }
        // Prompts at once; the unlock view retries after a dismissal.
        showBiometricPrompt()
    }

    override fun onStart() {
        super.onStart()
        // If a previous success already set the flag, the screen closes instead of staying locked.
        if (App.instance.biometricPending) {
            finish()
        }
    }

    private inner class BiometricCallback : BiometricPrompt.AuthenticationCallback() {

        private fun showAuthFailure(isNotAvailable: Boolean) {
            if (isNotAvailable) {
                Toast.makeText(
                    this@BiometricAuthenticationActivity,
                    R.string.biometric_auth_not_available,
                    Toast.LENGTH_SHORT
                ).show()
                // The delay lets the toast show before logOut runs with this activity.
                mainThreadHandler.postDelayed({
                    App.instance.logOut(this@BiometricAuthenticationActivity)
                }, 2000)
            } else {
                Toast.makeText(
                    this@BiometricAuthenticationActivity,
                    R.string.biometric_auth_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            // Dismisses any prompt still showing before the failure is reported.
            biometricPrompt.cancelAuthentication()
            Logger.log(tag, "Biometric auth failed with errCode $errorCode")
            // Missing enrolled biometrics, missing hardware or no device credential can't be fixed
            // by retrying, so they lead to logout; cancellation or lockout codes only show the
            // failure toast.
            when (errorCode) {
                BiometricPrompt.ERROR_NO_BIOMETRICS ->
                    showAuthFailure(true)
                BiometricPrompt.ERROR_HW_NOT_PRESENT ->
                    showAuthFailure(true)
                BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ->
                    showAuthFailure(true)
                else ->
                    showAuthFailure(false)
            }
        }

        /**
         * A single unrecognised attempt leaves the prompt open for another try, so nothing more is
         * done.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            Logger.log(tag, "Biometric auth successful")
            App.instance.biometricPending = true
            finish()
        }
    }
}
