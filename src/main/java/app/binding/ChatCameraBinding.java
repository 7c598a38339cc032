/*
 * inflate builds the layout and hands its root to bind, which requires a child FrameLayout with id
 * fragmentContainer and otherwise throws with that id's resource name; getRoot returns the root
 * FrameLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code activity_chat_camera} layout: the chat camera screen, a host for its fragments.
 */
public final class ChatCameraBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * Private, so only bind creates instances, after the lookup succeeded.
   */
  private ChatCameraBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatCameraBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_camera, parent, false);
    // Inflation never attaches by itself, so the view is added at most once here; attachToParent
    // true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatCameraBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewFinder.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a FrameLayout.
      return new ChatCameraBinding((FrameLayout) rootView, fragmentContainer);
    }
    // Reached only through break, so id is fragmentContainer's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
