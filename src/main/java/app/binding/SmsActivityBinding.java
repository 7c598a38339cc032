/*
 * Binds the SMS screen, whose DrawerLayout root contains, among others, two RecyclerViews, an
 * EditText, a character counter, a send button, a ChatShareView, a scroll FloatingActionButton, an
 * unread counter and an included app bar. inflate, with or without a parent, builds the tree from
 * R.layout.activity_sms and passes it to bind. bind casts the root to DrawerLayout up front and
 * resolves fifteen ids in a fixed order. It binds the app bar through DefaultAppBarBinding.bind
 * and throws, naming the first id it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ui.widgets.ChatShareView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * <p>A view binding utility for the {@code activity_sms} layout.</p>
 */
public final class SmsActivityBinding {
  /**
   * Same object that bind also passes as the drawerLayout constructor argument; getRoot returns
   * it.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ChatShareView shareView;

  @NonNull
  public final RecyclerView mmsItemsRecyclerView;

  @NonNull
  public final Guideline rightSideGuideline;

  @NonNull
  public final TextView charCounterTextView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final FloatingActionButton scrollFab;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final ConstraintLayout smsBox;

  @NonNull
  public final TextView unreadCountTextView;

  /**
   * bind passes the root twice, as rootView and as drawerLayout. The bottom, char-count and top
   * guidelines and the app bar binding are accepted, but only the listed fields keep references.
   */
  private SmsActivityBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull ConstraintLayout constraintLayout, @NonNull ChatShareView shareView,
      @NonNull Guideline bottomGuideline, @NonNull Guideline charCountGuideline,
      @NonNull RecyclerView mmsItemsRecyclerView, @NonNull Guideline rightSideGuideline,
      @NonNull Guideline topGuideline, @NonNull TextView charCounterTextView,
      @NonNull EditText editText, @NonNull FloatingActionButton scrollFab,
      @NonNull RecyclerView recyclerView, @NonNull ImageButton sendButton,
      @NonNull ConstraintLayout smsBoxLayout, @NonNull TextView unreadCountTextView,
      @NonNull DefaultAppBarBinding toolbarIncludeActivitySms) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
    this.shareView = shareView;
    this.mmsItemsRecyclerView = mmsItemsRecyclerView;
    this.rightSideGuideline = rightSideGuideline;
    this.charCounterTextView = charCounterTextView;
    this.editText = editText;
    this.scrollFab = scrollFab;
    this.recyclerView = recyclerView;
    this.sendButton = sendButton;
    // The field name differs from the parameter: smsBox holds the view found under
    // R.id.smsScreenSmsBox.
    this.smsBox = smsBoxLayout;
    this.unreadCountTextView = unreadCountTextView;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SmsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no LayoutParams from a container and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root only supplies LayoutParams here; attaching happens below, so attachToRoot
    // true needs a non-null root.
    View rootView = inflater.inflate(R.layout.activity_sms, root, false);
    if (attachToRoot) {
      root.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static SmsActivityBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    DrawerLayout rootViewBinding = (DrawerLayout) rootView;
    // The DrawerLayout cast above runs before any lookup, so a root of another class fails with
    // ClassCastException even when every view is present.
    int id;
    // Lookups run from the constraint layout through the toolbar include, and id is set before
    // each one. If the EditText is missing, every lookup up to the char counter has succeeded and
    // id holds R.id.smsScreenEditText when the break leaves the block.
    missingId: {
      id = R.id.smsActivityConstraintLayout;
      ConstraintLayout constraintLayout = (ConstraintLayout) ViewFinder.findView(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.smsActivityShareView;
      ChatShareView shareView = (ChatShareView) ViewFinder.findView(rootView, id);
      if (shareView == null) {
        break missingId;
      }

      // These guidelines must exist for binding to succeed even though only the right-side one
      // becomes a field; a null from any of them stops the whole bind.
      id = R.id.smsActivitySmsBoxBottomGuideline;
      Guideline bottomGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (bottomGuideline == null) {
        break missingId;
      }

      id = R.id.smsActivitySmsBoxCharCountGuideline;
      Guideline charCountGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (charCountGuideline == null) {
        break missingId;
      }

      // This RecyclerView is distinct from the one under R.id.smsScreenRecyclerView below; each id
      // is checked on its own.
      id = R.id.smsActivitySmsBoxMMSItemsRecyclerView;
      RecyclerView mmsItemsRecyclerView = (RecyclerView) ViewFinder.findView(rootView, id);
      if (mmsItemsRecyclerView == null) {
        break missingId;
      }

      id = R.id.smsActivitySmsBoxRightSideGuideline;
      Guideline rightSideGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (rightSideGuideline == null) {
        break missingId;
      }

      id = R.id.smsActivitySmsBoxTopGuideline;
      Guideline topGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (topGuideline == null) {
        break missingId;
      }

      id = R.id.smsScreenCharCounterTextView;
      TextView charCounterTextView = (TextView) ViewFinder.findView(rootView, id);
      if (charCounterTextView == null) {
        break missingId;
      }

      id = R.id.smsScreenEditText;
      EditText editText = (EditText) ViewFinder.findView(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.smsScreenFabScroll;
      FloatingActionButton scrollFab = (FloatingActionButton) ViewFinder.findView(rootView, id);
      if (scrollFab == null) {
        break missingId;
      }

      id = R.id.smsScreenRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewFinder.findView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.smsScreenSendButton;
      ImageButton sendButton = (ImageButton) ViewFinder.findView(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.smsScreenSmsBox;
      ConstraintLayout smsBoxLayout = (ConstraintLayout) ViewFinder.findView(rootView, id);
      if (smsBoxLayout == null) {
        break missingId;
      }

      id = R.id.smsScreenUnreadCount;
      TextView unreadCountTextView = (TextView) ViewFinder.findView(rootView, id);
      if (unreadCountTextView == null) {
        break missingId;
      }

      // Only the include's presence is checked here. DefaultAppBarBinding.bind resolves its
      // children, and any exception from that call propagates out unchanged.
      id = R.id.toolbar_include_activity_sms;
      View toolbarIncludeActivitySms = ViewFinder.findView(rootView, id);
      if (toolbarIncludeActivitySms == null) {
        break missingId;
      }
      DefaultAppBarBinding binding_toolbarIncludeActivitySms = DefaultAppBarBinding.bind(toolbarIncludeActivitySms);

      // The root is already cast, so no cast happens here; the same DrawerLayout fills both root
      // parameters.
      return new SmsActivityBinding(rootViewBinding, rootViewBinding, constraintLayout, shareView,
          bottomGuideline, charCountGuideline, mmsItemsRecyclerView, rightSideGuideline,
          topGuideline, charCounterTextView, editText, scrollFab, recyclerView, sendButton,
          smsBoxLayout, unreadCountTextView, binding_toolbarIncludeActivitySms);
    }
    // Reached only via break; the message uses the resource name of the first id that resolved to
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
