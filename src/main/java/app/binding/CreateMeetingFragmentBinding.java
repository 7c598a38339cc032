/*
 * Gives typed access to the meeting-creation screen's views, built either by inflate or by bind on
 * an existing tree. bind checks eight child IDs in order, one of which is an included toolbar
 * layout wrapped in its own DefaultAppBarBinding. It throws a NullPointerException naming the
 * first ID it cannot find. Only the toolbar binding, the progress frame and the start button are
 * kept as fields; the other views are reached through getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class CreateMeetingFragmentBinding {
  private final ConstraintLayout rootView;

  /**
   * A nested binding rather than a view. Its own fields give the toolbar's children, built from
   * the view found under the toolbar ID.
   */
  public final DefaultAppBarBinding toolbarLayout;

  public final FrameLayout progressFrameLayout;

  public final Button startMeetingButton;

  private CreateMeetingFragmentBinding(ConstraintLayout rootView,
      LinearLayout buttonsCreateMeetingLinearLayout,
      ProgressBar createMeetingProgressBar,
      NestedScrollView createMeetingScrollView,
      DefaultAppBarBinding createMeetingToolbarLayout,
      FrameLayout participantsCreateMeetingInclude,
      FrameLayout progressCreateMeetingFrameLayout,
      FrameLayout scheduleCreateMeetingInclude,
      Button startMeetingButton) {
    this.rootView = rootView;
    this.toolbarLayout = createMeetingToolbarLayout;
    this.progressFrameLayout = progressCreateMeetingFrameLayout;
    this.startMeetingButton = startMeetingButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static CreateMeetingFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent only provides layout parameters. The parent must be
    // non-null when attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_create_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CreateMeetingFragmentBinding bind(View rootView) {
    // Each required child view is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.buttonsCreateMeetingLinearLayout;
      LinearLayout buttonsCreateMeetingLinearLayout = (LinearLayout) ViewFinder.findChildView(rootView, id);
      if (buttonsCreateMeetingLinearLayout == null) {
        break missingId;
      }

      id = R.id.createMeetingProgressBar;
      ProgressBar createMeetingProgressBar = (ProgressBar) ViewFinder.findChildView(rootView, id);
      if (createMeetingProgressBar == null) {
        break missingId;
      }

      id = R.id.createMeetingScrollView;
      NestedScrollView createMeetingScrollView = (NestedScrollView) ViewFinder.findChildView(rootView, id);
      if (createMeetingScrollView == null) {
        break missingId;
      }

      id = R.id.createMeetingToolbarLayout;
      // Kept as a plain View because the found view is the root of an included layout rather than
      // a single widget.
      View createMeetingToolbarLayout = ViewFinder.findChildView(rootView, id);
      if (createMeetingToolbarLayout == null) {
        break missingId;
      }
      // Runs only after the null check, so DefaultAppBarBinding.bind never gets a null root. Any
      // exception it throws passes straight out of this method rather than into the shared
      // missing-ID path.
      DefaultAppBarBinding binding_createMeetingToolbarLayout = DefaultAppBarBinding.bind(createMeetingToolbarLayout);

      id = R.id.participantsCreateMeetingInclude;
      FrameLayout participantsCreateMeetingInclude = (FrameLayout) ViewFinder.findChildView(rootView, id);
      if (participantsCreateMeetingInclude == null) {
        break missingId;
      }

      id = R.id.progressCreateMeetingFrameLayout;
      FrameLayout progressCreateMeetingFrameLayout = (FrameLayout) ViewFinder.findChildView(rootView, id);
      if (progressCreateMeetingFrameLayout == null) {
        break missingId;
      }

      id = R.id.scheduleCreateMeetingInclude;
      FrameLayout scheduleCreateMeetingInclude = (FrameLayout) ViewFinder.findChildView(rootView, id);
      if (scheduleCreateMeetingInclude == null) {
        break missingId;
      }

      id = R.id.startMeetingButton;
      Button startMeetingButton = (Button) ViewFinder.findChildView(rootView, id);
      if (startMeetingButton == null) {
        break missingId;
      }

      // Reached only when all eight IDs were found. Casting a root that is not a ConstraintLayout
      // throws ClassCastException.
      return new CreateMeetingFragmentBinding((ConstraintLayout) rootView,
          buttonsCreateMeetingLinearLayout, createMeetingProgressBar, createMeetingScrollView,
          binding_createMeetingToolbarLayout, participantsCreateMeetingInclude,
          progressCreateMeetingFrameLayout, scheduleCreateMeetingInclude, startMeetingButton);
    }
    // id still holds the last ID tried, so the message names the first missing view in lookup
    // order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
