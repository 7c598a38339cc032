/*
 * Wraps the sheet for joining a meeting by number: a title, a number input, a progress bar, and
 * join and cancel controls, each a container with its own text. Both inflate overloads end in
 * bind. bind resolves the seven views by id in a fixed order and either builds the binding or
 * throws, naming the first missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code bottom_sheet_join_meeting_by_number} layout: the sheet that joins a meeting by its number.
 */
public final class JoinMeetingByNumberBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView joinMeetingByNumberTextView;

  @NonNull
  public final EditText meetingNumberEditText;

  @NonNull
  public final ProgressBar joiningMeetingProgressBar;

  @NonNull
  public final LinearLayout joinButtonView;

  @NonNull
  public final TextView joinTextView;

  @NonNull
  public final LinearLayout cancelButtonView;

  @NonNull
  public final TextView cancelTextView;

  /**
   * Reached only from bind after all seven lookups have succeeded, so every field of a built
   * binding is non-null.
   */
  private JoinMeetingByNumberBinding(@NonNull LinearLayout rootView, @NonNull TextView joinMeetingByNumberTextView, @NonNull EditText meetingNumberEditText, @NonNull ProgressBar joiningMeetingProgressBar, @NonNull LinearLayout joinButtonView, @NonNull TextView joinTextView, @NonNull LinearLayout cancelButtonView, @NonNull TextView cancelTextView) {
    this.rootView = rootView;
    this.joinMeetingByNumberTextView = joinMeetingByNumberTextView;
    this.meetingNumberEditText = meetingNumberEditText;
    this.joiningMeetingProgressBar = joiningMeetingProgressBar;
    this.joinButtonView = joinButtonView;
    this.joinTextView = joinTextView;
    this.cancelButtonView = cancelButtonView;
    this.cancelTextView = cancelTextView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JoinMeetingByNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JoinMeetingByNumberBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets fitting layout params. If attachToParent is true,
    // parent must be non-null because addView is then called on it.
    View root = inflater.inflate(R.layout.bottom_sheet_join_meeting_by_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JoinMeetingByNumberBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // id always holds the id being looked up, so a break names the failing view. For example, if
      // the progress bar and the cancel text were both missing, the message names
      // joiningMeetingProgressBar, checked third, not cancelTextView, checked seventh.
      id = R.id.joinMeetingByNumberTextView;
      TextView joinMeetingByNumberTextView = ViewFinder.findChildViewById(rootView, id);
      if (joinMeetingByNumberTextView == null) {
        break missingId;
      }

      id = R.id.meetingNumberEditText;
      EditText meetingNumberEditText = ViewFinder.findChildViewById(rootView, id);
      if (meetingNumberEditText == null) {
        break missingId;
      }

      id = R.id.joiningMeetingProgressBar;
      ProgressBar joiningMeetingProgressBar = ViewFinder.findChildViewById(rootView, id);
      if (joiningMeetingProgressBar == null) {
        break missingId;
      }

      id = R.id.joinButtonView;
      // The join and cancel controls are looked up as LinearLayout containers, with their labels
      // as separate TextViews.
      LinearLayout joinButtonView = ViewFinder.findChildViewById(rootView, id);
      if (joinButtonView == null) {
        break missingId;
      }

      id = R.id.joinTextView;
      TextView joinTextView = ViewFinder.findChildViewById(rootView, id);
      if (joinTextView == null) {
        break missingId;
      }

      id = R.id.cancelButtonView;
      LinearLayout cancelButtonView = ViewFinder.findChildViewById(rootView, id);
      if (cancelButtonView == null) {
        break missingId;
      }

      id = R.id.cancelTextView;
      TextView cancelTextView = ViewFinder.findChildViewById(rootView, id);
      if (cancelTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout at this point; a root of any other type throws
      // ClassCastException.
      return new JoinMeetingByNumberBinding((LinearLayout) rootView, joinMeetingByNumberTextView, meetingNumberEditText, joiningMeetingProgressBar, joinButtonView, joinTextView, cancelButtonView, cancelTextView);
    }
    // getResourceName turns the numeric id into its package-qualified name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
