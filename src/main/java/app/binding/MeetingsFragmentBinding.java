/*
 * Binds the meetings screen: an empty-state TextView, a Material FloatingActionButton, a
 * RecyclerView, a SwipeRefreshLayout and an included app bar. inflate creates the tree from
 * R.layout.fragment_meetings, optionally adds it to a parent and calls bind. bind resolves five
 * ids in a fixed order and wraps the app bar in a DefaultAppBarBinding. The first id that resolves
 * to null stops the process and is named in a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * <p>A view binding utility for the {@code fragment_meetings} layout.</p>
 */
public final class MeetingsFragmentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyMeetingsTextView;

  @NonNull
  public final FloatingActionButton meetingsFloatingActionButton;

  @NonNull
  public final RecyclerView meetingsRecyclerView;

  @NonNull
  public final SwipeRefreshLayout meetingsSwipeRefreshLayout;

  @NonNull
  public final DefaultAppBarBinding toolbar;

  /**
   * bind is the only caller, and it passes views that were each checked for null, so every field
   * set here is non-null.
   */
  private MeetingsFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView emptyMeetingsTextView,
      @NonNull FloatingActionButton meetingsFloatingActionButton,
      @NonNull RecyclerView meetingsRecyclerView,
      @NonNull SwipeRefreshLayout meetingsSwipeRefreshLayout,
      @NonNull DefaultAppBarBinding toolbar) {
    this.rootView = rootView;
    this.emptyMeetingsTextView = emptyMeetingsTextView;
    this.meetingsFloatingActionButton = meetingsFloatingActionButton;
    this.meetingsRecyclerView = meetingsRecyclerView;
    this.meetingsSwipeRefreshLayout = meetingsSwipeRefreshLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root supplies LayoutParams without attaching; the explicit addView below means
    // root must be non-null when attachToRoot is true.
    View rootView = inflater.inflate(R.layout.fragment_meetings, root, false);
    if (attachToRoot) {
      root.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static MeetingsFragmentBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Order is empty text, button, list, refresh layout, toolbar. If the RecyclerView is missing,
    // the first two lookups have succeeded and id holds R.id.meetingsRecyclerView when the break
    // leaves the block.
    missingId: {
      id = R.id.emptyMeetingsTextView;
      TextView emptyMeetingsTextView = (TextView) ViewFinder.findView(rootView, id);
      if (emptyMeetingsTextView == null) {
        break missingId;
      }

      // The cast fails with ClassCastException, not a break, if the view under this id exists but
      // is not a FloatingActionButton.
      id = R.id.meetingsFloatingActionButton;
      FloatingActionButton meetingsFloatingActionButton =
          (FloatingActionButton) ViewFinder.findView(rootView, id);
      if (meetingsFloatingActionButton == null) {
        break missingId;
      }

      id = R.id.meetingsRecyclerView;
      RecyclerView meetingsRecyclerView = (RecyclerView) ViewFinder.findView(rootView, id);
      if (meetingsRecyclerView == null) {
        break missingId;
      }

      id = R.id.meetingsSwipeRefreshLayout;
      SwipeRefreshLayout meetingsSwipeRefreshLayout =
          (SwipeRefreshLayout) ViewFinder.findView(rootView, id);
      if (meetingsSwipeRefreshLayout == null) {
        break missingId;
      }

      // Only the include's existence is checked here. DefaultAppBarBinding.bind then resolves its
      // children, and any exception it throws is not caught in this method.
      id = R.id.meetingsToolbarLayout;
      View toolbar = ViewFinder.findView(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      DefaultAppBarBinding binding_toolbar = DefaultAppBarBinding.bind(toolbar);

      // The root cast runs last, so a root that is not a ConstraintLayout is reported only after
      // all lookups pass.
      return new MeetingsFragmentBinding((ConstraintLayout) rootView, emptyMeetingsTextView,
          meetingsFloatingActionButton, meetingsRecyclerView, meetingsSwipeRefreshLayout,
          binding_toolbar);
    }
    // Reached only via break; the message appends the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
