/*
 * Binds the main phone settings layout, exposing a clickable-looking dialer contact sources row (a
 * ConstraintLayout) with its title and subtitle text views. inflate creates the tree and hands its
 * root to bind, which finds the three children in order and throws naming the first that is
 * absent, so a returned object always holds all three.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class PhoneSettingsMainBinding {
  /**
   * bind casts the root to ConstraintLayout, so a layout with another root type fails with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout dialerContactResources;

  @NonNull
  public final TextView dialerContactSourcesSubtitle;

  @NonNull
  public final TextView dialerContactSourcesTitle;

  private PhoneSettingsMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout dialerContactResources,
      @NonNull TextView dialerContactSourcesSubtitle, @NonNull TextView dialerContactSourcesTitle) {
    this.rootView = rootView;
    this.dialerContactResources = dialerContactResources;
    this.dialerContactSourcesSubtitle = dialerContactSourcesSubtitle;
    this.dialerContactSourcesTitle = dialerContactSourcesTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneSettingsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater only uses the parent for layout params; attaching
    // happens below only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_phone_settings_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneSettingsMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Because id is set before each lookup, a break leaves it on the first absent view; if only
    // the title is missing, the subtitle lookup has already succeeded and the message names
    // dialerContactSourcesTitle.
    missingId: {
      id = R.id.dialerContactResources;
      ConstraintLayout dialerContactResources = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (dialerContactResources == null) {
        break missingId;
      }

      id = R.id.dialerContactSourcesSubtitle;
      TextView dialerContactSourcesSubtitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (dialerContactSourcesSubtitle == null) {
        break missingId;
      }

      id = R.id.dialerContactSourcesTitle;
      TextView dialerContactSourcesTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (dialerContactSourcesTitle == null) {
        break missingId;
      }

      return new PhoneSettingsMainBinding((ConstraintLayout) rootView, dialerContactResources,
          dialerContactSourcesSubtitle, dialerContactSourcesTitle);
    }
    // getResourceName expands the id into its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
