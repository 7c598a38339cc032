/*
 * Turns an inflated callback numbers layout into typed fields for its list and add button, so
 * callers need not look the views up again. Both inflate overloads end in bind. bind either builds
 * the binding or throws, naming the first required id it could not find. The constructor is
 * private, so bind is the only way to get an instance.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewFinder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code activity_edit_phone_numbers} layout: the callback numbers screen.
 */
public final class EditPhoneNumbersBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView callbackNumbersList;

  @NonNull
  public final FloatingActionButton addNumberButton;

  private EditPhoneNumbersBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView callbackNumbersList, @NonNull FloatingActionButton addNumberButton) {
    this.rootView = rootView;
    this.callbackNumbersList = callbackNumbersList;
    this.addNumberButton = addNumberButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditPhoneNumbersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPhoneNumbersBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout params from the parent
    // without adding the view. When attachToParent is true, parent must be non-null because
    // addView is then called on it.
    View root = inflater.inflate(R.layout.activity_edit_phone_numbers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditPhoneNumbersBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // id is assigned before each lookup, so after a break it still holds the id that failed. The
      // list is checked first, so if both views are absent the message names the list.
      id = R.id.callbackNumbersList;
      RecyclerView callbackNumbersList = ViewFinder.findChildViewById(rootView, id);
      if (callbackNumbersList == null) {
        break missingId;
      }

      id = R.id.addNumberButton;
      FloatingActionButton addNumberButton = ViewFinder.findChildViewById(rootView, id);
      if (addNumberButton == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new EditPhoneNumbersBinding((LinearLayout) rootView, callbackNumbersList, addNumberButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
