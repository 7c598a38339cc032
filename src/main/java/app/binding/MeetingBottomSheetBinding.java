/*
 * Binds the meeting bottom sheet, a ConstraintLayout root with three LinearLayout rows for
 * creating, joining and scheduling a meeting, each paired with a TextView. inflate builds the tree
 * from R.layout.bottom_sheet_meeting and delegates to bind. bind resolves all six ids in a fixed
 * order and throws on the first one it cannot find. Only the three row layouts and the root are
 * reachable from callers.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * <p>A view binding utility for the {@code bottom_sheet_meeting} layout.</p>
 */
public final class MeetingBottomSheetBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout createMeetingLayout;

  @NonNull
  public final LinearLayout joinMeetingLayout;

  @NonNull
  public final LinearLayout scheduleMeetingLayout;

  /**
   * Receives the root and all six looked-up views from bind; it stores the root and the three row
   * layouts.
   */
  private MeetingBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout createMeetingLayout, @NonNull TextView createMeetingTextView,
      @NonNull LinearLayout joinMeetingLayout, @NonNull TextView joinMeetingTextView,
      @NonNull LinearLayout scheduleMeetingLayout, @NonNull TextView scheduleMeetingTextView) {
    this.rootView = rootView;
    this.createMeetingLayout = createMeetingLayout;
    this.joinMeetingLayout = joinMeetingLayout;
    this.scheduleMeetingLayout = scheduleMeetingLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root here supplies only LayoutParams; attaching happens below, so attachToRoot
    // true requires a non-null root.
    View rootView = inflater.inflate(R.layout.bottom_sheet_meeting, root, false);
    if (attachToRoot) {
      root.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static MeetingBottomSheetBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Lookups run create, join, schedule, each layout before its text view, and id is updated
    // before each one. A missing join text view therefore yields R.id.joinMeetingTextView in the
    // message. A view found under the right id but of another class fails its cast with
    // ClassCastException instead of breaking.
    missingId: {
      id = R.id.createMeetingLinearLayout;
      LinearLayout createMeetingLayout = (LinearLayout) ViewFinder.findView(rootView, id);
      if (createMeetingLayout == null) {
        break missingId;
      }

      id = R.id.createMeetingTextView;
      TextView createMeetingTextView = (TextView) ViewFinder.findView(rootView, id);
      if (createMeetingTextView == null) {
        break missingId;
      }

      id = R.id.joinMeetingLinearLayout;
      LinearLayout joinMeetingLayout = (LinearLayout) ViewFinder.findView(rootView, id);
      if (joinMeetingLayout == null) {
        break missingId;
      }

      id = R.id.joinMeetingTextView;
      TextView joinMeetingTextView = (TextView) ViewFinder.findView(rootView, id);
      if (joinMeetingTextView == null) {
        break missingId;
      }

      id = R.id.scheduleMeetingLinearLayout;
      LinearLayout scheduleMeetingLayout = (LinearLayout) ViewFinder.findView(rootView, id);
      if (scheduleMeetingLayout == null) {
        break missingId;
      }

      id = R.id.scheduleMeetingTextView;
      TextView scheduleMeetingTextView = (TextView) ViewFinder.findView(rootView, id);
      if (scheduleMeetingTextView == null) {
        break missingId;
      }

      // The ConstraintLayout cast of the root happens only after all six lookups succeed, and it
      // throws ClassCastException for any other root class.
      return new MeetingBottomSheetBinding((ConstraintLayout) rootView, createMeetingLayout,
          createMeetingTextView, joinMeetingLayout, joinMeetingTextView, scheduleMeetingLayout,
          scheduleMeetingTextView);
    }
    // Reached only through a break; the message carries the resource name of the id recorded last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
