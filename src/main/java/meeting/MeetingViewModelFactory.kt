/*
 * Builds a MeetingViewModel from the given NotificationComponent's meetingNotifier when a
 * ViewModelProvider asks for it, and throws IllegalArgumentException for any other requested
 * class.
 */
package meeting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.NotificationComponent

class MeetingViewModelFactory(private val meetingContainer: NotificationComponent) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MeetingViewModel::class.java)) {
            return MeetingViewModel(meetingContainer.meetingNotifier) as T
        }
        throw IllegalArgumentException("ViewModel not found")
    }
}
