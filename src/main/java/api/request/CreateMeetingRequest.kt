/*
 * Sends a CreateMeetingPayload as the payload of a create action.
 */
package api.request

import app.meeting.CreateMeetingPayload

class CreateMeetingRequest(payload: CreateMeetingPayload) : ApiRequest("create", payload)
