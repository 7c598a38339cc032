/*
 * Hosts the phone settings screens in one fragment container. The secondary settings screen is the
 * base. The dialer contact-sources screen is pushed when a fragment calls openSourcesScreen
 * through PhoneSettingsHost. Each back stack change updates the action bar title to match the
 * fragment now shown. The account manager is initialised in onCreate and released only when the
 * activity is not being recreated for a configuration change.
 */
package com.zenvavan.glocomgo.ui.settings.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import app.binding.PhoneSettingsBinding
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import phone.settings.PhoneSettingsDialerFragment
import phone.settings.PhoneSettingsHost
import phone.settings.PhoneSettingsSecondaryFragment

class PhoneSettingsActivity : AppCompatActivity(), PhoneSettingsHost {
    companion object IntentFactory {
        fun createIntent(context: Context): Intent {
            return Intent(context, PhoneSettingsActivity::class.java)
        }

        /**
         * Inspects whichever fragment now sits in the container; any other fragment type, or an
         * empty container, leaves the title unchanged.
         */
        private fun updateActionBarTitle(activity: PhoneSettingsActivity) {
            when (activity.supportFragmentManager.findFragmentById(activity.binding.fragmentContainer.id)) {
                is PhoneSettingsSecondaryFragment -> {
                    activity.supportActionBar?.title = activity.getString(R.string.phone)
                }

                is PhoneSettingsDialerFragment -> {
                    activity.supportActionBar?.title =
                        activity.getString(R.string.dialer_contacts_sources)
                }
            }
        }
    }

    private lateinit var binding: PhoneSettingsBinding

    /**
     * Adding to the back stack lets back or up pop the sources screen and return to the secondary
     * screen.
     */
    private fun showContactSources() {
        supportFragmentManager.commit {
            setReorderingAllowed(true)
            addToBackStack(null)
            replace(binding.fragmentContainer.id, PhoneSettingsDialerFragment.newInstance())
        }
    }

    /**
     * Not added to the back stack, so this is the base screen; back from it finishes the activity.
     */
    private fun showPhoneSettings() {
        supportFragmentManager.commit {
            setReorderingAllowed(true)
            replace(binding.fragmentContainer.id, PhoneSettingsSecondaryFragment.newInstance())
        }
    }

    override fun openSourcesScreen() {
        showContactSources()
    }

    /**
     * Example: with the sources screen open, the count is 1, so back pops to settings; at 0, the
     * default handling finishes the activity.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PhoneSettingsBinding.inflate(layoutInflater)
        setContentView(binding.rootView)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = getString(R.string.phone)

        // On recreation the fragment manager restores the current screen, so replacing it here
        // would throw away the sources screen.
        if (savedInstanceState == null) {
            showPhoneSettings()
        }

        // The title set above covers the first screen; later changes are tracked here each time
        // the back stack grows or shrinks.
        supportFragmentManager.addOnBackStackChangedListener {
            updateActionBarTitle(this)
        }

        App.instance.pjsipManager.initAccountManager()
    }

    override fun onDestroy() {
        // During a configuration change the release is skipped, and the recreated activity's
        // onCreate calls initAccountManager again.
        if (!isChangingConfigurations) {
            App.instance.pjsipManager.releaseAccountManager()
        }

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Up goes through onBackPressed, so it pops the sources screen before finishing the
            // activity.
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
