/*
 * Wraps one row of a reorderable chat list: a row container, an avatar, a name and a preview line.
 * Both inflate overloads end in bind. bind resolves each child by id in order and either builds
 * the binding or throws, naming the first absent id. The private constructor leaves bind as the
 * only way to get an instance.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;

/**
 * View binding for the {@code list_item_reorder_chat} layout: one row of the chat reorder list.
 */
public final class ItemReorderChatBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chatRow;

  @NonNull
  public final ContactIconView avatarContactIconView;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView previewText;

  private ItemReorderChatBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout chatRow, @NonNull ContactIconView avatarContactIconView, @NonNull TextView nameText, @NonNull TextView previewText) {
    this.rootView = rootView;
    this.chatRow = chatRow;
    this.avatarContactIconView = avatarContactIconView;
    this.nameText = nameText;
    this.previewText = previewText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReorderChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReorderChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent gives the row the right layout params without attaching it. With attachToParent
    // true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.list_item_reorder_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReorderChatBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // chatRow is a child looked up by id, separate from the LinearLayout root, so the layout
      // must contain both.
      id = R.id.chatRow;
      LinearLayout chatRow = ViewFinder.findChildViewById(rootView, id);
      if (chatRow == null) {
        break missingId;
      }

      id = R.id.avatarContactIconView;
      // The avatar is typed as ContactIconView, so a view with this id of another type makes the
      // assignment throw ClassCastException rather than reach the null check.
      ContactIconView avatarContactIconView = ViewFinder.findChildViewById(rootView, id);
      if (avatarContactIconView == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewFinder.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.previewText;
      TextView previewText = ViewFinder.findChildViewById(rootView, id);
      if (previewText == null) {
        break missingId;
      }

      // All four lookups have succeeded by this point; the root must also be a LinearLayout or the
      // cast throws.
      return new ItemReorderChatBinding((LinearLayout) rootView, chatRow, avatarContactIconView, nameText, previewText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
