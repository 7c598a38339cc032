/*
 * Extension functions that copy the connector's meeting and participant models into the items the
 * meeting screens use, passing fields by position in the order the item constructors take them.
 */
package api

import app.meeting.model.ConnectorResponse
import app.meeting.model.ParticipantInfo
import app.meeting.recurrence.MeetingItem
import app.meeting.recurrence.MeetingParticipantItem

/**
 * The connector's meeting as the screens show it.
 */
fun ConnectorResponse.toMeetingItem(): MeetingItem = MeetingItem(
    meetingId,
    number,
    name,
    status,
    duration,
    utcDateTime,
    hostExtension,
    participantCount,
    description,
    joinLink,
    recurrence,
    recurringMeetingId,
    isPublic == 1,
    utcEndTime,
    utcEndDateTime
)

/**
 * A null meetingId or uuid becomes an empty string and a null role becomes 0, so those three never
 * reach the item as null.
 */
fun ParticipantInfo.toParticipant(): MeetingParticipantItem = MeetingParticipantItem(
    meetingId.orEmpty(),
    email,
    extension,
    role ?: 0,
    uuid.orEmpty()
)
