/*
 * Keeps the inputs a MeetingRepository needs and creates it once, on first access to session,
 * exposing it as a MeetingSessionHost.
 */
package com.zenvavan.glocomgo

import analytics.AnalyticsRepository
import app.renlevia.RenleViaApi
import app.meetingutils.MeetingUtils
import meeting.MeetingRepository
import meeting.MeetingSessionHost

class MeetingSession(
    private val renleVia: RenleViaApi,
    private val meetingUtils: MeetingUtils,
    private val userEmail: String,
    private val userName: String,
    private val analyticsRepository: AnalyticsRepository
) {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still share one
     * MeetingRepository instance.
     */
    val session: MeetingSessionHost by lazy {
        MeetingRepository(renleVia, meetingUtils, userEmail, userName,
            analyticsRepository)
    }
}
