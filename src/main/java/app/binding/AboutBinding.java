/*
 * View binding made by inflate or bind: bind looks up each required child by id in a fixed order
 * and builds the object only when all twelve exist, otherwise it throws with the resource name of
 * the first one missing. The root is cast to ScrollView, and getRoot returns it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code activity_about} layout: the about screen.
 */
public final class AboutBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is non-null in a built binding, because bind refuses to build one with a
   * view missing.
   */
  @NonNull
  public final ImageView headerLogo;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final TextView accountText;

  @NonNull
  public final ImageView companyLogo;

  @NonNull
  public final TextView companyNameText;

  @NonNull
  public final TextView companyInfoText;

  @NonNull
  public final TextView supportText;

  @NonNull
  public final TextView changelogText;

  @NonNull
  public final TextView serverNoticeTitle;

  @NonNull
  public final TextView serverNoticeText;

  @NonNull
  public final TextView copyrightText;

  @NonNull
  public final TextView copyrightExtraText;

  /**
   * Private, so instances come only from bind once every lookup has succeeded.
   */
  private AboutBinding(@NonNull ScrollView rootView, @NonNull ImageView headerLogo, @NonNull TextView versionText, @NonNull TextView accountText, @NonNull ImageView companyLogo, @NonNull TextView companyNameText, @NonNull TextView companyInfoText, @NonNull TextView supportText, @NonNull TextView changelogText, @NonNull TextView serverNoticeTitle, @NonNull TextView serverNoticeText, @NonNull TextView copyrightText, @NonNull TextView copyrightExtraText) {
    this.rootView = rootView;
    this.headerLogo = headerLogo;
    this.versionText = versionText;
    this.accountText = accountText;
    this.companyLogo = companyLogo;
    this.companyNameText = companyNameText;
    this.companyInfoText = companyInfoText;
    this.supportText = supportText;
    this.changelogText = changelogText;
    this.serverNoticeTitle = serverNoticeTitle;
    this.serverNoticeText = serverNoticeText;
    this.copyrightText = copyrightText;
    this.copyrightExtraText = copyrightExtraText;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there is nothing to attach to, so this form never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation itself never attaches, so the view is added once, below, and only when asked;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate forms end here, so they check the same views as a direct bind call.
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // The labeled block is left only by break; it cannot end normally because its last statement
    // returns.
    missingId: {
      // id is set before each lookup so that, if this one fails, the code after the block can name
      // it.
      id = R.id.headerLogo;
      ImageView headerLogo = ViewFinder.findChildViewById(rootView, id);
      if (headerLogo == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewFinder.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.accountText;
      TextView accountText = ViewFinder.findChildViewById(rootView, id);
      if (accountText == null) {
        break missingId;
      }

      id = R.id.companyLogo;
      ImageView companyLogo = ViewFinder.findChildViewById(rootView, id);
      if (companyLogo == null) {
        break missingId;
      }

      id = R.id.companyNameText;
      TextView companyNameText = ViewFinder.findChildViewById(rootView, id);
      if (companyNameText == null) {
        break missingId;
      }

      id = R.id.companyInfoText;
      TextView companyInfoText = ViewFinder.findChildViewById(rootView, id);
      if (companyInfoText == null) {
        break missingId;
      }

      id = R.id.supportText;
      TextView supportText = ViewFinder.findChildViewById(rootView, id);
      if (supportText == null) {
        break missingId;
      }

      id = R.id.changelogText;
      TextView changelogText = ViewFinder.findChildViewById(rootView, id);
      if (changelogText == null) {
        break missingId;
      }

      id = R.id.serverNoticeTitle;
      TextView serverNoticeTitle = ViewFinder.findChildViewById(rootView, id);
      if (serverNoticeTitle == null) {
        break missingId;
      }

      id = R.id.serverNoticeText;
      TextView serverNoticeText = ViewFinder.findChildViewById(rootView, id);
      if (serverNoticeText == null) {
        break missingId;
      }

      id = R.id.copyrightText;
      TextView copyrightText = ViewFinder.findChildViewById(rootView, id);
      if (copyrightText == null) {
        break missingId;
      }

      id = R.id.copyrightExtraText;
      TextView copyrightExtraText = ViewFinder.findChildViewById(rootView, id);
      if (copyrightExtraText == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast requires the layout's top view to be a
      // ScrollView.
      return new AboutBinding((ScrollView) rootView, headerLogo, versionText, accountText, companyLogo, companyNameText, companyInfoText, supportText, changelogText, serverNoticeTitle, serverNoticeText, copyrightText, copyrightExtraText);
    }
    // id still holds the last id assigned; for example, if versionText is missing it names
    // versionText's id, since headerLogo already passed.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so a layout without one of these views fails at bind time without a
    // declared throw.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
