package meeting

import android.content.Intent

/**
 * What starting a meeting from a chat gives (the chat screens' meetingConfig): the intent that opens the
 * meeting, null when it could not be started, and the text to send to the chat before it opens (the join
 * link, when the profile sends invite links in chat), else null.
 */
class MeetingResult(val intent: Intent?, val message: String?)
