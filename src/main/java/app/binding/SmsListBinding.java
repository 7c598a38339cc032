/*
 * Binds the SMS list screen: an empty-list text view, a floating action button and a RecyclerView,
 * plus a toolbar taken from an included layout. inflate creates the tree and passes its root to
 * bind, which finds four child ids in order and throws naming the first absent one. The toolbar
 * view is then bound on its own through DefaultAppBarBinding.bind before the instance is built.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class SmsListBinding {
  /**
   * bind casts the root to ConstraintLayout, so the layout's root must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptySmsListTextView;

  @NonNull
  public final FloatingActionButton smsListFloatingActionButton;

  @NonNull
  public final RecyclerView smsListRecyclerView;

  private SmsListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView emptySmsListTextView,
      @NonNull FloatingActionButton smsListFloatingActionButton,
      @NonNull RecyclerView smsListRecyclerView, @NonNull DefaultAppBarBinding smsListToolbarBinding
      ) {
    this.rootView = rootView;
    this.emptySmsListTextView = emptySmsListTextView;
    this.smsListFloatingActionButton = smsListFloatingActionButton;
    this.smsListRecyclerView = smsListRecyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SmsListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets matching layout params; attaching is left to
    // addView below.
    View root = inflater.inflate(R.layout.fragment_sms_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmsListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // id is assigned before every lookup, so a break leaves it on the first missing view; if the
    // RecyclerView and toolbar are both missing, the message names smsListRecyclerView.
    missingId: {
      id = R.id.emptySmsListTextView;
      TextView emptySmsListTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (emptySmsListTextView == null) {
        break missingId;
      }

      id = R.id.smsListFloatingActionButton;
      FloatingActionButton smsListFloatingActionButton = (FloatingActionButton) ViewFinder.findChildViewById(rootView, id);
      if (smsListFloatingActionButton == null) {
        break missingId;
      }

      id = R.id.smsListRecyclerView;
      RecyclerView smsListRecyclerView = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
      if (smsListRecyclerView == null) {
        break missingId;
      }

      // The toolbar comes from an included layout, so it is first found as a plain View by this id
      // and only then bound as a nested binding.
      id = R.id.smsListToolbarLayout;
      View smsListToolbarLayout = ViewFinder.findChildViewById(rootView, id);
      if (smsListToolbarLayout == null) {
        break missingId;
      }
      // Runs only after the toolbar view is found; any exception thrown by this nested bind is not
      // caught here and passes to the caller unchanged, bypassing the message below.
      DefaultAppBarBinding smsListToolbarBinding = DefaultAppBarBinding.bind(smsListToolbarLayout);

      return new SmsListBinding((ConstraintLayout) rootView, emptySmsListTextView,
          smsListFloatingActionButton, smsListRecyclerView, smsListToolbarBinding);
    }
    // The id from the break is turned into a full resource name so the exception names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
