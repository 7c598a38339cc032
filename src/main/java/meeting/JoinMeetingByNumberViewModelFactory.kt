/*
 * Builds a MeetingRepositoryViewModel from the session of the given MeetingSession.
 * isAssignableFrom means a request for any supertype also receives it, and any other class throws
 * IllegalArgumentException.
 */
package meeting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.MeetingSession

class JoinMeetingByNumberViewModelFactory(
    private val joinMeetingByNumberFragmentContainer: MeetingSession
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MeetingRepositoryViewModel::class.java)) {
            return MeetingRepositoryViewModel(
                joinMeetingByNumberFragmentContainer.session
            ) as T
        } else {
            throw IllegalArgumentException("ViewModel not found")
        }
    }
}
