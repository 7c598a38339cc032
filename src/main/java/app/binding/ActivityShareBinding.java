/*
 * Holds typed references to the views of the share activity layout, so callers reach them without
 * repeated lookups. An instance comes from inflate, which builds the view tree from the layout
 * resource, or from bind, which works on a tree that already exists; both paths end in bind. bind
 * looks up each required child by id in a fixed order. It then either passes all of them to the
 * private constructor or throws on the first one that is absent. The instance only keeps
 * references and never changes the views itself.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

import app.util.ViewFinder;

public final class ActivityShareBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chatDisabledText;

  @NonNull
  public final Button deselectButton;

  @NonNull
  public final Button grantPermissionButton;

  @NonNull
  public final TextView grantPermissionText;

  @NonNull
  public final TextView processingText;

  @NonNull
  public final RecyclerView selectedContactsRecycler;

  @NonNull
  public final LinearLayout selectionLayout;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final TextView shareNoSessionsText;

  @NonNull
  public final RecyclerView shareRecycler;

  /**
   * Private, so an instance exists only after bind has obtained a non-null view for every lookup;
   * the fields are assigned from these arguments.
   */
  private ActivityShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView chatDisabledText, @NonNull Button deselectButton,
      @NonNull Button grantPermissionButton, @NonNull TextView grantPermissionText,
      @NonNull TextView processingText, @NonNull RecyclerView selectedContactsRecycler,
      @NonNull LinearLayout selectionLayout, @NonNull Button sendButton,
      @NonNull TextView shareNoSessionsText, @NonNull TextView shareRecentText,
      @NonNull RecyclerView shareRecycler,
      @NonNull DefaultAppBarBinding shareToolbarBinding) {
    this.rootView = rootView;
    this.chatDisabledText = chatDisabledText;
    this.deselectButton = deselectButton;
    this.grantPermissionButton = grantPermissionButton;
    this.grantPermissionText = grantPermissionText;
    this.processingText = processingText;
    this.selectedContactsRecycler = selectedContactsRecycler;
    this.selectionLayout = selectionLayout;
    this.sendButton = sendButton;
    this.shareNoSessionsText = shareNoSessionsText;
    this.shareRecycler = shareRecycler;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a parent
    // and stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching. The parent, if given, still supplies
    // layout params for the root, and the explicit addView below does the attaching. As a result,
    // bind always receives the layout's own root rather than the parent that inflate would return
    // after attaching.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Each failed check breaks out of this labelled block to the statement after it, where id
    // still holds the id that was just tried. Lookups run in alphabetical order of id name, so the
    // first absent one in that order is the one reported.
    missingId: {
      id = R.id.chatDisabledTextView;
      TextView chatDisabledText = ViewFinder.findChildViewById(rootView, id);
      if (chatDisabledText == null) {
        break missingId;
      }

      id = R.id.deselectTextView;
      Button deselectButton = ViewFinder.findChildViewById(rootView, id);
      if (deselectButton == null) {
        break missingId;
      }

      id = R.id.grantPermissionButton;
      Button grantPermissionButton = ViewFinder.findChildViewById(rootView, id);
      if (grantPermissionButton == null) {
        break missingId;
      }

      id = R.id.grantPermissionTextView;
      TextView grantPermissionText = ViewFinder.findChildViewById(rootView, id);
      if (grantPermissionText == null) {
        break missingId;
      }

      id = R.id.processingTextView;
      TextView processingText = ViewFinder.findChildViewById(rootView, id);
      if (processingText == null) {
        break missingId;
      }

      id = R.id.recyclerViewSelectedContacts;
      RecyclerView selectedContactsRecycler = ViewFinder.findChildViewById(rootView, id);
      if (selectedContactsRecycler == null) {
        break missingId;
      }

      id = R.id.selectionLinearLayout;
      LinearLayout selectionLayout = ViewFinder.findChildViewById(rootView, id);
      if (selectionLayout == null) {
        break missingId;
      }

      id = R.id.sendTextView;
      Button sendButton = ViewFinder.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.shareNoSessionsTextView;
      TextView shareNoSessionsText = ViewFinder.findChildViewById(rootView, id);
      if (shareNoSessionsText == null) {
        break missingId;
      }

      id = R.id.shareRecentTextView;
      TextView shareRecentText = ViewFinder.findChildViewById(rootView, id);
      if (shareRecentText == null) {
        break missingId;
      }

      id = R.id.shareRecyclerView;
      RecyclerView shareRecycler = ViewFinder.findChildViewById(rootView, id);
      if (shareRecycler == null) {
        break missingId;
      }

      id = R.id.shareToolbar;
      View shareToolbarView = ViewFinder.findChildViewById(rootView, id);
      if (shareToolbarView == null) {
        break missingId;
      }
      // The toolbar root is handed to DefaultAppBarBinding.bind, which builds that included
      // layout's own binding from it.
      DefaultAppBarBinding shareToolbarBinding = DefaultAppBarBinding.bind(shareToolbarView);

      // Reached only when all twelve lookups succeeded. The cast requires the bound root to be a
      // ConstraintLayout; any other root type fails with ClassCastException.
      return new ActivityShareBinding((ConstraintLayout) rootView, chatDisabledText, deselectButton,
          grantPermissionButton, grantPermissionText, processingText, selectedContactsRecycler,
          selectionLayout, sendButton, shareNoSessionsText, shareRecentText, shareRecycler,
          shareToolbarBinding);
    }
    // getResourceName turns the numeric id into its full resource name in package:type/entry form,
    // so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
