/*
 * Wraps the full-history row of a list so the label and info button are typed fields. Both inflate
 * overloads end in bind. bind looks up each required child by id and either builds the binding or
 * throws, naming the first id that was absent. Instances come only from bind, because the
 * constructor is private.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code list_item_chat_info_full_history} layout: the full history row of the chat info list.
 */
public final class FullHistoryInfoItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final ImageView infoButton;

  private FullHistoryInfoItemBinding(@NonNull LinearLayout rootView, @NonNull TextView label, @NonNull ImageView infoButton) {
    this.rootView = rootView;
    this.label = label;
    this.infoButton = infoButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullHistoryInfoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullHistoryInfoItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params without attaching; when attachToParent is true it must be
    // non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.list_item_chat_info_full_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullHistoryInfoItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.label;
      // The label is checked first, so if both views are missing the exception message names the
      // label's id.
      TextView label = ViewFinder.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.infoButton;
      ImageView infoButton = ViewFinder.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new FullHistoryInfoItemBinding((LinearLayout) rootView, label, infoButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
