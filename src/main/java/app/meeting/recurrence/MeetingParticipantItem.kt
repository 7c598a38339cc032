package app.meeting.recurrence

/**
 * Participant item with role in it.
 */
data class MeetingParticipantItem(
	val meetingId: String,
	val email: String?,
	val extension: String?,
	val role: Int,
	val uuid: String
) {

	/**
	 * An empty companion lets extension functions attach to the type.
	 */
	companion object MeetingParticipantItemCompanion
}
