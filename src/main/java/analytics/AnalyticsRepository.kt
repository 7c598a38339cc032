/*
 * One method per reported event; a caller invokes the method that matches what happened, and the
 * parameters carry its variant, such as whether a call started from chat or was a conference.
 */
package analytics

import com.zenvavan.glocomgo.fcm.FcmAction

/**
 * The analytics events that the app reports; FirebaseAnalyticsTracker sends them to Firebase Analytics.
 */
interface AnalyticsRepository {
    fun meetingJoined(joinedByNumber: Boolean)
    fun meetingCreated(meetingType: Int)
    fun smsSent()
    fun addFavoriteContact()
    fun callTransfer(isDirect: Boolean)
    fun callCallbackInit()
    /**
     * action is nullable, so a recording event can be reported without one.
     */
    fun callRecording(action: FcmAction?)
    fun callOutgoing(fromChat: Boolean, isConference: Boolean)
    fun chatMarkConversationUnread()
    fun chatFileSent()
    fun meetingUpdated()
    fun chatTextSent()
    fun callIncoming()
    fun callSwitchDevice()
    fun meetingStarted(fromChat: Boolean)
    fun chatPinMessage()
    fun callForwardingUpdated()
    fun chatVoiceSent()
    fun callCallerIdUpdated()
    fun chatMuteConversation()
    fun chatPinConversation()
}
