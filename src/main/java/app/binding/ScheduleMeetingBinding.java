/*
 * Wraps the schedule page of a new meeting: title and location inputs plus date, time, duration
 * and recurrence rows, each a container with its own text. Both inflate overloads end in bind.
 * bind resolves eleven views by id in a fixed order and either builds the binding or throws,
 * naming the first missing id. The root is a ScrollView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code fragment_schedule_meeting} layout: the schedule page of a new meeting.
 */
public final class ScheduleMeetingBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText titleInput;

  @NonNull
  public final EditText locationInput;

  @NonNull
  public final LinearLayout dateField;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final LinearLayout timeField;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final LinearLayout durationField;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final LinearLayout recurringField;

  @NonNull
  public final TextView recurringLabel;

  @NonNull
  public final TextView recurrenceText;

  /**
   * Only bind calls this, after all eleven lookups succeed, so a built binding never holds a null
   * view.
   */
  private ScheduleMeetingBinding(@NonNull ScrollView rootView, @NonNull EditText titleInput, @NonNull EditText locationInput, @NonNull LinearLayout dateField, @NonNull TextView dateText, @NonNull LinearLayout timeField, @NonNull TextView timeText, @NonNull LinearLayout durationField, @NonNull TextView durationText, @NonNull LinearLayout recurringField, @NonNull TextView recurringLabel, @NonNull TextView recurrenceText) {
    this.rootView = rootView;
    this.titleInput = titleInput;
    this.locationInput = locationInput;
    this.dateField = dateField;
    this.dateText = dateText;
    this.timeField = timeField;
    this.timeText = timeText;
    this.durationField = durationField;
    this.durationText = durationText;
    this.recurringField = recurringField;
    this.recurringLabel = recurringLabel;
    this.recurrenceText = recurrenceText;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScheduleMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScheduleMeetingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is used only to create fitting layout params. With attachToParent true, parent
    // must be non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_schedule_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScheduleMeetingBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before every lookup so a break reports the view that failed. For example, with
      // dateText and recurrenceText both missing, the message names dateText, checked fourth,
      // rather than recurrenceText, checked last.
      id = R.id.titleInput;
      EditText titleInput = ViewFinder.findChildViewById(rootView, id);
      if (titleInput == null) {
        break missingId;
      }

      id = R.id.locationInput;
      EditText locationInput = ViewFinder.findChildViewById(rootView, id);
      if (locationInput == null) {
        break missingId;
      }

      id = R.id.dateField;
      // Each field row is a LinearLayout container, looked up separately from the TextView that
      // shows its value.
      LinearLayout dateField = ViewFinder.findChildViewById(rootView, id);
      if (dateField == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = ViewFinder.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.timeField;
      LinearLayout timeField = ViewFinder.findChildViewById(rootView, id);
      if (timeField == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewFinder.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.durationField;
      LinearLayout durationField = ViewFinder.findChildViewById(rootView, id);
      if (durationField == null) {
        break missingId;
      }

      id = R.id.durationText;
      TextView durationText = ViewFinder.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.recurringField;
      LinearLayout recurringField = ViewFinder.findChildViewById(rootView, id);
      if (recurringField == null) {
        break missingId;
      }

      id = R.id.recurringLabel;
      // recurringLabel and recurrenceText are two distinct ids, so the layout must define both for
      // binding to succeed.
      TextView recurringLabel = ViewFinder.findChildViewById(rootView, id);
      if (recurringLabel == null) {
        break missingId;
      }

      id = R.id.recurrenceText;
      TextView recurrenceText = ViewFinder.findChildViewById(rootView, id);
      if (recurrenceText == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException.
      return new ScheduleMeetingBinding((ScrollView) rootView, titleInput, locationInput, dateField, dateText, timeField, timeText, durationField, durationText, recurringField, recurringLabel, recurrenceText);
    }
    // getResourceName turns the numeric id into its package-qualified name, so the thrown message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
