/*
 * Binds the recurrence dialog R.layout.dialog_fragment_recurring by combining five section
 * bindings for included layouts (RecurringEndBinding, MonthRepeatOnBinding, RepeatOptionsBinding,
 * RepeatNumberBinding, DaysOfWeekBinding), a DefaultAppBarBinding toolbar, two TextViews and a
 * LinearLayout. bind finds each include by id and hands the found view to that section's own bind.
 * For the end and month sections, a missing child inside the include throws from their bind,
 * naming that child's id. inflate creates the tree, optionally attaches it to a parent, then calls
 * bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class RecurringBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each of these nested bindings wraps the view found under an include id. The include's inner
   * children are resolved by the nested bind, not by this class.
   */
  @NonNull
  public final RecurringEndBinding endRecurring;

  @NonNull
  public final MonthRepeatOnBinding monthRepeatOn;

  @NonNull
  public final RepeatOptionsBinding recurringSegmentedButtons;

  @NonNull
  public final RepeatNumberBinding repeatEvery;

  @NonNull
  public final DaysOfWeekBinding weekdaysRepeatOn;

  @NonNull
  public final TextView recurrenceLabel;

  @NonNull
  public final TextView recurrenceTextView;

  @NonNull
  public final LinearLayout recurringLinearLayout;

  @NonNull
  public final DefaultAppBarBinding recurringToolbar;

  private RecurringBinding(@NonNull LinearLayout rootView,
      @NonNull RecurringEndBinding endRecurring, @NonNull MonthRepeatOnBinding monthRepeatOn,
      @NonNull RepeatOptionsBinding recurringSegmentedButtons,
      @NonNull RepeatNumberBinding repeatEvery, @NonNull DaysOfWeekBinding weekdaysRepeatOn,
      @NonNull TextView recurrenceLabel, @NonNull TextView recurrenceTextView,
      @NonNull LinearLayout recurringLinearLayout,
      @NonNull DefaultAppBarBinding recurringToolbar) {
    this.rootView = rootView;
    this.endRecurring = endRecurring;
    this.monthRepeatOn = monthRepeatOn;
    this.recurringSegmentedButtons = recurringSegmentedButtons;
    this.repeatEvery = repeatEvery;
    this.weekdaysRepeatOn = weekdaysRepeatOn;
    this.recurrenceLabel = recurrenceLabel;
    this.recurrenceTextView = recurrenceTextView;
    this.recurringLinearLayout = recurringLinearLayout;
    this.recurringToolbar = recurringToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecurringBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress so that, after a break, the message names the include or
    // view that was not found.
    int id;
    missingId: {
      // Nested binds run as soon as their include is found. So RecurringEndBinding.bind, which
      // casts its root to ConstraintLayout and checks its own children, can throw before
      // includeMonthRepeatOn is even looked up.
      id = R.id.includeEndRecurring;
      View includeEndRecurring = ViewFinder.findChildViewById(rootView, id);
      if (includeEndRecurring == null) {
        break missingId;
      }
      RecurringEndBinding endRecurring = RecurringEndBinding.bind(includeEndRecurring);

      id = R.id.includeMonthRepeatOn;
      View includeMonthRepeatOn = ViewFinder.findChildViewById(rootView, id);
      if (includeMonthRepeatOn == null) {
        break missingId;
      }
      // MonthRepeatOnBinding.bind casts this include's root to ConstraintLayout, so the included
      // layout needs a ConstraintLayout root.
      MonthRepeatOnBinding monthRepeatOn = MonthRepeatOnBinding.bind(includeMonthRepeatOn);

      id = R.id.includeRecurringSegmentedButtons;
      View includeRecurringSegmentedButtons = ViewFinder.findChildViewById(rootView, id);
      if (includeRecurringSegmentedButtons == null) {
        break missingId;
      }
      RepeatOptionsBinding recurringSegmentedButtons = RepeatOptionsBinding.bind(includeRecurringSegmentedButtons);

      id = R.id.includeRepeatEvery;
      View includeRepeatEvery = ViewFinder.findChildViewById(rootView, id);
      if (includeRepeatEvery == null) {
        break missingId;
      }
      RepeatNumberBinding repeatEvery = RepeatNumberBinding.bind(includeRepeatEvery);

      id = R.id.includeWeekdaysRepeatOn;
      View includeWeekdaysRepeatOn = ViewFinder.findChildViewById(rootView, id);
      if (includeWeekdaysRepeatOn == null) {
        break missingId;
      }
      DaysOfWeekBinding weekdaysRepeatOn = DaysOfWeekBinding.bind(includeWeekdaysRepeatOn);

      id = R.id.recurrenceLabel;
      TextView recurrenceLabel = ViewFinder.findChildViewById(rootView, id);
      if (recurrenceLabel == null) {
        break missingId;
      }

      id = R.id.recurrenceTextView;
      TextView recurrenceTextView = ViewFinder.findChildViewById(rootView, id);
      if (recurrenceTextView == null) {
        break missingId;
      }

      id = R.id.recurringLinearLayout;
      LinearLayout recurringLinearLayout = ViewFinder.findChildViewById(rootView, id);
      if (recurringLinearLayout == null) {
        break missingId;
      }

      // The toolbar is also an include. Its view is wrapped by DefaultAppBarBinding, the same way
      // the edit-participants binding handles its toolbar.
      id = R.id.recurringToolbarLayout;
      View recurringToolbarLayout = ViewFinder.findChildViewById(rootView, id);
      if (recurringToolbarLayout == null) {
        break missingId;
      }
      DefaultAppBarBinding recurringToolbar = DefaultAppBarBinding.bind(recurringToolbarLayout);

      // The root is cast to LinearLayout only after every lookup and nested bind has succeeded.
      return new RecurringBinding((LinearLayout) rootView, endRecurring, monthRepeatOn,
          recurringSegmentedButtons, repeatEvery, weekdaysRepeatOn, recurrenceLabel,
          recurrenceTextView, recurringLinearLayout, recurringToolbar);
    }
    // Only lookups made directly in this method leave id set. An exception thrown inside a nested
    // bind propagates with that binding's own message instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static RecurringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given attachToParent false so parent only supplies layout params. Attaching
    // with a null parent below throws at addView.
    View root = inflater.inflate(R.layout.dialog_fragment_recurring, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
