/*
 * Binds the phone dialer screen, exposing a dialer button, a DialerView and a RecyclerView for
 * search results. bind first resolves the app bar include through DefaultAppBarBinding.bind. It
 * then looks up the dialer button, five Guideline views and the remaining two views, and stops at
 * the first id that resolves to null. The guidelines and the app bar binding must exist and are
 * passed to the constructor, but callers reach only the root and three public views.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ui.phone.dialer.DialerView;
import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * <p>A view binding utility for the {@code fragment_phone_dialer} layout.</p>
 */
public final class PhoneDialerFragmentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView dialerButton;

  @NonNull
  public final DialerView dialerView;

  @NonNull
  public final RecyclerView searchResultsRecyclerView;

  /**
   * Takes the app bar binding and five guidelines alongside the exposed views; only the root,
   * dialer button, dialer view and results list are kept in fields.
   */
  private PhoneDialerFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull DefaultAppBarBinding appBar, @NonNull ImageView dialerButton,
      @NonNull Guideline dialerButtonBottomGuideline, @NonNull Guideline dialerButtonEndGuideline,
      @NonNull Guideline dialerButtonStartGuideline, @NonNull Guideline dialerButtonTopGuideline,
      @NonNull Guideline dialerGuideline, @NonNull DialerView dialerView,
      @NonNull RecyclerView searchResultsRecyclerView) {
    this.rootView = rootView;
    this.dialerButton = dialerButton;
    this.dialerView = dialerView;
    this.searchResultsRecyclerView = searchResultsRecyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneDialerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // As in the other bindings, inflation never attaches; when attachToRoot is true the view is
    // added to root below, so root must not be null.
    View rootView = inflater.inflate(R.layout.fragment_phone_dialer, root, false);
    if (attachToRoot) {
      root.addView(rootView);
    }
    return bind(rootView);
  }

  @NonNull
  public static PhoneDialerFragmentBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // The include is bound first, so a missing app bar, or a failure inside
    // DefaultAppBarBinding.bind, stops binding before any dialer view is looked up.
    missingId: {
      id = R.id.include;
      View include = ViewFinder.findView(rootView, id);
      if (include == null) {
        break missingId;
      }
      DefaultAppBarBinding binding_include = DefaultAppBarBinding.bind(include);

      id = R.id.phoneDialerFragmentDialerButton;
      ImageView dialerButton = (ImageView) ViewFinder.findView(rootView, id);
      if (dialerButton == null) {
        break missingId;
      }

      // The five guidelines are checked one by one. If, for example, the end guideline is missing,
      // id is R.id.phoneDialerFragmentDialerButtonEndGuideline when the block is left, even though
      // the bottom one was found.
      id = R.id.phoneDialerFragmentDialerButtonBottomGuideline;
      Guideline dialerButtonBottomGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (dialerButtonBottomGuideline == null) {
        break missingId;
      }

      id = R.id.phoneDialerFragmentDialerButtonEndGuideline;
      Guideline dialerButtonEndGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (dialerButtonEndGuideline == null) {
        break missingId;
      }

      id = R.id.phoneDialerFragmentDialerButtonStartGuideline;
      Guideline dialerButtonStartGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (dialerButtonStartGuideline == null) {
        break missingId;
      }

      id = R.id.phoneDialerFragmentDialerButtonTopGuideline;
      Guideline dialerButtonTopGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (dialerButtonTopGuideline == null) {
        break missingId;
      }

      id = R.id.phoneDialerFragmentDialerGuideline;
      Guideline dialerGuideline = (Guideline) ViewFinder.findView(rootView, id);
      if (dialerGuideline == null) {
        break missingId;
      }

      // The view under this id must be a DialerView; another class raises ClassCastException
      // instead of the missing-view message.
      id = R.id.phoneDialerFragmentDialerView;
      DialerView dialerView = (DialerView) ViewFinder.findView(rootView, id);
      if (dialerView == null) {
        break missingId;
      }

      id = R.id.phoneDialerViewFragmentSearchResultsRecyclerView;
      RecyclerView searchResultsRecyclerView = (RecyclerView) ViewFinder.findView(rootView, id);
      if (searchResultsRecyclerView == null) {
        break missingId;
      }

      // The ConstraintLayout cast of the root happens only after all nine lookups succeed.
      return new PhoneDialerFragmentBinding((ConstraintLayout) rootView, binding_include,
          dialerButton, dialerButtonBottomGuideline, dialerButtonEndGuideline,
          dialerButtonStartGuideline, dialerButtonTopGuideline, dialerGuideline, dialerView,
          searchResultsRecyclerView);
    }
    // Only reachable through a break; it reports the resource name of the last id assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
