/*
 * Gathers everything a MeetingRepositoryImpl needs and builds it lazily as meetingNotifier, typed
 * as MeetingRepository2. Seven of the inputs are public vals, so callers can read them back, while
 * the other four are private and are only passed through to the constructor.
 */
package com.zenvavan.glocomgo

import analytics.AnalyticsRepository
import app.crypto.CredentialVault
import app.chat.Extension
import app.renlevia.RenleViaApi
import app.meetingutils.MeetingUtils
import app.notification.ConnectionStatus
import app.notification.NotificationHelper
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.utils.TimeUtils
import java.util.concurrent.ConcurrentHashMap
import meeting.MeetingRepository2
import meeting.MeetingRepositoryImpl

class NotificationComponent(
    val renleVia: RenleViaApi,
    val profile: Profile,
    val extensions: ConcurrentHashMap<String, Extension>,
    val app: App,
    val sessionId: String?,
    val commonNotificationsManager: NotificationHelper,
    val timeUtils: TimeUtils,
    private val meetingUtils: MeetingUtils,
    private val connectionStatus: ConnectionStatus,
    private val credentialsCrypto: CredentialVault,
    private val analyticsRepository: AnalyticsRepository,
) {

    /**
     * It is built once, on first read. All eleven constructor arguments are this component's vals,
     * so the same references are used whenever that happens.
     */
    val meetingNotifier: MeetingRepository2 by lazy {
        MeetingRepositoryImpl(
            renleVia, profile, extensions, app, sessionId, commonNotificationsManager, timeUtils,
            meetingUtils, connectionStatus, credentialsCrypto, analyticsRepository
        )
    }
}
