/*
 * Shows one switch for a meeting join-link setting, backed by a view model built from the app's
 * profile manager. A click on the switch sends its checked state to the view model. The view
 * model's enabled value is written back into the switch. The factory is created in onCreate and
 * must exist before the view model is first read. The profile manager is initialised in onCreate
 * and released in onDestroy.
 */
package com.zenvavan.glocomgo.ui.settings.meeting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import app.binding.RalvoTorBinding
import ralvotor.RalvoTorActivityViewModel
import ralvotor.RalvoTorViewModelFactory

class RalvoTorActivity : AppCompatActivity() {
    companion object IntentFactory {
        fun createIntent(context: Context): Intent {
            return Intent(context, RalvoTorActivity::class.java)
        }

        /**
         * Runs after the click has already toggled the switch, so isChecked holds the new state.
         */
        private fun onSwitchClicked(activity: RalvoTorActivity, view: View) {
            activity.viewModel.setEnabled(activity.binding.joinLinkSwitch.isChecked)
        }

        /**
         * Setting isChecked in code does not fire the click listener, so this update does not call
         * setEnabled again.
         */
        private fun applyToggleState(activity: RalvoTorActivity, enabled: Boolean) {
            activity.binding.joinLinkSwitch.isChecked = enabled
        }
    }

    /**
     * Assigned in onCreate; the lazy reads it only on the first viewModel access, so touching
     * viewModel earlier throws.
     */
    private lateinit var ralvoTorActivityViewModelFactory: RalvoTorViewModelFactory
    /**
     * The factory lambda is consulted only when the view model store has no instance yet;
     * otherwise the stored view model is reused.
     */
    private val viewModelLazy =
        ViewModelLazy(RalvoTorActivityViewModel::class, { viewModelStore }, { ralvoTorActivityViewModelFactory })
    private val viewModel get() = viewModelLazy.value

    private lateinit var binding: RalvoTorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = RalvoTorBinding.inflate(layoutInflater)
        setContentView(binding.rootView)

        binding.joinLinkTitleTextView.typeface = App.getInstance().boldTypeface

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = getString(R.string.meetings)

        // Initialisation must come before getProfileManager; the !! throws if that call still
        // returns null.
        App.getInstance().pjsipManager.initProfileManager()
        val profileHolder = App.getInstance().pjsipManager.getProfileManager()!!

        ralvoTorActivityViewModelFactory = RalvoTorViewModelFactory(profileHolder)
        binding.joinLinkSwitch.setOnClickListener { onSwitchClicked(this, it) }

        // Bound to this activity's lifecycle, so the switch is set from the current value once the
        // activity starts.
        viewModel.enabled.observe(this) { applyToggleState(this, it) }
    }

    /**
     * Runs on every destroy, including recreation after a configuration change; the next onCreate
     * initialises the profile manager again.
     */
    override fun onDestroy() {
        App.getInstance().pjsipManager.releaseProfileManager()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Up finishes the screen directly instead of going through back handling.
            finish()

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
