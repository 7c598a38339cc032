package app.meeting.model

/**
 * A meeting together with its participant list, fetched side by side.
 */
data class MeetingWithParticipants(
    val meeting: ConnectorResponse,
    val participants: List<ParticipantInfo>
)
