/*
 * Immutable snapshot of a meeting, its participants, a loading flag and an error message.
 */
package app.meeting.recurrence

data class MeetingWithParticipantsState(
	val meetingItem: MeetingItem? = null,
	val participantList: List<MeetingParticipantItem>? = null,
	val isLoading: Boolean = false,
	val errorMessage: String? = null
)
