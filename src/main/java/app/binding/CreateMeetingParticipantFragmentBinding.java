/*
 * Binds the participant section of meeting creation, whose root is a LinearLayout, to typed fields
 * for its labels, switch and participant list. inflate builds the layout and delegates to bind.
 * bind requires five child IDs in a fixed order and throws a NullPointerException naming the first
 * one missing, so a returned binding has every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class CreateMeetingParticipantFragmentBinding {
  private final LinearLayout rootView;

  public final TextView addParticipantsTextView;

  public final SwitchCompat createMeetingSwitch;

  public final TextView inviteByEmailTextView;

  /**
   * Only the list view is bound here; no adapter or layout manager is set, so those are left to
   * the caller.
   */
  public final RecyclerView participantsRecyclerView;

  public final TextView titleTextView;

  /**
   * Parameter names carry a CreateMeeting infix that the public fields drop; for example,
   * addParticipantsCreateMeetingTextView becomes addParticipantsTextView, while
   * createMeetingSwitch keeps its name.
   */
  private CreateMeetingParticipantFragmentBinding(LinearLayout rootView,
      TextView addParticipantsCreateMeetingTextView,
      SwitchCompat createMeetingSwitch,
      TextView inviteByEmailCreateMeetingTextView,
      RecyclerView participantsCreateMeetingRecyclerView,
      TextView titleCreateMeetingTextView) {
    this.rootView = rootView;
    this.addParticipantsTextView = addParticipantsCreateMeetingTextView;
    this.createMeetingSwitch = createMeetingSwitch;
    this.inviteByEmailTextView = inviteByEmailCreateMeetingTextView;
    this.participantsRecyclerView = participantsCreateMeetingRecyclerView;
    this.titleTextView = titleCreateMeetingTextView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static CreateMeetingParticipantFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, and the parent must be non-null when attachToParent is true. The root
    // is added before bind runs, so a missing child throws after attachment.
    View root = inflater.inflate(R.layout.fragment_create_meeting_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CreateMeetingParticipantFragmentBinding bind(View rootView) {
    // Each required child view is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.addParticipantsCreateMeetingTextView;
      TextView addParticipantsCreateMeetingTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (addParticipantsCreateMeetingTextView == null) {
        break missingId;
      }

      id = R.id.createMeetingSwitch;
      SwitchCompat createMeetingSwitch = (SwitchCompat) ViewFinder.findChildView(rootView, id);
      if (createMeetingSwitch == null) {
        break missingId;
      }

      id = R.id.inviteByEmailCreateMeetingTextView;
      TextView inviteByEmailCreateMeetingTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (inviteByEmailCreateMeetingTextView == null) {
        break missingId;
      }

      id = R.id.participantsCreateMeetingRecyclerView;
      RecyclerView participantsCreateMeetingRecyclerView = (RecyclerView) ViewFinder.findChildView(rootView, id);
      if (participantsCreateMeetingRecyclerView == null) {
        break missingId;
      }

      id = R.id.titleCreateMeetingTextView;
      TextView titleCreateMeetingTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (titleCreateMeetingTextView == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. A root that is not a LinearLayout fails here
      // with ClassCastException.
      return new CreateMeetingParticipantFragmentBinding((LinearLayout) rootView,
          addParticipantsCreateMeetingTextView, createMeetingSwitch,
          inviteByEmailCreateMeetingTextView, participantsCreateMeetingRecyclerView,
          titleCreateMeetingTextView);
    }
    // id was last set to the ID whose lookup returned null, so that is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
