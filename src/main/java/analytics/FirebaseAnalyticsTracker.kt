/*
 * Translates each AnalyticsRepository call into one FirebaseAnalytics.logEvent with a fixed event
 * name and a Bundle of parameters. Boolean flags are sent as the integers 1 or 0, and categorical
 * choices go under the shared "type" key as short strings. The only state is the injected
 * FirebaseAnalytics instance, so the methods are independent and can be called in any order.
 */
package analytics

import android.os.Bundle
import com.zenvavan.glocomgo.fcm.FcmAction
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsTracker(
    private val analytics: FirebaseAnalytics
) : AnalyticsRepository {

    companion object {

        /**
         * Parameter keys. KEY_TYPE is reused by meetingCreated, callTransfer and callRecording, so
         * its meaning depends on the event it is attached to.
         */
        private const val KEY_JOINED_BY_NUMBER = "joinedByNumber"
        private const val KEY_FROM_CHAT = "fromChat"
        private const val KEY_TYPE = "type"
        private const val KEY_IS_CONFERENCE = "isConference"

        /**
         * Strings stored under KEY_TYPE: instant and scheduled for meetings, direct and supervised
         * for transfers.
         */
        private const val VALUE_INSTANT = "instant"
        private const val VALUE_SCHEDULED = "scheduled"
        private const val VALUE_DIRECT = "direct"
        private const val VALUE_SUPERVISED = "supervised"

        /**
         * Event names as they appear in Firebase reports. Renaming one starts a separate event
         * there instead of continuing the existing one.
         */
        private const val EVENT_ADD_FAVORITE_CONTACT = "add_favorite_contact"
        private const val EVENT_CALL_CALLBACK_INITIATED = "call_callback_init"
        private const val EVENT_CALL_CALLER_ID_UPDATED = "call_caller_id_updated"
        private const val EVENT_CALL_FORWARDING_UPDATED = "call_forwarding_updated"
        private const val EVENT_CALL_INCOMING = "call_incoming"
        private const val EVENT_CALL_OUTGOING = "call_outgoing"
        private const val EVENT_CALL_TRANSFER = "call_transfer"
        private const val EVENT_CHAT_CONVERSATION_MARK_UNREAD = "chat_mark_conversation_unread"
        private const val EVENT_CHAT_CONVERSATION_MUTE_CHANGED = "chat_mute_conversation"
        private const val EVENT_CHAT_CONVERSATION_PIN_CHANGED = "chat_pin_conversation"
        private const val EVENT_CHAT_FILE_SENT = "chat_file_sent"
        private const val EVENT_CHAT_MESSAGE_PIN_CHANGED = "chat_pin_message"
        private const val EVENT_CHAT_TEXT_SENT = "chat_text_sent"
        private const val EVENT_CHAT_VOICE_SENT = "chat_voice_sent"
        private const val EVENT_MEETING_CREATED = "meeting_created"
        private const val EVENT_MEETING_JOINED = "meeting_joined"
        private const val EVENT_MEETING_STARTED = "meeting_started"
        private const val EVENT_MEETING_UPDATED = "meeting_updated"
        private const val EVENT_SMS_MESSAGE_SENT = "sms_message_sent"
        private const val EVENT_SWITCH_DEVICE = "call_switch_device"
        private const val EVENT_CALL_RECORDING = "call_recording"
    }

    /**
     * Sends the flag as an int, so joinedByNumber = true gives joinedByNumber=1.
     */
    override fun meetingJoined(joinedByNumber: Boolean) {
        analytics.logEvent(EVENT_MEETING_JOINED, Bundle().apply {
            putInt(KEY_JOINED_BY_NUMBER, if (joinedByNumber) 1 else 0)
        })
    }

    /**
     * Only meetingType 1 (scheduled) and 2 (instant) add a type parameter. Any other number logs
     * the event with an empty Bundle.
     */
    override fun meetingCreated(meetingType: Int) {
        analytics.logEvent(EVENT_MEETING_CREATED, Bundle().apply {
            when (meetingType) {
                1 -> putString(KEY_TYPE, VALUE_SCHEDULED)
                2 -> putString(KEY_TYPE, VALUE_INSTANT)
            }
        })
    }

    /**
     * Events without details still pass an empty Bundle rather than null.
     */
    override fun smsSent() {
        analytics.logEvent(EVENT_SMS_MESSAGE_SENT, Bundle())
    }

    override fun addFavoriteContact() {
        analytics.logEvent(EVENT_ADD_FAVORITE_CONTACT, Bundle())
    }

    /**
     * False maps to supervised, so every transfer carries a type value.
     */
    override fun callTransfer(isDirect: Boolean) {
        analytics.logEvent(EVENT_CALL_TRANSFER, Bundle().apply {
            putString(KEY_TYPE, if (isDirect) VALUE_DIRECT else VALUE_SUPERVISED)
        })
    }

    override fun callCallbackInit() {
        analytics.logEvent(EVENT_CALL_CALLBACK_INITIATED, Bundle())
    }

    /**
     * If action is null or its value is null, the event is logged with no type parameter.
     */
    override fun callRecording(action: FcmAction?) {
        analytics.logEvent(EVENT_CALL_RECORDING, Bundle().apply {
            action?.value?.let { putString(KEY_TYPE, it) }
        })
    }

    /**
     * Both flags are always present. For example, a conference started from chat logs fromChat=1
     * and isConference=1.
     */
    override fun callOutgoing(fromChat: Boolean, isConference: Boolean) {
        analytics.logEvent(EVENT_CALL_OUTGOING, Bundle().apply {
            putInt(KEY_FROM_CHAT, if (fromChat) 1 else 0)
            putInt(KEY_IS_CONFERENCE, if (isConference) 1 else 0)
        })
    }

    override fun chatMarkConversationUnread() {
        analytics.logEvent(EVENT_CHAT_CONVERSATION_MARK_UNREAD, Bundle())
    }

    override fun chatFileSent() {
        analytics.logEvent(EVENT_CHAT_FILE_SENT, Bundle())
    }

    override fun meetingUpdated() {
        analytics.logEvent(EVENT_MEETING_UPDATED, Bundle())
    }

    override fun chatTextSent() {
        analytics.logEvent(EVENT_CHAT_TEXT_SENT, Bundle())
    }

    override fun callIncoming() {
        analytics.logEvent(EVENT_CALL_INCOMING, Bundle())
    }

    override fun callSwitchDevice() {
        analytics.logEvent(EVENT_SWITCH_DEVICE, Bundle())
    }

    /**
     * Reuses the fromChat key from callOutgoing with the same 1/0 encoding.
     */
    override fun meetingStarted(fromChat: Boolean) {
        analytics.logEvent(EVENT_MEETING_STARTED, Bundle().apply {
            putInt(KEY_FROM_CHAT, if (fromChat) 1 else 0)
        })
    }

    /**
     * Takes no argument, so pinning and unpinning a message log the same event with no parameters.
     */
    override fun chatPinMessage() {
        analytics.logEvent(EVENT_CHAT_MESSAGE_PIN_CHANGED, Bundle())
    }

    override fun callForwardingUpdated() {
        analytics.logEvent(EVENT_CALL_FORWARDING_UPDATED, Bundle())
    }

    override fun chatVoiceSent() {
        analytics.logEvent(EVENT_CHAT_VOICE_SENT, Bundle())
    }

    override fun callCallerIdUpdated() {
        analytics.logEvent(EVENT_CALL_CALLER_ID_UPDATED, Bundle())
    }

    /**
     * As with the pin events, muting and unmuting are not told apart.
     */
    override fun chatMuteConversation() {
        analytics.logEvent(EVENT_CHAT_CONVERSATION_MUTE_CHANGED, Bundle())
    }

    override fun chatPinConversation() {
        analytics.logEvent(EVENT_CHAT_CONVERSATION_PIN_CHANGED, Bundle())
    }
}
