/*
 * Builds the call options and voicemail block on the dashboard. It inflates one layout holding
 * four sub-blocks (callback, call forwarding, caller ID and voicemail) and wires their clicks,
 * then binds each block's views to LiveData from CallOptionsViewModel. attach must run first,
 * because every other method reaches the views through nullable fields it fills; before that, each
 * lookup yields null and all updates do nothing. The forced-callback switch writes the preference
 * and posts an EventBus event, and the repository's subscriber turns that event back into state
 * that flows to these observers.
 */
package app.calls.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dashboard2.DashboardModule
import app.util.Logger
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.main.MainActivity
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity
import com.snetconnect.mobile6.R
import org.greenrobot.eventbus.EventBus

/**
 * Acts as the voicemail adapter's click listener so that tapping a list row behaves like tapping
 * the whole voicemail block.
 */
class CallOptionsAndVoicemailModule(
    private val viewModel: CallOptionsViewModel,
    fragment: Fragment,
    private val lifecycleOwner: LifecycleOwner
) : DashboardModule(), VoicemailAdapter.ItemClickListener {
    /**
     * These views are found once in attach and stay null until it runs, so every use goes through
     * safe calls.
     */
    private var callbackModuleView: View? = null
    private var callForwardingModuleView: View? = null
    private var callerIdModuleView: View? = null
    private var voicemailModuleView: View? = null

    private val voicemailAdapter = VoicemailAdapter(this)

    /**
     * Routes every observation through observeAndTrack with the same owner, keeping one
     * registration point for all observers.
     */
    private fun <T> observeLiveData(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) =
        liveData.observeAndTrack(owner, observer)

    private fun bindCallbackClicks(context: Context) {
        callbackModuleView?.setOnClickListener {
            val intent = CountryAndPhoneActivity.newIntent(context)
            context.startActivity(intent)
        }

        // The new state is derived from the stored preference, not from the switch's own checked
        // state. For example, a stored true makes the switch unchecked and writes false. The
        // posted event makes the repository re-read the same key and publish the new value.
        callbackModuleView?.findViewById<SwitchCompat>(R.id.forceCallbackSwitch)?.run {
            setOnClickListener {
                val preferences = viewModel.preferences
                val isChecked = preferences.getBoolean("useCallbackAlways", false)
                setChecked(!isChecked)
                preferences.edit {
                    putBoolean("useCallbackAlways", !isChecked)
                }
                EventBus.getDefault().post(PwEvents.CallbackForcedChanged())
            }
        }
    }

    private fun observeCallbackState() {
        val subtitleTextView = callbackModuleView?.findViewById<TextView>(R.id.subtitleTextView)
        val enabledIndicatorView = callbackModuleView?.findViewById<ImageView>(R.id.toggleIndicator)

        observeLiveData(viewModel.callbackInfoTextLive, lifecycleOwner) { text ->
            subtitleTextView?.text = text
        }

        // forceCallbackLive can turn the indicator on or off. callbackSwitchEnabledLive below can
        // only turn it off, so a later true from that source does not re-enable it until
        // forceCallbackLive emits again.
        observeLiveData(viewModel.forceCallbackLive, lifecycleOwner) { enabled ->
            enabledIndicatorView?.isEnabled = enabled
        }

        observeLiveData(viewModel.callbackSwitchEnabledLive, lifecycleOwner) { enabled ->
            if (enabled == false) {
                enabledIndicatorView?.isEnabled = false
            }
        }
    }

    private fun observeCallerId() {
        val callerIdTextView = callerIdModuleView?.findViewById<TextView>(R.id.callerIdTextView)
        val callerIdSubtextTextView =
            callerIdModuleView?.findViewById<TextView>(R.id.callerIdSubtextTextView)

        // Only when the number equals the profile extension does the text become "name -
        // extension" and the explanatory subtext show. For example, extension 101 shows "name -
        // 101" with the subtext, while any other number shows alone without it.
        observeLiveData(viewModel.callerIdNumberLive, lifecycleOwner) { number ->
            if (number == viewModel.profileExtension) {
                callerIdTextView?.text = "${viewModel.profileName} - $number"
            } else {
                callerIdTextView?.text = number
            }

            if (number == viewModel.profileExtension) {
                callerIdSubtextTextView?.visibility = View.VISIBLE
            } else {
                callerIdSubtextTextView?.visibility = View.GONE
            }
        }
    }

    private fun showCallerIdDialog(fragment: Fragment) {
        val fragmentManager = fragment.childFragmentManager
        val callerIdDialog = CallerIdDialogFragment.newInstance()
        callerIdDialog.show(fragmentManager, "CallerIdDialogFragment")
    }

    private fun setupCallerIdClick(context: Context, fragment: Fragment) {
        callerIdModuleView?.setOnClickListener {
            // When settings are unavailable, the dialog is not opened and a network-connection
            // toast is shown instead. Call forwarding uses the same check.
            if (viewModel.isSettingsEnabled) {
                showCallerIdDialog(fragment)
            } else {
                Toast.makeText(
                    context,
                    R.string.check_network_connection,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun setupClickListeners(context: Context, fragment: Fragment) {
        bindCallbackClicks(context)
        setupForwardingClick(context, fragment)
        setupCallerIdClick(context, fragment)
        setupVoicemailClicks(context)
    }

    /**
     * This runs after the click setup, so the views already exist when the observers first deliver
     * values.
     */
    private fun bindAll(context: Context) {
        observeCallbackState()
        observeCallForwarding(context)
        observeCallerId()
        observeVoicemail()
    }

    private fun setupVoicemailClicks(context: Context) {
        val recyclerView =
            voicemailModuleView?.findViewById<RecyclerView>(R.id.voicemailRecyclerView)
        val noVoicemailTextView =
            voicemailModuleView?.findViewById<TextView>(R.id.noVoicemailTextView)

        // A click on the block opens the main activity through the voicemail intent, passing true
        // as its flag.
        voicemailModuleView?.setOnClickListener {
            context.startActivity(
                MainActivity.createVoicemailIntent(context, true)
            )
        }

        // Clicks inside the block are forwarded to the whole voicemail block
        recyclerView?.setOnClickListener {
            Logger.log(LOGTAG, "Clicking on recyclerView")
            (it.parent as View).performClick()
        }

        noVoicemailTextView?.setOnClickListener {
            Logger.log(LOGTAG, "Clicking on noVoicemail placeholder")
            (it.parent as View).performClick()
        }
    }

    private fun observeVoicemail() {
        val recyclerView =
            voicemailModuleView?.findViewById<RecyclerView>(R.id.voicemailRecyclerView)
        val noVoicemailTextView =
            voicemailModuleView?.findViewById<TextView>(R.id.noVoicemailTextView)
        val voicemailNumberTextView =
            voicemailModuleView?.findViewById<TextView>(R.id.voicemailNumberTextView)

        // The empty check reads the adapter's list after the assignment, so visibility always
        // matches what the adapter holds.
        observeLiveData(viewModel.itemsLive, lifecycleOwner) { voicemails ->
            voicemailAdapter.voicemails = voicemails

            if (voicemailAdapter.voicemails.isEmpty()) {
                recyclerView?.visibility = View.GONE
                noVoicemailTextView?.visibility = View.VISIBLE
            } else {
                recyclerView?.visibility = View.VISIBLE
                noVoicemailTextView?.visibility = View.GONE
            }
        }

        // A count of 3 shows " (3)" after the title. Zero or a negative count clears the text.
        observeLiveData(viewModel.badgeCountLive, lifecycleOwner) { count ->
            if (count > 0) {
                voicemailNumberTextView?.text = " ($count)"
            } else {
                voicemailNumberTextView?.text = ""
            }
        }
    }

    private fun setupVoicemailList(context: Context) {
        val recyclerView =
            voicemailModuleView?.findViewById<RecyclerView>(R.id.voicemailRecyclerView)
        val noVoicemailTextView =
            voicemailModuleView?.findViewById<TextView>(R.id.noVoicemailTextView)

        val voicemailTitleTextView =
            voicemailModuleView?.findViewById<TextView>(R.id.titleTextView)

        // The placeholder is shown and the list hidden until the first itemsLive emission decides
        // which one is visible.
        recyclerView?.visibility = View.GONE
        noVoicemailTextView?.visibility = View.VISIBLE

        voicemailTitleTextView?.text = context.getString(R.string.voicemail)

        val layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = voicemailAdapter
        recyclerView?.layoutManager = layoutManager
    }

    private fun setupForwardingClick(context: Context, fragment: Fragment) {
        callForwardingModuleView?.setOnClickListener {
            if (viewModel.isSettingsEnabled) {
                showCallForwardingDialog(fragment)
            } else {
                Toast.makeText(
                    context,
                    R.string.check_network_connection,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showCallForwardingDialog(fragment: Fragment) {
        val fragmentManager = fragment.childFragmentManager
        val callForwardingDialog = CallForwardingDialogFragment()
        callForwardingDialog.show(fragmentManager, "CallForwardingDialogFragment")
    }

    private fun observeCallForwarding(context: Context) {
        val powerImageView =
            callForwardingModuleView?.findViewById<ImageView>(R.id.powerImageView)
        val titleTextView = callForwardingModuleView?.findViewById<TextView>(R.id.titleTextView)
        val numberTextView =
            callForwardingModuleView?.findViewById<TextView>(R.id.callForwardingNumberTextView)
        val stateTextView = callForwardingModuleView?.findViewById<TextView>(R.id.stateTextView)

        // When the enhanced service is off, every view in the block, including the clickable block
        // itself, is disabled, which greys it out.
        observeLiveData(viewModel.forwardingEnhancedEnabledLive, lifecycleOwner) { enabled ->
            if (enabled == false) {
                stateTextView?.text = context.getString(R.string.disabled)
            } else {
                stateTextView?.text = context.getString(R.string.enabled)
            }

            powerImageView?.isEnabled = enabled
            callForwardingModuleView?.isEnabled = enabled
            titleTextView?.isEnabled = enabled
            numberTextView?.isEnabled = enabled
            stateTextView?.isEnabled = enabled
        }

        observeLiveData(viewModel.callForwardingTextLive, lifecycleOwner) { text ->
            numberTextView?.text = text
        }

        // Both this observer and the enhanced observer write the state text and the power icon, so
        // whichever emits last decides what is shown.
        observeLiveData(viewModel.callForwardingStateLive, lifecycleOwner) { enabled ->
            if (enabled == false) {
                stateTextView?.text = context.getString(R.string.disabled)
            } else {
                stateTextView?.text = context.getString(R.string.enabled)
            }

            powerImageView?.isEnabled = enabled
        }
    }

    override fun onItemClick() {
        Logger.log(LOGTAG, "Voicemail block click")

        // This reuses the block's click handler, so opening voicemail is defined in one place.
        voicemailModuleView?.performClick()
    }

    override fun attach(context: Context, fragmentContainer: ViewGroup, fragment: Fragment) {
        Logger.log(LOGTAG, "create: ")

        // The layout is inflated with attachToRoot set to true, which returns the container
        // itself. The lookups below therefore search the whole container, not only the new layout.
        val inflater = context.getSystemService("layout_inflater") as LayoutInflater
        val fragmentLayoutView =
            inflater.inflate(R.layout.dashboard_module_call_options, fragmentContainer, true)

        callbackModuleView = fragmentLayoutView.findViewById(R.id.callbackModuleView)
        callForwardingModuleView = fragmentLayoutView.findViewById(R.id.callForwardingModuleView)
        callerIdModuleView = fragmentLayoutView.findViewById(R.id.callerIdModuleView)
        voicemailModuleView = fragmentLayoutView.findViewById(R.id.voicemailModuleView)

        // The order matters: the list and adapter are set up first, then the clicks are wired,
        // then the LiveData is bound.
        setupVoicemailList(context)
        setupClickListeners(context, fragment)
        bindAll(context)
    }

    companion object {
        private const val LOGTAG = "CallOptionsAndVoicemail"
    }
}
