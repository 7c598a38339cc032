/*
 * Declares the data source behind the developer options screen. It has one-shot calls for the log
 * file actions and the meeting setters, and Flows that keep emitting the log files, the feature
 * flag mask and the meeting switch values.
 */
package devoptions

import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent
import debug.model.LogFileInfoModel
import java.util.UUID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

/**
 * What the developer options screen reads and changes: the debug log files, the feature flags and
 * the two meeting switches. DevOptionsClient is the implementation (ApiComponents.apiClient).
 */
interface DevOptionsRepository {
    /** Re-reads the log files from storage. */
    fun initialize()

    fun logFilesFlow(): Flow<List<LogFileInfoModel>>

    /** Starts a new log file (the oldest goes once the limit is reached). */
    fun loadDevOptions()

    /** Deletes one log file. */
    fun processLogFile(logFileId: UUID)

    /** Copies one log file to Downloads; the channel answers whether that worked. */
    fun downloadLogFile(logFileId: UUID): ReceiveChannel<Boolean>

    /**
     * Returns one reading of the feature flag mask, while featureFlagsFlow keeps emitting it over
     * time.
     */
    fun featureFlags(): Long

    fun featureFlagsFlow(): Flow<Long>

    fun meetingEnabledFlow(): Flow<Boolean>

    fun meetingEnabledModifyFlow(): Flow<Boolean>

    fun setMeetingEnabled(enabled: Boolean)

    fun setMeetingEnabledModify(enabled: Boolean)

    /** Hands a feature change to the service as if the server had sent it. */
    suspend fun sendFakeEvent(event: FeatureUpdatedEvent)
}
