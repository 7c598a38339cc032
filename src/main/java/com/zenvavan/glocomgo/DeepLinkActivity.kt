/*
 * Handles a deep-link URI that opens this screen and turns it into a call, a static-conference
 * join or a dynamic-conference start. onCreate classifies the URI once, then registers as an
 * Observer of the app's connection status. Each status change is mapped to a local ConnectionState
 * that drives a progress bar, an icon and a status line through cross-fades. Only the move into
 * the connected state runs the chosen action, which either launches the call screen and finishes
 * or shows an error that closes the screen after three seconds. resolveActionType must run before
 * the first status update because the connected branch reads the lateinit actionType.
 */
package com.zenvavan.glocomgo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import com.snetconnect.mobile6.R
import app.notification.ConnectionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.pjsip.call.CallInfo
import org.pjsip.utils.PjSipException
import app.util.AppUtils
import app.util.Logger
import app.util.PhoneNumberUtils2
import java.util.Observable
import java.util.Observer

/**
 * Registered on App's connectionStatus observable, so update is called on every status
 * notification while the screen is started.
 */
class DeepLinkActivity : AppCompatActivity(), Observer {

    private lateinit var connectingProgressBar: ProgressBar
    private lateinit var connectionStateTextView: TextView
    private lateinit var connectionSuccessImageView: ImageView
    /**
     * Stays 0 until onCreate loads the platform medium animation time; both halves of every
     * cross-fade use it.
     */
    private var animationDuration: Int = 0

    // Enums
    private enum class ActionType {
        CALL,
        CREATE_DYNAMIC_CONF,
        JOIN_STATIC_CONF,
        NO_ACTION
    }

    private enum class ConnectionState {
        NO_NETWORK,
        PW_CONNECTING,
        CONNECTED,
        DISCONNECTED,
        NOT_LOGGED_IN
    }

    // Private variables
    private lateinit var actionType: ActionType
    /**
     * Null when the launching intent carries no data; every action handler then returns right
     * after setting its status text.
     */
    private var launchUri: Uri? = null

    private val logTag: String = DeepLinkActivity::class.java.simpleName

    /**
     * Query keys read from the URI: "number" for a call, "confNumber" for joining a conference,
     * and a repeated "numbers" key for a dynamic conference.
     */
    private val numberParam: String = "number"
    private val confNumberParam: String = "confNumber"
    private val numbersParam: String = "numbers"

    /**
     * Starts as DISCONNECTED, so the first NO_NETWORK, PW_CONNECTING or CONNECTED update always
     * passes the guards in the apply methods; repeats of the same state are then ignored.
     */
    private var connectionState: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * MainScope runs its coroutines on the main dispatcher, so UI changes made after an observer
     * callback land on the UI thread.
     */
    private var coroutineScope: CoroutineScope = MainScope()

    private val callPattern: Regex
    private val joinConfPattern: Regex
    private val createConfPattern: Regex

    init {
        callPattern = ".*://call\\?.*".toRegex()
        joinConfPattern = ".*://join-conf\\?.*".toRegex()
        createConfPattern = ".*://create-conf\\?.*".toRegex()
    }

    /**
     * Patterns are tried in the order call, join-conf, create-conf, and the first match wins; a
     * null URI or no match yields NO_ACTION, which only finishes the screen once connected.
     */
    private fun resolveActionType(launchUri: Uri?) {
        if (launchUri != null) {
            if (launchUri.toString().matches(callPattern)) {
                Logger.debug(logTag, "DeepLink call")
                actionType = ActionType.CALL
            } else if (launchUri.toString().matches(joinConfPattern)) {
                Logger.debug(logTag, "DeepLink join-conf")
                actionType = ActionType.JOIN_STATIC_CONF
            } else if (launchUri.toString().matches(createConfPattern)) {
                Logger.debug(logTag, "DeepLink create-conf")
                actionType = ActionType.CREATE_DYNAMIC_CONF
            } else {
                Log.e(logTag, "DeepLink invalid path prefix")
                actionType = ActionType.NO_ACTION
            }
        } else {
            Log.e(logTag, "DeepLink no path prefix")
            actionType = ActionType.NO_ACTION
        }
    }

