/*
 * Turns the copy-by-selecting bottom sheet's view tree into an object with typed references to its
 * close button and copy text view. inflate builds the tree from
 * R.layout.bottom_sheet_copy_by_selecting, optionally adds it to a parent, and passes it to bind.
 * bind looks up four ids in a fixed order and either builds the binding or throws, naming the
 * first id it could not resolve. The root view must be a NestedScrollView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * <p>A view binding utility for the {@code bottom_sheet_copy_by_selecting} layout.</p>
 */
public final class CopyBySelectingBottomSheetBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final TextView copyTextView;

  private CopyBySelectingBottomSheetBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageButton closeButton, @NonNull TextView descTextView,
      @NonNull TextView copyTextView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.copyTextView = copyTextView;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static CopyBySelectingBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passing false lets a non-null root supply LayoutParams without attaching the view; attaching
    // is done by hand below, so root must be non-null whenever attachToRoot is true.
    View rootView = inflater.inflate(R.layout.bottom_sheet_copy_by_selecting, root, false);
    if (attachToRoot) {
      root.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static CopyBySelectingBottomSheetBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the missing view. For
    // example, if the description view is absent, id is R.id.copyBySelectingDescTextView and the
    // close button already found is discarded.
    missingId: {
      id = R.id.copyBySelectingCloseImageButton;
      ImageButton closeButton = (ImageButton) ViewFinder.findView(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.copyBySelectingDescTextView;
      TextView descTextView = (TextView) ViewFinder.findView(rootView, id);
      if (descTextView == null) {
        break missingId;
      }

      id = R.id.copyBySelectingTextView;
      TextView copyTextView = (TextView) ViewFinder.findView(rootView, id);
      if (copyTextView == null) {
        break missingId;
      }

      id = R.id.copyBySelectingTitleTextView;
      TextView titleTextView = (TextView) ViewFinder.findView(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a NestedScrollView; it
      // runs only after all four lookups succeed.
      return new CopyBySelectingBottomSheetBinding((NestedScrollView) rootView, closeButton,
          descTextView, copyTextView, titleTextView);
    }
    // Reached only through a break; getResourceName turns the recorded numeric id into a readable
    // package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
