/*
 * Wraps the meeting edit page as two typed fields: an all-day switch and an edit-participants
 * button. Both inflate overloads end in bind. bind resolves them by id and either builds the
 * binding or throws, naming the first one missing. The private constructor leaves bind as the only
 * entry point.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code fragment_meeting_edit} layout: the meeting edit page.
 */
public final class MeetingEditBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat allDaySwitch;

  @NonNull
  public final Button editParticipantsButton;

  private MeetingEditBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat allDaySwitch, @NonNull Button editParticipantsButton) {
    this.rootView = rootView;
    this.allDaySwitch = allDaySwitch;
    this.editParticipantsButton = editParticipantsButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against the parent without attaching sets the right layout params. When
    // attachToParent is true, parent must be non-null because addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_meeting_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingEditBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // The switch is checked before the button, so if both are absent the message names
      // allDaySwitch.
      id = R.id.allDaySwitch;
      SwitchCompat allDaySwitch = ViewFinder.findChildViewById(rootView, id);
      if (allDaySwitch == null) {
        break missingId;
      }

      id = R.id.editParticipantsButton;
      Button editParticipantsButton = ViewFinder.findChildViewById(rootView, id);
      if (editParticipantsButton == null) {
        break missingId;
      }

      // Both lookups returned views, so neither field is null. The root must be a LinearLayout or
      // this cast throws.
      return new MeetingEditBinding((LinearLayout) rootView, allDaySwitch, editParticipantsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