    /**
     * Each branch defers its UI work to a main-scope coroutine instead of running it inline.
     * DISCONNECTED and NOT_LOGGED_IN share showDisconnectedState and differ only in the message,
     * so a logged-out status is stored as DISCONNECTED.
     */
    private fun setConnectionState(state: ConnectionState) {

        when (state) {
            ConnectionState.NO_NETWORK -> {
                coroutineScope.launch {
                    applyNoNetworkState()
                }
            }

            ConnectionState.PW_CONNECTING -> {
                coroutineScope.launch {
                    applyConnectingState()
                }
            }

            ConnectionState.CONNECTED -> {
                coroutineScope.launch {
                    applyConnectedState()
                }
            }

            ConnectionState.DISCONNECTED -> {
                coroutineScope.launch {
                    val message: String =
                        getString(R.string.pw_connection_error)

                    showDisconnectedState(message)
                }
            }

            ConnectionState.NOT_LOGGED_IN -> {
                coroutineScope.launch {
                    val message: String =
                        getString(R.string.app_logged_out)

                    showDisconnectedState(message)
                }
            }
        }
    }

    // Function updates connection state depending on the ConnectionStatus held by App
    private fun updateConnectionState() {
        // Checks run top to bottom and the first match wins. Code 0 with a network reason gives
        // NO_NETWORK even when logged out. Code 0 or -1 while logged out gives NOT_LOGGED_IN. Code
        // -1 while connecting gives PW_CONNECTING, even if registered. Code -1 with registered,
        // ready and encrypted all true gives CONNECTED. Any other non -1 code gives DISCONNECTED.
        // Code -1 in any other combination changes nothing.
        val connectionStatus: ConnectionStatus = App.getInstance().connectionStatus

        Logger.debug(logTag, "Updating connection state with $connectionStatus")

        if (connectionStatus.code == 0 &&
            (connectionStatus.reason == "Network not available" ||
                    connectionStatus.message == "Network is disconnected")
        ) {

            setConnectionState(ConnectionState.NO_NETWORK)

        } else if (
            (connectionStatus.code == 0 || connectionStatus.code == -1) &&
            App.getInstance().profile.isLoggedOut
        ) {

            setConnectionState(ConnectionState.NOT_LOGGED_IN)

        } else if (connectionStatus.code == -1 && connectionStatus.connecting) {

            setConnectionState(ConnectionState.PW_CONNECTING)

        } else if (connectionStatus.code == -1 &&
            connectionStatus.registered &&
            connectionStatus.ready &&
            connectionStatus.encrypted
        ) {

            setConnectionState(ConnectionState.CONNECTED)

        } else if (connectionStatus.code != -1) {

            setConnectionState(ConnectionState.DISCONNECTED)

        }
    }

