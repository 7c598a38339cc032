/*
 * Shows the licences list and swaps in a detail screen when the list reports a selection. The list
 * fragment calls onLicenceSelected through LicencesListener. The detail fragment then reports its
 * title back through setTitle, and that title is shown in the action bar. The list is added only
 * on a fresh start. The detail is pushed onto the back stack, so back or up returns to the list.
 */
package com.zenvavan.glocomgo.ui.settings.licences

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.commit
import app.binding.BaseFragmentContainerBinding
import app.licences.LicenceDetailFragment
import app.licences.LicencesFragment
import com.snetconnect.mobile6.R

class LicencesActivity : AppCompatActivity(), LicencesFragment.LicencesListener,
    LicenceDetailFragment.TitleListener {
    /**
     * Called by the detail fragment through TitleListener; nothing happens if no action bar has
     * been set.
     */
    override fun setTitle(appBarTitle: String) {
        supportActionBar?.title = appBarTitle
    }

    /**
     * Assigned at the end of onCreate; onLicenceSelected reads its id, so a selection before
     * onCreate finishes would throw.
     */
    private lateinit var fragmentContainer: FragmentContainerView

    override fun onLicenceSelected() {
        supportFragmentManager.commit {
            // The four animations are enter, exit, pop-enter and pop-exit; the last two play when
            // the back stack is popped.
            setCustomAnimations(
                R.anim.slide_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.slide_out
            )
            setReorderingAllowed(true)
            // Keeping the replaced list on the back stack lets back or up pop the detail and show
            // the list again.
            addToBackStack(null)
            replace(fragmentContainer.id, LicenceDetailFragment.newInstance())
        }
    }

    companion object IntentFactory {
        fun createIntent(context: Context): Intent {
            return Intent(context, LicencesActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding: BaseFragmentContainerBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_licences)
        setSupportActionBar(binding.appBar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // On recreation the fragment manager restores the existing list, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add(binding.fragmentContainer.id, LicencesFragment.newInstance())
            }
        }

        fragmentContainer = binding.fragmentContainer
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up is routed to back so that it first pops the detail screen and only finishes the
        // activity from the list.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
