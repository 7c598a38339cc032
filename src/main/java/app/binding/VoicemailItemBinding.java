/*
 * Binds the dashboard_voicemail_item layout, exposing a contact icon view and a text view as typed
 * fields. inflate builds the tree and passes its root to bind, which finds both children in order
 * and throws naming the first one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class VoicemailItemBinding {
  /**
   * bind casts the root to ConstraintLayout, so another root type fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ContactIconView voicemailContactIconView;

  @NonNull
  public final TextView voicemailTextView;

  private VoicemailItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ContactIconView voicemailContactIconView, @NonNull TextView voicemailTextView) {
    this.rootView = rootView;
    this.voicemailContactIconView = voicemailContactIconView;
    this.voicemailTextView = voicemailTextView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoicemailItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout params; addView attaches the root
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dashboard_voicemail_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoicemailItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // id is set before each lookup, so a break leaves it on the missing view; if only
    // voicemailTextView is absent, the icon found first is dropped and the message names
    // voicemailTextView.
    missingId: {
      id = R.id.voicemailContactIconView;
      // The cast expects the custom ContactIconView; a plain view with this id would give a
      // ClassCastException, not the missing-view message.
      ContactIconView voicemailContactIconView = (ContactIconView) ViewFinder.findChildViewById(rootView, id);
      if (voicemailContactIconView == null) {
        break missingId;
      }

      id = R.id.voicemailTextView;
      TextView voicemailTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (voicemailTextView == null) {
        break missingId;
      }

      return new VoicemailItemBinding((ConstraintLayout) rootView, voicemailContactIconView,
          voicemailTextView);
    }
    // The id is expanded to its full resource name so the exception text identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
