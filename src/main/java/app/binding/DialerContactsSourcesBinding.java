/*
 * Binds the dialer contact sources settings screen: a screen title plus three source rows, each a
 * ConstraintLayout container with a SwitchCompat and a title TextView. inflate creates the tree
 * and hands the root to bind, which checks ten child ids in a fixed order and stops at the first
 * absent one. A returned instance therefore holds non-null references to every exposed view. The
 * object keeps no other state, and callers read or change the switches through the public fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

public final class DialerContactsSourcesBinding {
  /**
   * Only reachable through getRoot; bind casts the view it is given to ConstraintLayout, so that
   * type is required of the layout's root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchCompat solsaBexSourceSwitch;

  @NonNull
  public final TextView solsaBexSourceTitle;

  @NonNull
  public final TextView dialerDataSourcesScreenTitle;

  @NonNull
  public final SwitchCompat extensionsSourceSwitch;

  @NonNull
  public final TextView extensionsSourceTitle;

  @NonNull
  public final SwitchCompat localPhoneBookSourceSwitch;

  @NonNull
  public final TextView localPhoneBookSourceTitle;

  private DialerContactsSourcesBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout solsaBexSource, @NonNull SwitchCompat solsaBexSourceSwitch,
      @NonNull TextView solsaBexSourceTitle, @NonNull TextView dialerDataSourcesScreenTitle,
      @NonNull ConstraintLayout extensionsSource, @NonNull SwitchCompat extensionsSourceSwitch,
      @NonNull TextView extensionsSourceTitle, @NonNull ConstraintLayout localPhoneBookSource,
      @NonNull SwitchCompat localPhoneBookSourceSwitch,
      @NonNull TextView localPhoneBookSourceTitle) {
    this.rootView = rootView;
    this.solsaBexSourceSwitch = solsaBexSourceSwitch;
    this.solsaBexSourceTitle = solsaBexSourceTitle;
    this.dialerDataSourcesScreenTitle = dialerDataSourcesScreenTitle;
    this.extensionsSourceSwitch = extensionsSourceSwitch;
    this.extensionsSourceTitle = extensionsSourceTitle;
    this.localPhoneBookSourceSwitch = localPhoneBookSourceSwitch;
    this.localPhoneBookSourceTitle = localPhoneBookSourceTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerContactsSourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false gives the root layout params for the
    // parent's type; it is attached only when attachToParent is true, by the addView call below.
    View root = inflater.inflate(R.layout.fragment_phone_settings_dialer_contacts_sources, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialerContactsSourcesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run top to bottom and each assigns id first, so a break leaves id on the earliest
    // absent view in this order; if both extensionsSourceSwitch and localPhoneBookSourceTitle are
    // missing, the exception names extensionsSourceSwitch.
    missingId: {
      // The three row containers are required just like the switches and titles, so bind also
      // fails when a row wrapper is missing.
      id = R.id.solsaBexSource;
      ConstraintLayout solsaBexSource = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (solsaBexSource == null) {
        break missingId;
      }

      id = R.id.solsaBexSourceSwitch;
      SwitchCompat solsaBexSourceSwitch = (SwitchCompat) ViewFinder.findChildViewById(rootView, id);
      if (solsaBexSourceSwitch == null) {
        break missingId;
      }

      id = R.id.solsaBexSourceTitle;
      TextView solsaBexSourceTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (solsaBexSourceTitle == null) {
        break missingId;
      }

      id = R.id.dialerDataSourcesScreenTitle;
      TextView dialerDataSourcesScreenTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (dialerDataSourcesScreenTitle == null) {
        break missingId;
      }

      id = R.id.extensionsSource;
      ConstraintLayout extensionsSource = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (extensionsSource == null) {
        break missingId;
      }

      id = R.id.extensionsSourceSwitch;
      SwitchCompat extensionsSourceSwitch = (SwitchCompat) ViewFinder.findChildViewById(rootView, id);
      if (extensionsSourceSwitch == null) {
        break missingId;
      }

      id = R.id.extensionsSourceTitle;
      TextView extensionsSourceTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (extensionsSourceTitle == null) {
        break missingId;
      }

      id = R.id.localPhoneBookSource;
      ConstraintLayout localPhoneBookSource = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (localPhoneBookSource == null) {
        break missingId;
      }

      id = R.id.localPhoneBookSourceSwitch;
      SwitchCompat localPhoneBookSourceSwitch = (SwitchCompat) ViewFinder.findChildViewById(rootView, id);
      if (localPhoneBookSourceSwitch == null) {
        break missingId;
      }

      id = R.id.localPhoneBookSourceTitle;
      TextView localPhoneBookSourceTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (localPhoneBookSourceTitle == null) {
        break missingId;
      }

      // The cast is only reached once every lookup has returned a view.
      return new DialerContactsSourcesBinding((ConstraintLayout) rootView, solsaBexSource,
          solsaBexSourceSwitch, solsaBexSourceTitle, dialerDataSourcesScreenTitle,
          extensionsSource, extensionsSourceSwitch, extensionsSourceTitle, localPhoneBookSource,
          localPhoneBookSourceSwitch, localPhoneBookSourceTitle);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // names the view, not a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
