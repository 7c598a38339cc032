/*
 * Binds an included section whose root is itself a ConstraintLayout, holding day-name, day-number
 * and occurrence spinners, two radio buttons, a RadioGroup and a TextView. Only bind is offered,
 * with no inflate, so it works on a view that is already inflated. RecurringBinding.bind passes it
 * the view found under includeMonthRepeatOn. bind checks each required id in order and throws a
 * NullPointerException naming the first one that is missing.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class MonthRepeatOnBinding {
  @NonNull
  public final Spinner dayNameSpinner;

  @NonNull
  public final Spinner dayNumberSpinner;

  @NonNull
  public final RadioButton monthDayRepeatOnRadioButton;

  /**
   * This field is the root view itself, not a looked-up child. There is no separate root field or
   * getRoot, so callers reach the root through this field.
   */
  @NonNull
  public final ConstraintLayout monthRepeatOnLayout;

  @NonNull
  public final RadioGroup monthRepeatOnRadioGroup;

  @NonNull
  public final RadioButton occurrenceMonthRepeatOnRadioButton;

  @NonNull
  public final Spinner occurrenceSpinner;

  @NonNull
  public final TextView textView11;

  /**
   * The root arrives twice, as rootView and as monthRepeatOnLayout, and only the second is stored.
   * dayOptionLinearLayout and occurrenceCustomRepeatOnLinearLayout must exist for bind to succeed,
   * but no field keeps them.
   */
  private MonthRepeatOnBinding(@NonNull ConstraintLayout rootView, @NonNull Spinner dayNameSpinner,
      @NonNull Spinner dayNumberSpinner, @NonNull LinearLayout dayOptionLinearLayout,
      @NonNull RadioButton monthDayRepeatOnRadioButton,
      @NonNull ConstraintLayout monthRepeatOnLayout,
      @NonNull RadioGroup monthRepeatOnRadioGroup,
      @NonNull LinearLayout occurrenceCustomRepeatOnLinearLayout,
      @NonNull RadioButton occurrenceMonthRepeatOnRadioButton, @NonNull Spinner occurrenceSpinner,
      @NonNull TextView textView11) {
    this.dayNameSpinner = dayNameSpinner;
    this.dayNumberSpinner = dayNumberSpinner;
    this.monthDayRepeatOnRadioButton = monthDayRepeatOnRadioButton;
    this.monthRepeatOnLayout = monthRepeatOnLayout;
    this.monthRepeatOnRadioGroup = monthRepeatOnRadioGroup;
    this.occurrenceMonthRepeatOnRadioButton = occurrenceMonthRepeatOnRadioButton;
    this.occurrenceSpinner = occurrenceSpinner;
    this.textView11 = textView11;
  }

  @NonNull
  public static MonthRepeatOnBinding bind(@NonNull View rootView) {
    // id keeps the last id tried, so after a break the message names the view that was missing.
    int id;
    missingId: {
      id = R.id.dayNameSpinner;
      Spinner dayNameSpinner = ViewFinder.findChildViewById(rootView, id);
      if (dayNameSpinner == null) {
        break missingId;
      }

      id = R.id.dayNumberSpinner;
      Spinner dayNumberSpinner = ViewFinder.findChildViewById(rootView, id);
      if (dayNumberSpinner == null) {
        break missingId;
      }

      id = R.id.dayOptionLinearLayout;
      LinearLayout dayOptionLinearLayout = ViewFinder.findChildViewById(rootView, id);
      if (dayOptionLinearLayout == null) {
        break missingId;
      }

      id = R.id.monthDayRepeatOnRadioButton;
      RadioButton monthDayRepeatOnRadioButton = ViewFinder.findChildViewById(rootView, id);
      if (monthDayRepeatOnRadioButton == null) {
        break missingId;
      }

      // The root is cast directly, with no lookup or null check. A root of another type throws
      // ClassCastException here, after four child lookups have already passed.
      ConstraintLayout monthRepeatOnLayout = (ConstraintLayout) rootView;

      id = R.id.monthRepeatOnRadioGroup;
      RadioGroup monthRepeatOnRadioGroup = ViewFinder.findChildViewById(rootView, id);
      if (monthRepeatOnRadioGroup == null) {
        break missingId;
      }

      id = R.id.occurrenceCustomRepeatOnLinearLayout;
      LinearLayout occurrenceCustomRepeatOnLinearLayout = ViewFinder.findChildViewById(rootView, id);
      if (occurrenceCustomRepeatOnLinearLayout == null) {
        break missingId;
      }

      id = R.id.occurrenceMonthRepeatOnRadioButton;
      RadioButton occurrenceMonthRepeatOnRadioButton = ViewFinder.findChildViewById(rootView, id);
      if (occurrenceMonthRepeatOnRadioButton == null) {
        break missingId;
      }

      id = R.id.occurrenceSpinner;
      Spinner occurrenceSpinner = ViewFinder.findChildViewById(rootView, id);
      if (occurrenceSpinner == null) {
        break missingId;
      }

      id = R.id.textView11;
      TextView textView11 = ViewFinder.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      // The same ConstraintLayout is passed for both the root parameter and the
      // monthRepeatOnLayout parameter.
      return new MonthRepeatOnBinding(monthRepeatOnLayout, dayNameSpinner, dayNumberSpinner,
          dayOptionLinearLayout, monthDayRepeatOnRadioButton, monthRepeatOnLayout,
          monthRepeatOnRadioGroup, occurrenceCustomRepeatOnLinearLayout,
          occurrenceMonthRepeatOnRadioButton, occurrenceSpinner, textView11);
    }
    // getResourceName turns the failed id into its resource name, and the failure is raised as a
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
