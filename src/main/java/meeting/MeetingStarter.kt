/*
 * Exposes a ConfigFactory whose create call runs the meeting steps in turn and stops with an empty
 * result at the first missing answer. It turns the chat's domain into a tenant id, creates the
 * meeting starting now, starts it when it is instant, and then builds the join intent from the
 * link found for the stored email.
 */
package meeting

import app.crypto.CredentialVault
import app.meeting.RequestParticipant
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.utils.TimeUtils
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import options.MeetingOptions

/**
 * Starts a meeting from a chat (App.meetings): creates it with the chat's participants, starts it and asks
 * for its join link, all through the meeting connector, the same steps MeetingViewModel takes for an
 * instant meeting.
 */
class MeetingStarter(private val app: App) {

    /**
     * One factory per starter; because it is an inner class, it reaches app for the profile and
     * the connector.
     */
    val configFactory = ConfigFactory()

    /**
     * The tenant that meetings are created under.
     */
    val domain: String
        get() = app.profile.getTenantCode() ?: ""

    inner class ConfigFactory {

        /**
         * Blocks until the meeting runs and its link is known (or a step fails), so it is called off the
         * main thread. The connector already holds the server address. Any failed step gives a result
         * without an intent.
         */
        fun create(
            timeUtils: TimeUtils,
            serverAddress: String?,
            participants: List<RequestParticipant>,
            domain: String?,
            name: String?,
            options: MeetingOptions,
            extension: String?,
            isPublic: Boolean
        ): MeetingResult = try {
            // runBlocking holds the calling thread until start returns; null texts become empty
            // strings before the steps run.
            runBlocking { start(timeUtils, participants, domain.orEmpty(), name.orEmpty(), options, extension.orEmpty(), isPublic) }
        } catch (e: Exception) {
            Logger.e(TAG, "start meeting from chat: $e")
            MeetingResult(null, null)
        }

        private suspend fun start(
            timeUtils: TimeUtils,
            participants: List<RequestParticipant>,
            domain: String,
            name: String,
            options: MeetingOptions,
            extension: String,
            isPublic: Boolean
        ): MeetingResult {
            val renleVia = app.pjsipManager.messageRepository
            // The tenant id falls back to 1, as in MeetingViewModel.
            val tenantId = domain.toIntOrNull() ?: 1
            // Passes the creation time as now, formatted in UTC, and the public choice as 1 or 0.
            val created = renleVia.createMeeting(
                name, tenantId, "", timeUtils.formatCalendarUtc(Calendar.getInstance()), extension, "",
                options.type, if (isPublic) 1 else 0, participants, "", options.duration, "", ""
            )
            val meetingId = created?.meetingId
            val roomId = created?.roomId
            // Both ids are needed: roomId for the join link and meetingId for starting. A null
            // response leaves both null.
            if (meetingId == null || roomId == null) {
                Logger.d(TAG, "create failed: ${created?.error}")
                return MeetingResult(null, null)
            }
            // Only an instant meeting is started right away, as in MeetingViewModel.createMeeting.
            if (options.type == 2) {
                app.pjsipManager.analyticsTracker.meetingStarted(true)
                // A start response without a result ends the run before any link is fetched.
                if (renleVia.startMeeting(meetingId)?.result == null) return MeetingResult(null, null)
            }
            val email = CredentialVault.getEmail()
            // The same email goes into the link lookup and the join intent; no url means no
            // intent.
            val url = renleVia.joinMeetingByNumber(roomId, email)?.url ?: return MeetingResult(null, null)
            val intent = app.pjsipManager.accountStore.createJoinIntent(url, name, email)
            // The profile's "send invite link in chat" flag is mirrored into callSettings.videoEnabled.
            val message = if (app.profile.callSettings.videoEnabledFlow.value) url else null
            return MeetingResult(intent, message)
        }
    }

    companion object {
        private const val TAG = "MeetingStarter"
    }
}
