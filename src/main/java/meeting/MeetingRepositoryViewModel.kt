/*
 * A ViewModel that passes each call unchanged to the MeetingSessionHost it was built with, keeping
 * no state of its own.
 */
package meeting

import androidx.lifecycle.ViewModel

class MeetingRepositoryViewModel(
    private val repository: MeetingSessionHost
) : ViewModel() {

    suspend fun fetchMeeting(s: String?) = getRepository().fetchUserProfile(s)

    fun getAnalyticsRepository() = repository.getSessionStore()

    fun buildJoinIntent(meetingJoinLink: String) = repository.createLaunchIntent(meetingJoinLink)

    fun getRepository() = repository
}
