/*
 * Wraps the caller_id_item layout so callers get its checkbox image and two text views as typed
 * fields instead of looking each one up by id. inflate builds the view tree and passes its root to
 * bind. bind looks up each required child once and throws on the first one that is absent, so a
 * returned object always has all three fields set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class CallerIdItemBinding {
  /**
   * Private, so the root is reached only through getRoot; bind casts the given view to this type,
   * so a layout whose root is not a ConstraintLayout fails with ClassCastException before any
   * field is set.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView checkboxImageView;

  @NonNull
  public final TextView labelTextView;

  @NonNull
  public final TextView numberTextView;

  private CallerIdItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView checkboxImageView, @NonNull TextView labelTextView,
      @NonNull TextView numberTextView) {
    this.rootView = rootView;
    this.checkboxImageView = checkboxImageView;
    this.labelTextView = labelTextView;
    this.numberTextView = numberTextView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallerIdItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed while attachToRoot is false, so the root gets layout params that suit
    // the parent's type without being attached; attaching, when asked for, happens just below.
    View root = inflater.inflate(R.layout.caller_id_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallerIdItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each step stores its id before checking the lookup, so after any break the variable names
    // the missing view; if labelTextView is absent, id holds R.id.labelTextView and the checkbox
    // already found is dropped.
    missingId: {
      id = R.id.checkboxImageView;
      ImageView checkboxImageView = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (checkboxImageView == null) {
        break missingId;
      }

      id = R.id.labelTextView;
      TextView labelTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (labelTextView == null) {
        break missingId;
      }

      id = R.id.numberTextView;
      TextView numberTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (numberTextView == null) {
        break missingId;
      }

      return new CallerIdItemBinding((ConstraintLayout) rootView, checkboxImageView, labelTextView,
          numberTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
