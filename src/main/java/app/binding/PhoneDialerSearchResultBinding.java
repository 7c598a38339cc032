/*
 * Binds one phone dialer search result row: a ConstraintLayout root holding a call button, a
 * ContactIconView and name and number text views. inflate builds the row from
 * R.layout.view_phone_dialer_search_result and passes it to bind. bind checks the four ids in
 * order and keeps every one as a public field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * <p>A view binding utility for the {@code view_phone_dialer_search_result} layout.</p>
 */
public final class PhoneDialerSearchResultBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton callButton;

  @NonNull
  public final ContactIconView contactIcon;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView numberTextView;

  /**
   * Every parameter is stored, so each field refers to the view bind found under the matching id.
   */
  private PhoneDialerSearchResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton callButton, @NonNull ContactIconView contactIcon,
      @NonNull TextView nameTextView, @NonNull TextView numberTextView) {
    this.rootView = rootView;
    this.callButton = callButton;
    this.contactIcon = contactIcon;
    this.nameTextView = nameTextView;
    this.numberTextView = numberTextView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneDialerSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a non-null root and attachToRoot false, the row gets its parent's LayoutParams but
    // stays detached; attachToRoot true needs a non-null root for the addView below.
    View rootView = inflater.inflate(R.layout.view_phone_dialer_search_result, root, false);
    if (attachToRoot) {
      root.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static PhoneDialerSearchResultBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Order is call button, contact icon, name, number. A missing name view leaves id as
    // R.id.phoneDialerSearchResultViewName when the break exits, and the message reports that id.
    missingId: {
      id = R.id.phoneDialerSearchResultViewCallButton;
      ImageButton callButton = (ImageButton) ViewFinder.findView(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.phoneDialerSearchResultViewContactIcon;
      ContactIconView contactIcon = (ContactIconView) ViewFinder.findView(rootView, id);
      if (contactIcon == null) {
        break missingId;
      }

      id = R.id.phoneDialerSearchResultViewName;
      TextView nameTextView = (TextView) ViewFinder.findView(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.phoneDialerSearchResultViewNumber;
      TextView numberTextView = (TextView) ViewFinder.findView(rootView, id);
      if (numberTextView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; the cast throws ClassCastException otherwise, and
      // only after all four lookups succeed.
      return new PhoneDialerSearchResultBinding((ConstraintLayout) rootView, callButton,
          contactIcon, nameTextView, numberTextView);
    }
    // Reached only through a break; getResourceName makes the recorded id readable in the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
