/*
 * Binds one meeting history row, giving typed fields for its contact icon and six text labels:
 * date, time, title, name, participant count and in-progress state. bind looks up seven IDs in a
 * fixed order and builds the binding only when every one is present. Otherwise it throws a
 * NullPointerException that names the first missing ID. inflate builds the row from its layout and
 * then delegates to bind, so both entry points share the same check.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class MeetingItemBinding {
  private final ConstraintLayout rootView;

  /**
   * The layout IDs carry an ItemMeetingHistory infix that the public fields drop. So
   * contactIconView comes from contactItemMeetingHistoryContactIconView, and the same pattern
   * holds for every text field below.
   */
  public final ContactIconView contactIconView;

  public final TextView dateTextView;

  /**
   * Only the reference is bound; nothing here sets its text or visibility, so any in-progress
   * display is left to the caller.
   */
  public final TextView inProgressTextView;

  public final TextView nameTextView;

  public final TextView participantCountTextView;

  public final TextView timeTextView;

  public final TextView titleTextView;

  private MeetingItemBinding(ConstraintLayout rootView,
      ContactIconView contactItemMeetingHistoryContactIconView,
      TextView dateItemMeetingHistoryTextView,
      TextView inProgressItemMeetingHistoryTextView,
      TextView nameItemMeetingHistoryTextView,
      TextView participantCountItemMeetingHistoryTextView,
      TextView timeItemMeetingHistoryTextView,
      TextView titleItemMeetingHistoryTextView) {
    this.rootView = rootView;
    this.contactIconView = contactItemMeetingHistoryContactIconView;
    this.dateTextView = dateItemMeetingHistoryTextView;
    this.inProgressTextView = inProgressItemMeetingHistoryTextView;
    this.nameTextView = nameItemMeetingHistoryTextView;
    this.participantCountTextView = participantCountItemMeetingHistoryTextView;
    this.timeTextView = timeItemMeetingHistoryTextView;
    this.titleTextView = titleItemMeetingHistoryTextView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static MeetingItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so layout parameters come from the parent. With attachToParent true, the
    // parent must be non-null.
    View root = inflater.inflate(R.layout.item_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing child throws after the row is already
    // attached.
    return bind(root);
  }

  public static MeetingItemBinding bind(View rootView) {
    // Each required child view is looked up in turn; a missing one breaks out to the error below.
    int id;
    // Every failed lookup leaves this labelled block. id is set before each lookup, so when the
    // block exits by break it names the lookup that failed.
    missingId: {
      id = R.id.contactItemMeetingHistoryContactIconView;
      ContactIconView contactItemMeetingHistoryContactIconView = (ContactIconView) ViewFinder.findChildView(rootView, id);
      if (contactItemMeetingHistoryContactIconView == null) {
        break missingId;
      }

      id = R.id.dateItemMeetingHistoryTextView;
      TextView dateItemMeetingHistoryTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (dateItemMeetingHistoryTextView == null) {
        break missingId;
      }

      id = R.id.inProgressItemMeetingHistoryTextView;
      TextView inProgressItemMeetingHistoryTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (inProgressItemMeetingHistoryTextView == null) {
        break missingId;
      }

      id = R.id.nameItemMeetingHistoryTextView;
      TextView nameItemMeetingHistoryTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (nameItemMeetingHistoryTextView == null) {
        break missingId;
      }

      id = R.id.participantCountItemMeetingHistoryTextView;
      TextView participantCountItemMeetingHistoryTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (participantCountItemMeetingHistoryTextView == null) {
        break missingId;
      }

      id = R.id.timeItemMeetingHistoryTextView;
      TextView timeItemMeetingHistoryTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (timeItemMeetingHistoryTextView == null) {
        break missingId;
      }

      id = R.id.titleItemMeetingHistoryTextView;
      TextView titleItemMeetingHistoryTextView = (TextView) ViewFinder.findChildView(rootView, id);
      if (titleItemMeetingHistoryTextView == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. A root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new MeetingItemBinding((ConstraintLayout) rootView,
          contactItemMeetingHistoryContactIconView, dateItemMeetingHistoryTextView,
          inProgressItemMeetingHistoryTextView, nameItemMeetingHistoryTextView,
          participantCountItemMeetingHistoryTextView, timeItemMeetingHistoryTextView,
          titleItemMeetingHistoryTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
