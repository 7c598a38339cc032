/*
 * Binds the send email bottom sheet layout: a title, a radio group of email options, and OK and
 * cancel buttons each made of a ConstraintLayout and a TextView. inflate builds the tree and
 * passes the root to bind, which checks eight child ids in order and throws naming the first one
 * absent. Two plain views with ids view3 and view4 are required as well, so bind fails when either
 * is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class SendEmailBottomSheetBinding {
  /**
   * bind casts the root to ConstraintLayout, so that type is required of the layout's root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout cancelButtonView;

  @NonNull
  public final TextView cancelTextView;

  @NonNull
  public final RadioGroup emailOptionsRadioGroup;

  @NonNull
  public final ConstraintLayout okButtonView;

  @NonNull
  public final TextView okTextView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Private, so instances are made only by bind after all eight lookups have succeeded.
   */
  private SendEmailBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cancelButtonView, @NonNull TextView cancelTextView,
      @NonNull RadioGroup emailOptionsRadioGroup, @NonNull ConstraintLayout okButtonView,
      @NonNull TextView okTextView, @NonNull TextView titleTextView,
      @NonNull View view3, @NonNull View view4) {
    this.rootView = rootView;
    this.cancelButtonView = cancelButtonView;
    this.cancelTextView = cancelTextView;
    this.emailOptionsRadioGroup = emailOptionsRadioGroup;
    this.okButtonView = okButtonView;
    this.okTextView = okTextView;
    this.titleTextView = titleTextView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendEmailBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only, because attachToRoot is false; addView below
    // attaches the root when asked.
    View root = inflater.inflate(R.layout.fragment_send_email_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendEmailBottomSheetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each step assigns id before checking its lookup, so after a break id names the first missing
    // view; if okTextView is absent, the cancel views and radio group found earlier are dropped
    // and the message names okTextView.
    missingId: {
      id = R.id.cancelButtonView;
      ConstraintLayout cancelButtonView = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (cancelButtonView == null) {
        break missingId;
      }

      id = R.id.cancelTextView;
      TextView cancelTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (cancelTextView == null) {
        break missingId;
      }

      id = R.id.emailOptionsRadioGroup;
      RadioGroup emailOptionsRadioGroup = (RadioGroup) ViewFinder.findChildViewById(rootView, id);
      if (emailOptionsRadioGroup == null) {
        break missingId;
      }

      id = R.id.okButtonView;
      ConstraintLayout okButtonView = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (okButtonView == null) {
        break missingId;
      }

      id = R.id.okTextView;
      TextView okTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (okTextView == null) {
        break missingId;
      }

      // This id is taken from a different R class than the other lookups, so the view must carry
      // that exact id, and a miss is reported under that resource's name.
      id = com.masoudss.lib.R.id.title;
      TextView titleTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // view3 and view4 are looked up as plain View with no cast, so any view type with these ids
      // satisfies the check.
      id = R.id.view3;
      View view3 = ViewFinder.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      id = R.id.view4;
      View view4 = ViewFinder.findChildViewById(rootView, id);
      if (view4 == null) {
        break missingId;
      }

      return new SendEmailBottomSheetBinding((ConstraintLayout) rootView, cancelButtonView,
          cancelTextView, emailOptionsRadioGroup, okButtonView, okTextView, titleTextView, view3,
          view4);
    }
    // The numeric id left by the break is expanded to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
