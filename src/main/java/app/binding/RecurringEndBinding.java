/*
 * Binds an included section with a ConstraintLayout root that holds three radio buttons named
 * after, by and never, a RadioGroup, an EditText, a LinearLayout and two TextViews. There is only
 * bind, with no inflate, root field or getRoot. RecurringBinding.bind calls it on the view found
 * under includeEndRecurring. A missing required id makes bind throw a NullPointerException naming
 * that id.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class RecurringEndBinding {
  @NonNull
  public final RadioButton afterRadioButton;

  @NonNull
  public final TextView byDateTextView;

  @NonNull
  public final RadioButton byRadioButton;

  @NonNull
  public final RadioButton neverRadioButton;

  @NonNull
  public final EditText occurrenceEditText;

  @NonNull
  public final RadioGroup radioGroup2;

  @NonNull
  public final TextView textView12;

  /**
   * The root arrives twice, as rootView and rootLayout, along with byDateLinearLayout. None of
   * these three is stored, so this binding gives no access to the root.
   */
  private RecurringEndBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton afterRadioButton, @NonNull LinearLayout byDateLinearLayout,
      @NonNull TextView byDateTextView, @NonNull RadioButton byRadioButton,
      @NonNull ConstraintLayout rootLayout, @NonNull RadioButton neverRadioButton,
      @NonNull EditText occurrenceEditText, @NonNull RadioGroup radioGroup2,
      @NonNull TextView textView12) {
    this.afterRadioButton = afterRadioButton;
    this.byDateTextView = byDateTextView;
    this.byRadioButton = byRadioButton;
    this.neverRadioButton = neverRadioButton;
    this.occurrenceEditText = occurrenceEditText;
    this.radioGroup2 = radioGroup2;
    this.textView12 = textView12;
  }

  @NonNull
  public static RecurringEndBinding bind(@NonNull View rootView) {
    // id is left at the failed lookup's id when a break leaves the block, and the message below
    // reads it.
    int id;
    missingId: {
      id = R.id.afterRadioButton;
      RadioButton afterRadioButton = ViewFinder.findChildViewById(rootView, id);
      if (afterRadioButton == null) {
        break missingId;
      }

      id = R.id.byDateLinearLayout;
      LinearLayout byDateLinearLayout = ViewFinder.findChildViewById(rootView, id);
      if (byDateLinearLayout == null) {
        break missingId;
      }

      id = R.id.byDateTextView;
      TextView byDateTextView = ViewFinder.findChildViewById(rootView, id);
      if (byDateTextView == null) {
        break missingId;
      }

      id = R.id.byRadioButton;
      RadioButton byRadioButton = ViewFinder.findChildViewById(rootView, id);
      if (byRadioButton == null) {
        break missingId;
      }

      // The root is cast directly, with no lookup. A root that is not a ConstraintLayout throws
      // ClassCastException here, after four child lookups have already passed.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.neverRadioButton;
      RadioButton neverRadioButton = ViewFinder.findChildViewById(rootView, id);
      if (neverRadioButton == null) {
        break missingId;
      }

      // The EditText is found under the layout id occurrenceTextView, not an id matching the field
      // name occurrenceEditText. A rename on either side has to keep the two paired.
      id = R.id.occurrenceTextView;
      EditText occurrenceEditText = ViewFinder.findChildViewById(rootView, id);
      if (occurrenceEditText == null) {
        break missingId;
      }

      id = R.id.radioGroup2;
      RadioGroup radioGroup2 = ViewFinder.findChildViewById(rootView, id);
      if (radioGroup2 == null) {
        break missingId;
      }

      id = R.id.textView12;
      TextView textView12 = ViewFinder.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      // The same root object fills both the rootView and rootLayout parameters.
      return new RecurringEndBinding(rootLayout, afterRadioButton,
          byDateLinearLayout, byDateTextView, byRadioButton, rootLayout, neverRadioButton,
          occurrenceEditText, radioGroup2, textView12);
    }
    // getResourceName converts the failed id into its resource name for the NullPointerException
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
