/*
 * Binds the mention-list contact row. inflate inflates list_item_mention_contact and passes its
 * root to bind, which finds the avatar and name views with ViewFinder and fails fast with the
 * resource name of any missing view.
 */
package binding;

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
 * View binding for the {@code list_item_mention_contact} layout: one contact of the mention list.
 */
public final class ContactItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ContactIconView avatarIconView;

  @NonNull
  public final TextView nameTextView;

  /**
   * Private, so instances come only from bind, after both views have been found.
   */
  private ContactItemBinding(@NonNull LinearLayout rootView, @NonNull ContactIconView avatarIconView, @NonNull TextView nameTextView) {
    this.rootView = rootView;
    this.avatarIconView = avatarIconView;
    this.nameTextView = nameTextView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflated with attachToParent false and then attached by hand, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_mention_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // A break leaves this labelled block with id still holding the view that was not found; the
    // success path returns from inside the block.
    missingId: {
      id = R.id.avatarIconView;
      ContactIconView avatarIconView = ViewFinder.findChildViewById(rootView, id);
      if (avatarIconView == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewFinder.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ContactItemBinding((LinearLayout) rootView, avatarIconView, nameTextView);
    }
    // getResourceName turns the numeric id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
