/*
 * Implements MeetingSessionHost by handing each call to a constructor-supplied collaborator.
 * Joining by meeting number goes to the RenleVia API with the stored email, and launch intents
 * come from MeetingUtils with the stored name and email.
 */
package meeting

import analytics.AnalyticsRepository
import app.renlevia.RenleViaApi
import app.meetingutils.MeetingUtils

class MeetingRepository(
    private val renleVia: RenleViaApi,
    private val meetingUtils: MeetingUtils,
    private val userEmail: String,
    private val userName: String,
    private val analyticsRepositoryInterface: AnalyticsRepository
) : MeetingSessionHost {

    /**
     * Despite its name, this joins a meeting by number; a null number is sent as an empty string.
     */
    override suspend fun fetchUserProfile(s: String?) =
        getRenleVia().joinMeetingByNumber(s.orEmpty(), getUserEmail())

    override fun getSessionStore() = analyticsRepositoryInterface

    override fun createLaunchIntent(meetingJoinLink: String) = meetingUtils.createJoinIntent(
        meetingJoinLink,
        userName,
        userEmail
    )

    fun getRenleVia() = renleVia

    fun getUserEmail() = userEmail
}
