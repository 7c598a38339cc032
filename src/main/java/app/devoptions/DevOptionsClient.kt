/*
 * Implements DevOptionsRepository by passing each call to one of three collaborators. Log-file
 * calls go to the DebugLogAppender, flag and meeting calls go to the Profile and its callSettings,
 * and fake events go to the PwService. It keeps no state, so every flow it returns is the
 * collaborator's own stream.
 */
package app.devoptions

import app.util.DebugLogAppender
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent
import com.zenvavan.glocomgo.pw.model.Profile
import debug.model.LogFileInfoModel
import devoptions.DevOptionsRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * The developer options over the profile (feature flags and meeting switches, as its callSettings
 * flows carry them), the running service (fake server events) and the debug log files.
 */
class DevOptionsClient(
    private val profile: Profile,
    private val pwService: PwService,
    private val debugLogAppender: DebugLogAppender
) : DevOptionsRepository {

    override fun initialize() = debugLogAppender.reloadLogFiles()

    override fun logFilesFlow(): Flow<List<LogFileInfoModel>> = debugLogAppender.getLogFiles()

    /**
     * Loading the options only trims the stored log files, asynchronously. The file list itself
     * reaches the screen through logFilesFlow.
     */
    override fun loadDevOptions() = debugLogAppender.trimLogFilesAsync()

    override fun processLogFile(logFileId: UUID) = debugLogAppender.removeLogFile(logFileId)

    override fun downloadLogFile(logFileId: UUID): ReceiveChannel<Boolean> = debugLogAppender.exportLogFile(logFileId)

    /**
     * A one-time read of the flags; featureFlagsFlow follows later changes.
     */
    override fun featureFlags(): Long = profile.featureFlags

    // Profile puts its feature flags into callSettings' permissions flow.
    override fun featureFlagsFlow(): Flow<Long> = profile.callSettings.getPermissions()

    override fun meetingEnabledFlow(): Flow<Boolean> = profile.callSettings.meetingEnabledFlow()

    // Profile.setMeetingEnabledModify mirrors the flag into recordingFlow.
    override fun meetingEnabledModifyFlow(): Flow<Boolean> = profile.callSettings.recordingFlow

    override fun setMeetingEnabled(enabled: Boolean) = profile.setMeetingEnabledFlag(enabled)

    override fun setMeetingEnabledModify(enabled: Boolean) = profile.setMeetingEnabledModify(enabled)

    /**
     * The event is handed to the service on the main thread, and the call suspends until onMessage
     * returns.
     */
    override suspend fun sendFakeEvent(event: FeatureUpdatedEvent) = withContext(Dispatchers.Main) {
        pwService.onMessage(event)
    }
}
