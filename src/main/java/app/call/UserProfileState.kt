/*
 * Holds the signed-in user's profile and the call screen's flags, each in its own MutableStateFlow
 * exposed read-only, with the call duration also copied into a LiveData. Several flows carry two
 * meanings. smsEnabledFlow, meetingEnabledFlow, chatDisabledFlow and getPermissions return the
 * muted, ringing, connected and call-duration flows, so a write under either meaning changes both.
 * setUserProfile writes many fields in one call, and reset returns every field to its starting
 * value.
 */
package app.call

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of the call screen
 */
class UserProfileState {
    /**
     * Strings start empty and numbers start at 0, the same values that reset writes back.
     */
    private val userExtension = MutableStateFlow("")
    private val userAvatar = MutableStateFlow("")
    private val userName = MutableStateFlow("")
    private val presenceText = MutableStateFlow("")
    private val userId = MutableStateFlow(0)
    private val userRole = MutableStateFlow(0)
    private val ringing = MutableStateFlow(false)
    private val connected = MutableStateFlow(false)
    /**
     * Long.MAX_VALUE is both the starting value and the value reset writes back, so it is also the
     * permissions default.
     */
    private val callDuration = MutableStateFlow(Long.MAX_VALUE)
    /**
     * MutableLiveData.setValue must run on the main thread, so setCallDuration and reset must be
     * called there.
     */
    private val callDurationMutable = MutableLiveData(Long.MAX_VALUE)
    private val userState = MutableStateFlow(0)
    private val held = MutableStateFlow(false)
    private val muted = MutableStateFlow(false)
    private val recording = MutableStateFlow(false)
    private val videoEnabled = MutableStateFlow(false)
    private val speakerOn = MutableStateFlow(true)
    private val cameraOn = MutableStateFlow(true)
    private val available = MutableStateFlow(true)

    val userExtensionFlow = userExtension.asStateFlow()
    val userAvatarFlow = userAvatar.asStateFlow()
    val userNameFlow = userName.asStateFlow()
    val userIdFlow = userId.asStateFlow()
    val presenceTextFlow = presenceText.asStateFlow()
    val userRoleFlow = userRole.asStateFlow()
    val ringingFlow = ringing.asStateFlow()
    val connectedFlow = connected.asStateFlow()
    val callDurationFlow = callDuration.asStateFlow()
    val callDurationLive: LiveData<Long> = callDurationMutable
    val userStateFlow = userState.asStateFlow()
    val mutedFlow  = muted.asStateFlow()
    val recordingFlow = recording.asStateFlow()
    val heldFlow = held.asStateFlow()
    val videoEnabledFlow = videoEnabled.asStateFlow()
    val speakerOnFlow  = speakerOn.asStateFlow()
    val cameraOnFlow  = cameraOn.asStateFlow()
    val availableFlow = available.asStateFlow()

    // Named views of the flows above, by the profile values that Profile puts in them.
    fun smsEnabledFlow(): StateFlow<Boolean> = mutedFlow
    fun meetingEnabledFlow(): StateFlow<Boolean> = ringingFlow
    fun chatDisabledFlow(): StateFlow<Boolean> = connectedFlow
    fun getPermissions(): StateFlow<Long> = callDurationFlow

    /** Back to the starting values, as after a sign-out. */
    fun reset() {
        // This call also sets connected and muted to false, which is why reset does not clear them
        // itself.
        setUserProfile("", "", "", 0, 0, "", false, false, 0)
        // Goes through setCallDuration so the LiveData copy is reset too.
        setCallDuration(Long.MAX_VALUE)
        held.value = false
        recording.value = false
        videoEnabled.value = false
        ringing.value = false
        // These three go back to true, their starting values, unlike the other flags.
        speakerOn.value = true
        cameraOn.value = true
        available.value = true
    }

    fun setUserState(userState: Int) {
        this.userState.value = userState
    }

    fun setAvailable(available: Boolean) {
        this.available.value = available
    }

    fun setSpeakerOn(speakerOn: Boolean) {
        this.speakerOn.value = speakerOn
    }

    fun setCameraOn(cameraOn: Boolean) {
        this.cameraOn.value = cameraOn
    }


    fun setUserId(userId: Int) {
        this.userId.value = userId
    }

    fun setUserRole(userRole: Int) {
       this.userRole.value = userRole
    }

    fun setPresenceText(presenceText: String) {
        this.presenceText.value = presenceText
    }

    /**
     * Fields are assigned one at a time, so collectors may see a mix of old and new values in
     * between. Ringing, held, recording and media flags are left as they are.
     */
    fun setUserProfile(
        userExtension: String,
        userAvatar: String,
        userName: String,
        userId: Int,
        userRole: Int,
        presenceStatusText: String,
        chatDisabled : Boolean,
        smsEnabled: Boolean,
        userState: Int,
    ) {
        this.userExtension.value = userExtension
        this.userAvatar.value = userAvatar
        this.userName.value = userName
        this.userId.value = userId
        this.userRole.value = userRole
        presenceText.value = presenceStatusText
        // chatDisabled lands in connected and smsEnabled lands in muted. For example, a later
        // setConnected(false) after chatDisabled = true makes chatDisabledFlow read false.
        this.connected.value = chatDisabled
        this.muted.value = smsEnabled
        this.userState.value = userState
    }

    fun setUserAvatar(userAvatar: String) {
        this.userAvatar.value = userAvatar
    }

    fun setUserExtension(userExtension: String) {
        this.userExtension.value = userExtension
    }

    fun setUserName(userName: String) {
        this.userName.value = userName
    }

    /**
     * Muted, held and recording are left as they are.
     */
    fun enableMediaFlags() {

        videoEnabled.value = true
        speakerOn.value = true
        available.value = true
        cameraOn.value  = true
    }

    fun setCallDuration(callDuration: Long) {
        this.callDuration.value = callDuration
        callDurationMutable.value = callDuration
    }

    fun setRinging(ringing: Boolean) {
        // This value is also what meetingEnabledFlow reports.
        this.ringing.value = ringing
    }

    fun setConnected(connected: Boolean) {
        // This value is also what chatDisabledFlow reports.
        this.connected.value = connected
    }

    fun setMuted(muted: Boolean) {
         // This value is also what smsEnabledFlow reports.
         this.muted.value = muted
    }

    fun setHeld(held: Boolean) {
        this.held .value = held
    }

    fun setRecording(recording: Boolean) {
        this.recording.value = recording
    }



    fun setVideoEnabled(videoEnabled: Boolean) {
        this.videoEnabled.value = videoEnabled
    }
}