    /**
     * The incoming view is made visible at alpha 0 and faded to 1, and the outgoing view fades to
     * 0 and becomes GONE when its animation ends. Setting a null listener on the incoming view
     * drops any GONE listener left from an earlier fade-out of the same view. Without that, the
     * old listener would hide the view as soon as it finished fading in.
     */
    private fun crossFadeViews(incomingView: View, outgoingView: View?) {
        incomingView.alpha = 0f
        incomingView.visibility = View.VISIBLE

        incomingView.animate()
            .alpha(1f)
            .setDuration(animationDuration.toLong())
            .setListener(null)

        outgoingView?.animate()
            ?.alpha(0f)
            ?.setDuration(animationDuration.toLong())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    outgoingView.visibility = View.GONE
                }
            })
    }

    /**
     * The progress bar is faded out only when it is showing; otherwise the warning icon simply
     * fades in.
     */
    private fun applyNoNetworkState() {
        if (connectionState != ConnectionState.NO_NETWORK) {
            connectionState = ConnectionState.NO_NETWORK

            connectionSuccessImageView.setImageResource(R.drawable.ic_warning_yellow)

            if (connectingProgressBar.visibility == View.VISIBLE) {
                crossFadeViews(connectionSuccessImageView, connectingProgressBar)
            } else {
                crossFadeViews(connectionSuccessImageView, null)
            }

            connectionStateTextView.text = getString(R.string.waiting_for_network)
        }
    }

    /**
     * The deep-link action runs here, and only on a transition into CONNECTED from another state,
     * so repeated connected notifications do not start it twice. If any call is already active, no
     * action runs; an error is shown and the screen closes after the delay.
     */
    private fun applyConnectedState() {
        if (connectionState != ConnectionState.CONNECTED) {
            connectionState = ConnectionState.CONNECTED

            connectionStateTextView.text = getString(R.string.connected)

            if (App.getInstance().pwService.countActiveCalls() > 0) {
                val msg = getString(R.string.already_in_call)
                showErrorState(msg)
            } else {
                when (actionType) {
                    ActionType.CALL -> {
                        handleCallAction(launchUri)
                    }

                    ActionType.JOIN_STATIC_CONF -> {
                        handleJoinStaticConf(launchUri)
                    }

                    ActionType.CREATE_DYNAMIC_CONF -> {
                        handleCreateDynamicConf(launchUri)
                    }

                    ActionType.NO_ACTION -> {
                        finishActivity()
                    }
                }
            }
        }
    }

    /**
     * Brings the progress bar in and fades the status icon out, leaving the icon GONE until a
     * later state shows it again.
     */
    private fun applyConnectingState() {
        if (connectionState != ConnectionState.PW_CONNECTING) {
            connectionState = ConnectionState.PW_CONNECTING

            crossFadeViews(connectingProgressBar, connectionSuccessImageView)

            connectionStateTextView.text = getString(R.string.connecting_please_wait)
        }
    }

    /**
     * Unlike the apply methods there is no guard, so every disconnected or logged-out notification
     * resets the icon and text and runs the fade again.
     */
    private fun showDisconnectedState(message: String) {
        connectionState = ConnectionState.DISCONNECTED

        connectionSuccessImageView.setImageResource(R.drawable.ic_red_error_24)

        connectionStateTextView.text = message

        if (connectingProgressBar.visibility == View.VISIBLE) {
            crossFadeViews(connectionSuccessImageView, connectingProgressBar)
        } else {
            crossFadeViews(connectionSuccessImageView, null)
        }
    }

    private fun handleCallAction(launchUri: Uri?) {
        setStatusText(getString(R.string.calling))
        if (launchUri == null) {
            return
        }
        val remoteNumber: String? = launchUri.getQueryParameter(numberParam)

        if (remoteNumber != null) {
            if (App.getInstance().prefs.getBoolean("useCallbackAlways", false)) {
                if (App.getInstance().hasTelephony()) {
                    if (App.getInstance().profile.formattedNumber.isEmpty()) {
                        val message = getString(R.string.missing_phone_number_message)

                        showErrorState(message)
                        return
                    }
                }

                startActivity(
                    OngoingCallActivity
                        .createMakeCallIntent(this, remoteNumber, "", true, false)
                )

                finish()
            } else {
                startActivity(
                    OngoingCallActivity
                        .createMakeCallIntent(this, remoteNumber, "", false, false)
                )
                finish()
            }
        } else {
            val message = getString(R.string.couldnt_extract_number)
            showErrorState(message)
        }
    }

    private fun handleJoinStaticConf(launchUri: Uri?) {
        setStatusText(getString(R.string.connecting_to_static_conf))

        if (launchUri == null) {
            return
        }

        val confNumber = launchUri.getQueryParameter(confNumberParam)

        if (confNumber != null) {
            // A null lookup result for the given number ends in the conference-ended error.
            val staticConfModel = App.getInstance().contactsStore.getConferenceByNumber(confNumber)
            Logger.debug(logTag, "Got conference $staticConfModel")
            if (staticConfModel != null) {
                val useCallback = App.getInstance().prefs.getBoolean("useCallbackAlways", false)
                // Being in the conference is decided by finding the profile's own extension in the
                // participant list, not by looking at local calls.
                val callActive = staticConfModel.findParticipant(App.getInstance().profile.extension) != null
                if (callActive) {
                    Logger.debug(logTag, "Already in conf")
                    try {
                        val activeCalls: List<CallInfo> =
                            App.getInstance().pwService.calls
                        Logger.debug(logTag, "Got calls $activeCalls")
                        var currentCallIsConf = false
                        for (activeCall in activeCalls) {
                            Logger.debug(logTag, "Session $activeCall")
                            // A local call belongs to the conference when the display form of its
                            // remote info equals the conference number. That call is then shown
                            // instead of placing a new one.
                            if (AppUtils.toDisplayNumber(activeCall.remoteInfo) == staticConfModel.number) {
                                // Current call is conf. Show ongoing call
                                Logger.debug(logTag, "StaticConf show ongoing call ")
                                startActivity(
                                    OngoingCallActivity.createShowCallIntent(
                                        this,
                                        activeCall.id
                                    )
                                )
                                finish()
                                currentCallIsConf = true

                            }
                        }


                        // No local call matched although the extension is a participant, so the
                        // same make-call intent as the not-joined branch is used.
                        if (!currentCallIsConf) {
                            Logger.debug(
                                logTag,
                                "StaticConf already in conf on other phone"
                            )
                            // Current call is not conf. Join conference
                            startActivity(
                                OngoingCallActivity.createMakeCallIntent(
                                    this,
                                    confNumber,
                                    staticConfModel.name,
                                    useCallback,
                                    true
                                )
                            )
                            finish()
                        }
                    } catch (e: PjSipException) {
                        e.printStackTrace()
                        val message = getString(R.string.error_starting_conference)
                        showErrorState(message)
                    }
                } else {
                    Logger.debug(logTag, "StaticConf make a call")
                    startActivity(
                        OngoingCallActivity.createMakeCallIntent(
                            this,
                            confNumber,
                            staticConfModel.name,
                            useCallback,
                            true
                        )
                    )
                    finish()
                }
            } else {
                val message = getString(R.string.conference_ended)
                showErrorState(message)
            }
        } else {
            val message = getString(R.string.error_starting_conference)
            showErrorState(message)
        }
    }

    /**
     * Unlike the other handlers, this one never finishes the screen itself. It posts an event and
     * leaves the screen open until onStop or another state change closes it.
     */
    private fun handleCreateDynamicConf(launchUri: Uri?) {
        setStatusText(getString(R.string.creating_dynamic_conf))

        if (launchUri == null) {
            return
        }

        Logger.debug(logTag, "Creating dynamic conference")

        // Parse parameters from Deep Link - each given param has same name - numbers, we iterate
        // through names to create an array of numbers
        val numbersList = launchUri.getQueryParameters(numbersParam)

        Logger.debug(logTag, "numbers $numbersList")

        // drop single-character numbers
        val validNumbers = numbersList.filter { it.length > 1 }

        // Create list of formatted numbers - we have to iterate through numbers to format them
        val numbersFormatted = ArrayList<String>()

        // Format if formatting is enabled, normalize number
        val autoNumberFormatting =
            App.getInstance().prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)
        // Formatting with pbxCountryPrefix happens only when AUTO_NUMBER_FORMATTING is on, the
        // number is longer than the user's extension, has no "*", passes isValidNumber for the
        // profile country, and the prefix is non-zero. Every other case just normalizes the raw
        // number. In all paths, a result that is blank after normalizing is dropped. With an
        // extension of "101", "101" is not longer than it and is only normalized.
        for (number in validNumbers) {
            if (autoNumberFormatting) {
                if (number.length > App.getInstance().profile.extension.length) {
                    if (!number.contains("*") && PhoneNumberUtils2.isValidNumber(
                            number,
                            App.getInstance().profile.countryCode
                        )
                    ) {
                        if (App.getInstance().profile.pbxCountryPrefix != 0) {
                            val formatted = PhoneNumberUtils2.formatNumber(
                                number,
                                App.getInstance().profile.countryCode,
                                App.getInstance().profile.pbxCountryPrefix
                            )
                            Logger.debug(logTag, "Formatted number: $formatted")
                            if (!formatted.isBlank() && formatted.isNotEmpty()) {
                                numbersFormatted.add(
                                    PhoneNumberUtils2.normalize(
                                        formatted
                                    )
                                )
                            }
                        } else {
                            val normalized = PhoneNumberUtils2.normalize(number)
                            if (!normalized.isBlank() && normalized.isNotEmpty()) {
                                numbersFormatted.add(normalized)
                            }
                        }
                    } else {
                        val normalized = PhoneNumberUtils2.normalize(number)
                        if (!normalized.isBlank() && normalized.isNotEmpty()) {
                            numbersFormatted.add(
                                PhoneNumberUtils2.normalize(
                                    number
                                )
                            )
                        }
                    }
                } else {
                    val normalized = PhoneNumberUtils2.normalize(number)
                    if (!normalized.isBlank() && normalized.isNotEmpty()) {
                        numbersFormatted.add(PhoneNumberUtils2.normalize(number))
                    }
                }
            } else {
                val normalized = PhoneNumberUtils2.normalize(number)
                if (!normalized.isBlank() && normalized.isNotEmpty()) {
                    numbersFormatted.add(PhoneNumberUtils2.normalize(number))
                }
            }
        }
        Logger.debug(logTag, "Dynamic conference participants numbers $numbersFormatted")

        // Create start conference event
        val startConference = PwEvents.StartConference()
        // The conference number is left empty and the video flag is set to true. Listeners on the
        // default EventBus take it from there, and an empty participant list is still posted.
        startConference.participantNumbers = numbersFormatted
        startConference.conferenceNumber = ""
        startConference.isVideo = true

        // Post event
        EventBus.getDefault().post(startConference)
    }

    /**
     * Does not change connectionState, so a later status change can still replace the error view
     * before the delayed finish runs three seconds later.
     */
    private fun showErrorState(message: String) {
        connectionSuccessImageView.setImageResource(R.drawable.ic_red_error_24)

        connectionStateTextView.text = message

        if (connectingProgressBar.visibility == View.VISIBLE) {
            crossFadeViews(connectionSuccessImageView, connectingProgressBar)
        } else {
            crossFadeViews(connectionSuccessImageView, null)
        }

        // Close the screen once the error has been shown for a while
        coroutineScope.launch {
            delay(3000)
            finish()
        }
    }

    private fun setStatusText(message: String) {
        connectionStateTextView.text = message
    }

    private fun finishActivity() {
        finish()
    }

    // Overridden methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deep_link)

        connectingProgressBar = findViewById(R.id.deep_link_connecting_progress_bar)
        connectionStateTextView = findViewById(R.id.deep_link_connecting_state_text_view)
        connectionSuccessImageView = findViewById(R.id.deep_link_connecting_success_image_view)

        // Read here because the resources are only available once the activity is created.
        animationDuration = resources.getInteger(android.R.integer.config_mediumAnimTime)

        launchUri = intent.data

        // Must come before the first updateConnectionState, because applyConnectedState reads
        // actionType.
        resolveActionType(launchUri)

        // java.util.Observable ignores an observer that is already registered, so the repeat in
        // onStart does not add a second entry.
        App.getInstance().connectionStatus.addObserver(this)
        updateConnectionState()
    }

    override fun onStart() {
        super.onStart()

        App.getInstance().connectionStatus.addObserver(this)
        // On first launch onStart follows onCreate, so the state is evaluated twice. The guarded
        // states ignore the repeat, while showDisconnectedState runs again.
        updateConnectionState()
    }

    override fun onStop() {
        super.onStop()

        // Stops status callbacks, then finishes, so this screen never resumes from the background
        // and a new deep link starts a fresh instance.
        App.getInstance().connectionStatus.deleteObserver(this)

        finish()
    }

    /**
     * May be called on whichever thread notifies the observable; setConnectionState moves the UI
     * work onto the main scope.
     */
    override fun update(o: Observable?, arg: Any?) {
        updateConnectionState()
    }
}
