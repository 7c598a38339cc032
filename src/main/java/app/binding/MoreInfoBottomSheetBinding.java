/*
 * Binds the bottom_sheet_more_info layout, whose root is a LinearLayout, exposing a close button,
 * three text views, a progress bar, a TabLayout and a ViewPager as typed fields. inflate creates
 * the tree and passes the root to bind. bind requires nine child ids in a fixed order, including
 * an image view and an extra text view, and throws naming the first one that is absent. A returned
 * instance therefore always has every exposed field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class MoreInfoBottomSheetBinding {
  /**
   * Root type is LinearLayout here, unlike the ConstraintLayout roots of the other bindings, so
   * bind's cast fails with ClassCastException if the layout's root changes type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton messageInfoCloseImageButton;

  @NonNull
  public final TextView messageInfoContentTextView;

  @NonNull
  public final TextView messageInfoErrorTextView;

  @NonNull
  public final TextView messageInfoNameTextView;

  @NonNull
  public final ProgressBar messageInfoProgressBar;

  @NonNull
  public final TabLayout messageInfoTabLayout;

  @NonNull
  public final ViewPager messageInfoViewPager;

  /**
   * Private, so an instance exists only after bind has found all nine views.
   */
  private MoreInfoBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton messageInfoCloseImageButton,
      @NonNull TextView messageInfoContentTextView, @NonNull TextView messageInfoErrorTextView,
      @NonNull ImageView messageInfoImageView, @NonNull TextView messageInfoNameTextView,
      @NonNull ProgressBar messageInfoProgressBar, @NonNull TabLayout messageInfoTabLayout,
      @NonNull TextView messageInfoTextView, @NonNull ViewPager messageInfoViewPager) {
    this.rootView = rootView;
    this.messageInfoCloseImageButton = messageInfoCloseImageButton;
    this.messageInfoContentTextView = messageInfoContentTextView;
    this.messageInfoErrorTextView = messageInfoErrorTextView;
    this.messageInfoNameTextView = messageInfoNameTextView;
    this.messageInfoProgressBar = messageInfoProgressBar;
    this.messageInfoTabLayout = messageInfoTabLayout;
    this.messageInfoViewPager = messageInfoViewPager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreInfoBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the root take the parent's layout params;
    // attaching is done separately by addView when requested.
    View root = inflater.inflate(R.layout.bottom_sheet_more_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MoreInfoBottomSheetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Every step writes id before the lookup is checked, so a break leaves id naming the first
    // missing view in the order listed; if the progress bar and view pager are both absent, the
    // message names messageInfoProgressBar.
    missingId: {
      id = R.id.messageInfoCloseImageButton;
      ImageButton messageInfoCloseImageButton = (ImageButton) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoCloseImageButton == null) {
        break missingId;
      }

      id = R.id.messageInfoContentTextView;
      TextView messageInfoContentTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoContentTextView == null) {
        break missingId;
      }

      id = R.id.messageInfoErrorTextView;
      TextView messageInfoErrorTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoErrorTextView == null) {
        break missingId;
      }

      // The image view and the messageInfoTextView below must be present too, so a layout lacking
      // either fails here even if every exposed view exists.
      id = R.id.messageInfoImageView;
      ImageView messageInfoImageView = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoImageView == null) {
        break missingId;
      }

      id = R.id.messageInfoNameTextView;
      TextView messageInfoNameTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoNameTextView == null) {
        break missingId;
      }

      id = R.id.messageInfoProgressBar;
      ProgressBar messageInfoProgressBar = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoProgressBar == null) {
        break missingId;
      }

      // The cast assumes the view with this id is a TabLayout; a view of a different type gives a
      // ClassCastException instead of the missing-view message.
      id = R.id.messageInfoTabLayout;
      TabLayout messageInfoTabLayout = (TabLayout) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoTabLayout == null) {
        break missingId;
      }

      id = R.id.messageInfoTextView;
      TextView messageInfoTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoTextView == null) {
        break missingId;
      }

      id = R.id.messageInfoViewPager;
      ViewPager messageInfoViewPager = (ViewPager) ViewFinder.findChildViewById(rootView, id);
      if (messageInfoViewPager == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a missing child is reported before any
      // type mismatch of the root.
      return new MoreInfoBottomSheetBinding((LinearLayout) rootView,
          messageInfoCloseImageButton, messageInfoContentTextView, messageInfoErrorTextView,
          messageInfoImageView, messageInfoNameTextView, messageInfoProgressBar,
          messageInfoTabLayout, messageInfoTextView, messageInfoViewPager);
    }
    // The id left over from the block is turned into its full resource name, which makes the
    // message point at one specific view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
