/*
 * Wraps the group chat creation sheet as ten typed view fields plus its root. Both inflate
 * overloads end in bind. bind resolves every view by id in a fixed order and either builds the
 * binding or throws, naming the first missing id. Callers read and wire the public fields after
 * getting the instance.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code bottom_sheet_group_chat_create} layout: the sheet that creates a group chat.
 */
public final class GroupChatCreateBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView newGroupChatParticipantsTextView;

  @NonNull
  public final TextView chatParticipantsCountTextView;

  @NonNull
  public final EditText groupNameEditText;

  @NonNull
  public final TextView fullHistorySelectorTextView;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final SwitchCompat allowFullHistorySwitch;

  @NonNull
  public final LinearLayout createButton;

  @NonNull
  public final TextView joinTextView;

  @NonNull
  public final LinearLayout cancelButton;

  @NonNull
  public final TextView cancelTextView;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so no field of a
   * built binding is null.
   */
  private GroupChatCreateBinding(@NonNull LinearLayout rootView, @NonNull TextView newGroupChatParticipantsTextView, @NonNull TextView chatParticipantsCountTextView, @NonNull EditText groupNameEditText, @NonNull TextView fullHistorySelectorTextView, @NonNull ImageView infoButton, @NonNull SwitchCompat allowFullHistorySwitch, @NonNull LinearLayout createButton, @NonNull TextView joinTextView, @NonNull LinearLayout cancelButton, @NonNull TextView cancelTextView) {
    this.rootView = rootView;
    this.newGroupChatParticipantsTextView = newGroupChatParticipantsTextView;
    this.chatParticipantsCountTextView = chatParticipantsCountTextView;
    this.groupNameEditText = groupNameEditText;
    this.fullHistorySelectorTextView = fullHistorySelectorTextView;
    this.infoButton = infoButton;
    this.allowFullHistorySwitch = allowFullHistorySwitch;
    this.createButton = createButton;
    this.joinTextView = joinTextView;
    this.cancelButton = cancelButton;
    this.cancelTextView = cancelTextView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupChatCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupChatCreateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with the parent but attach false gives the root layout params that fit that
    // parent. The view is added separately, and only when attachToParent is true, in which case
    // parent must be non-null.
    View root = inflater.inflate(R.layout.bottom_sheet_group_chat_create, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupChatCreateBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // Each assignment to id comes before its lookup, so a break leaves id naming the view that
      // failed. For example, if groupNameEditText and infoButton were both absent, the message
      // would name groupNameEditText, because it is checked third and infoButton fifth.
      id = R.id.newGroupChatParticipantsTextView;
      TextView newGroupChatParticipantsTextView = ViewFinder.findChildViewById(rootView, id);
      if (newGroupChatParticipantsTextView == null) {
        break missingId;
      }

      id = R.id.chatParticipantsCountTextView;
      TextView chatParticipantsCountTextView = ViewFinder.findChildViewById(rootView, id);
      if (chatParticipantsCountTextView == null) {
        break missingId;
      }

      id = R.id.groupNameEditText;
      EditText groupNameEditText = ViewFinder.findChildViewById(rootView, id);
      if (groupNameEditText == null) {
        break missingId;
      }

      id = R.id.fullHistorySelectorTextView;
      TextView fullHistorySelectorTextView = ViewFinder.findChildViewById(rootView, id);
      if (fullHistorySelectorTextView == null) {
        break missingId;
      }

      id = R.id.infoButton;
      ImageView infoButton = ViewFinder.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.allowFullHistorySwitch;
      // The lookup result is assigned straight to a typed variable. If a view with this id exists
      // but is of another type, the assignment throws ClassCastException instead of breaking out.
      SwitchCompat allowFullHistorySwitch = ViewFinder.findChildViewById(rootView, id);
      if (allowFullHistorySwitch == null) {
        break missingId;
      }

      id = R.id.createButton;
      // createButton and cancelButton are looked up as LinearLayout containers, so the layout must
      // declare them as that type for binding to succeed.
      LinearLayout createButton = ViewFinder.findChildViewById(rootView, id);
      if (createButton == null) {
        break missingId;
      }

      id = R.id.joinTextView;
      TextView joinTextView = ViewFinder.findChildViewById(rootView, id);
      if (joinTextView == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      LinearLayout cancelButton = ViewFinder.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cancelTextView;
      TextView cancelTextView = ViewFinder.findChildViewById(rootView, id);
      if (cancelTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a layout whose root is any other type fails at
      // this point.
      return new GroupChatCreateBinding((LinearLayout) rootView, newGroupChatParticipantsTextView, chatParticipantsCountTextView, groupNameEditText, fullHistorySelectorTextView, infoButton, allowFullHistorySwitch, createButton, joinTextView, cancelButton, cancelTextView);
    }
    // getResourceName turns the numeric id into the package-qualified resource name, so the
    // message names the view rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning a partial binding guarantees every public field of a returned
    // binding is set.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
