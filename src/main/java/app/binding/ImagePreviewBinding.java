/*
 * Wraps an image preview page: a photo view, a separate view for animated images, and a bottom bar
 * holding the sender name. Both inflate overloads end in bind. bind resolves the four children by
 * id and either builds the binding or throws, naming the first one missing. The root of this
 * layout is a FrameLayout, unlike most of the other bindings here.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code fragment_image_preview} layout: the image preview page.
 */
public final class ImagePreviewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView photoView;

  @NonNull
  public final ImageView gifView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView senderName;

  private ImagePreviewBinding(@NonNull FrameLayout rootView, @NonNull ImageView photoView, @NonNull ImageView gifView, @NonNull LinearLayout bottomBar, @NonNull TextView senderName) {
    this.rootView = rootView;
    this.photoView = photoView;
    this.gifView = gifView;
    this.bottomBar = bottomBar;
    this.senderName = senderName;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImagePreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is used only for layout params. When attachToParent is true the root is added
    // afterward, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePreviewBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run photo, gif, bottom bar, sender name, and id tracks the current one. For
      // example, if only senderName is missing, the first three succeed and the message names
      // senderName.
      id = R.id.photoView;
      ImageView photoView = ViewFinder.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.gifView;
      ImageView gifView = ViewFinder.findChildViewById(rootView, id);
      if (gifView == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewFinder.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.senderName;
      // senderName is resolved from the root like the others, so it need not be a direct child of
      // bottomBar for the lookup to succeed.
      TextView senderName = ViewFinder.findChildViewById(rootView, id);
      if (senderName == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ImagePreviewBinding((FrameLayout) rootView, photoView, gifView, bottomBar, senderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
