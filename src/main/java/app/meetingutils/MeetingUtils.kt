/*
 * Lets any fragment reach the meeting screens in one call. Two methods show bottom sheets in the
 * fragment's child fragment manager, so the sheets belong to that fragment. A third builds the
 * intent that opens a join link. The class holds no state, so a fresh instance per call behaves
 * like a shared one.
 */
package app.meetingutils

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import meeting.BottomSheetActionsDialog
import meeting.JoinMeetingByNumberBottomSheet

/**
 * Opens the meeting screens from anywhere in the app.
 */
class MeetingUtils {

    /**
     * Shows the sheet that joins a meeting by its number.
     */
    fun attachFragment(fragment: Fragment) {
        JoinMeetingByNumberBottomSheet.newInstance()
            .show(fragment.childFragmentManager, "JoinMeetingByNumberBottomSheet")
    }

    /**
     * Shows the meeting actions (join, create, schedule); the fragment handles them when it is their listener.
     */
    fun startMeeting(fragment: Fragment) {
        val sheet = BottomSheetActionsDialog.newInstance()
        // A fragment that does not implement ActionListener passes null here, because as? yields
        // null rather than throwing.
        sheet.setListener(fragment as? BottomSheetActionsDialog.ActionListener)
        sheet.show(fragment.childFragmentManager, "MoreInfoBottomSheet")
    }

    /**
     * An intent that opens the meeting link with the user's name and email added, keeping the link's own
     * parameters.
     */
    fun createJoinIntent(meetingJoinLink: String, userName: String, userEmail: String): Intent {
        // buildUpon keeps the link's path and query, and appendQueryParameter encodes each value;
        // for example a link ending ?pwd=x gains &name=Test&email=a%40b.c.
        val uri = Uri.parse(meetingJoinLink)
            .buildUpon()
            .appendQueryParameter("name", userName)
            .appendQueryParameter("email", userEmail)
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets a caller start this intent from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
