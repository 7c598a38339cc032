/*
 * Inflates or wraps the media preview layout and finds its fragment container, text view and
 * toolbar once, exposing them as fields so callers need no further lookups. Both inflate methods
 * end in bind, which checks the views in order and throws an exception naming the first one
 * missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code activity_media_preview} layout: the media preview screen.
 */
public final class ActivityMediaPreviewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final TextView otherContent;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMediaPreviewBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentContainer, @NonNull TextView otherContent, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.otherContent = otherContent;
    this.toolbar = toolbar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMediaPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMediaPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent,
    // which is what bind needs. Attaching is done separately afterwards.
    View root = inflater.inflate(R.layout.activity_media_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMediaPreviewBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewFinder.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.otherContent;
      TextView otherContent = ViewFinder.findChildViewById(rootView, id);
      if (otherContent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewFinder.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all three views were found; the root is cast because the layout's root
      // is taken to be a FrameLayout.
      return new ActivityMediaPreviewBinding((FrameLayout) rootView, fragmentContainer, otherContent, toolbar);
    }
    // getResourceName gives the full package:type/entry name, so the message says exactly which id
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
