/*
 * Binds one editable phone number row: inflate builds list_item_edit_phone_number and bind looks
 * up its six children in a fixed order, building the object only when all exist and otherwise
 * throwing with the resource name of the first one missing. The root is cast to LinearLayout, the
 * type getRoot returns.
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
 * View binding for the {@code list_item_edit_phone_number} layout: one callback number row.
 */
public final class EditPhoneNumberItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView dragImageView;

  @NonNull
  public final ImageView countryImageView;

  @NonNull
  public final TextView phoneLabelTextView;

  @NonNull
  public final TextView phoneNumberTextView;

  @NonNull
  public final ImageView editImageView;

  @NonNull
  public final ImageView deleteImageView;

  /**
   * Private, so instances come only from bind after all six lookups succeeded.
   */
  private EditPhoneNumberItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView dragImageView, @NonNull ImageView countryImageView, @NonNull TextView phoneLabelTextView, @NonNull TextView phoneNumberTextView, @NonNull ImageView editImageView, @NonNull ImageView deleteImageView) {
    this.rootView = rootView;
    this.dragImageView = dragImageView;
    this.countryImageView = countryImageView;
    this.phoneLabelTextView = phoneLabelTextView;
    this.phoneNumberTextView = phoneNumberTextView;
    this.editImageView = editImageView;
    this.deleteImageView = deleteImageView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditPhoneNumberItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there is nothing to attach to, so this form never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPhoneNumberItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches by itself, so the row is added at most once, below; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.list_item_edit_phone_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate forms end here, checking the same views as a direct bind.
    return bind(root);
  }

  @NonNull
  public static EditPhoneNumberItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup; for example, a row missing both dragImageView and
      // deleteImageView reports dragImageView, which is checked first.
      id = R.id.dragImageView;
      ImageView dragImageView = ViewFinder.findChildViewById(rootView, id);
      if (dragImageView == null) {
        break missingId;
      }

      id = R.id.countryImageView;
      ImageView countryImageView = ViewFinder.findChildViewById(rootView, id);
      if (countryImageView == null) {
        break missingId;
      }

      id = R.id.phoneLabelTextView;
      TextView phoneLabelTextView = ViewFinder.findChildViewById(rootView, id);
      if (phoneLabelTextView == null) {
        break missingId;
      }

      id = R.id.phoneNumberTextView;
      TextView phoneNumberTextView = ViewFinder.findChildViewById(rootView, id);
      if (phoneNumberTextView == null) {
        break missingId;
      }

      id = R.id.editImageView;
      ImageView editImageView = ViewFinder.findChildViewById(rootView, id);
      if (editImageView == null) {
        break missingId;
      }

      id = R.id.deleteImageView;
      ImageView deleteImageView = ViewFinder.findChildViewById(rootView, id);
      if (deleteImageView == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast needs a LinearLayout at the top of the
      // layout.
      return new EditPhoneNumberItemBinding((LinearLayout) rootView, dragImageView, countryImageView, phoneLabelTextView, phoneNumberTextView, editImageView, deleteImageView);
    }
    // id is the failing lookup's id, since no later assignment ran.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so a layout lacking a row view fails here at bind time with no declared throw.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
