/*
 * Wraps a list row that has no child views, only its FrameLayout root. bind performs no id
 * lookups; it only checks for null and casts the root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code list_item_chat_info_divider} layout: the divider row of the chat info list.
 */
public final class InstantMeetingInfoItemBinding {
  @NonNull
  private final FrameLayout rootView;

  private InstantMeetingInfoItemBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InstantMeetingInfoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InstantMeetingInfoItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_chat_info_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InstantMeetingInfoItemBinding bind(@NonNull View rootView) {
    // This explicit check gives a null root the message "rootView" instead of failing later. A
    // non-null root of any type other than FrameLayout still fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new InstantMeetingInfoItemBinding((FrameLayout) rootView);
  }
}
