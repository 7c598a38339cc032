/*
 * Binds the meeting history screen: an empty-state TextView, a RecyclerView, a SwipeRefreshLayout
 * and an included app bar wrapped in its own DefaultAppBarBinding. inflate creates the tree from
 * R.layout.fragment_meetings_history and calls bind. bind checks four ids in order and hands the
 * app bar's inner views to DefaultAppBarBinding.bind.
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

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * <p>A view binding utility for the {@code fragment_meetings_history} layout.</p>
 */
public final class MeetingHistoryFragmentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyHistoryTextView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Nested binding for the included app bar; the app bar's own views are reached through this
   * object, not through fields of this class.
   */
  @NonNull
  public final DefaultAppBarBinding toolbar;

  private MeetingHistoryFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView emptyHistoryTextView, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull DefaultAppBarBinding toolbar) {
    this.rootView = rootView;
    this.emptyHistoryTextView = emptyHistoryTextView;
    this.recyclerView = recyclerView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingHistoryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, root must be non-null, because the view is added to it by hand
    // after inflating without attachment.
    View rootView = inflater.inflate(R.layout.fragment_meetings_history, root, false);
    if (attachToRoot) {
      root.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static MeetingHistoryFragmentBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // id tracks the lookup in progress, so the exception after the block names the first view that
    // came back null.
    missingId: {
      id = R.id.historyEmptyMeetingHistoryTextView;
      TextView emptyHistoryTextView = (TextView) ViewFinder.findView(rootView, id);
      if (emptyHistoryTextView == null) {
        break missingId;
      }

      id = R.id.meetingHistoryRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewFinder.findView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.meetingHistorySwipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewFinder.findView(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // The include is fetched as a plain View because only its presence is checked here. Its
      // typed children are resolved by DefaultAppBarBinding.bind, and any exception that call
      // throws leaves this method directly instead of going through the label.
      id = R.id.meetingHistoryToolbarLayout;
      View toolbar = ViewFinder.findView(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      DefaultAppBarBinding binding_toolbar = DefaultAppBarBinding.bind(toolbar);

      // The root is cast to ConstraintLayout only after every lookup succeeded; any other root
      // class raises ClassCastException.
      return new MeetingHistoryFragmentBinding((ConstraintLayout) rootView, emptyHistoryTextView,
          recyclerView, swipeRefreshLayout, binding_toolbar);
    }
    // Only a break reaches this point; getResourceName converts the recorded id into a readable
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
