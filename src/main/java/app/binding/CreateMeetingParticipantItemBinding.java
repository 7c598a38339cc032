/*
 * Binds one row of the meeting-creation participant list: a name label, a contact icon and a
 * remove button under a ConstraintLayout root. bind requires all three IDs and throws a
 * NullPointerException naming the first one missing. inflate builds the row and delegates to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class CreateMeetingParticipantItemBinding {
  private final ConstraintLayout rootView;

  public final TextView nameTextView;

  public final ContactIconView participantIconView;

  public final ImageButton removeButton;

  private CreateMeetingParticipantItemBinding(ConstraintLayout rootView,
      TextView nameTextView, ContactIconView participantIconView,
      ImageButton removeButton) {
    this.rootView = rootView;
    this.nameTextView = nameTextView;
    this.participantIconView = participantIconView;
    this.removeButton = removeButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static CreateMeetingParticipantItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the row gets layout parameters from the parent without being added
    // to it. A list that adds rows itself should pass attachToParent false.
    View root = inflater.inflate(R.layout.item_create_meeting_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CreateMeetingParticipantItemBinding bind(View rootView) {
    // Each required child view is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      // The resource IDs carry a CreateMeetingContact infix that the field names drop, so the
      // row's name text is found under nameCreateMeetingContactTextView.
      id = R.id.nameCreateMeetingContactTextView;
      TextView nameTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.participantCreateMeetingContactIconView;
      ContactIconView participantIconView = (ContactIconView) ViewFinder.findChildView(rootView, id);
      if (participantIconView == null) {
        break missingId;
      }

      id = R.id.removeCreateMeetingImageButton;
      ImageButton removeButton = (ImageButton) ViewFinder.findChildView(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      // All three views were found. The root must be a ConstraintLayout, or this cast throws
      // ClassCastException.
      return new CreateMeetingParticipantItemBinding((ConstraintLayout) rootView, nameTextView,
          participantIconView, removeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
