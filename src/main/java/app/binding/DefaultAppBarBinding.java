/*
 * Inflates view_default_app_bar or binds one already inflated, and builds the object only when
 * both required children exist; the root must be an AppBarLayout, since bind casts it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import app.util.ViewFinder;
import com.snetconnect.mobile6.R;

/**
 * View binding for the {@code view_default_app_bar} layout, the app bar that screens include: its toolbar and
 * the area under it where DrawerActivity shows connection notices. toolbar and activityModuleToolbar are the
 * same view.
 */
public final class DefaultAppBarBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final Toolbar activityModuleToolbar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout notificationArea;

  private DefaultAppBarBinding(@NonNull AppBarLayout rootView, @NonNull Toolbar activityModuleToolbar,
      @NonNull FrameLayout notificationArea) {
    this.rootView = rootView;
    this.activityModuleToolbar = activityModuleToolbar;
    this.toolbar = activityModuleToolbar;
    this.notificationArea = notificationArea;
  }

  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DefaultAppBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so this form never attaches the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DefaultAppBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_default_app_bar, parent, false);
    // Inflation never attaches by itself, so the view is added at most once; attachToParent true
    // needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DefaultAppBarBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // The toolbar is checked first, so when both children are missing the error names
      // activity_module_toolbar.
      id = R.id.activity_module_toolbar;
      Toolbar activityModuleToolbar = ViewFinder.findChildViewById(rootView, id);
      if (activityModuleToolbar == null) {
        break missingId;
      }

      // The field name differs from its id, notif_wrapper, so search the layout by that id.
      id = R.id.notif_wrapper;
      FrameLayout notificationArea = ViewFinder.findChildViewById(rootView, id);
      if (notificationArea == null) {
        break missingId;
      }

      // Built only when both lookups succeeded; the root cast needs an AppBarLayout at the top of
      // the layout.
      return new DefaultAppBarBinding((AppBarLayout) rootView, activityModuleToolbar, notificationArea);
    }
    // id still holds the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
