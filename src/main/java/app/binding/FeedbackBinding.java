/*
 * Binds the feedback dialog layout R.layout.dialog_fragment_advanced to typed fields: a toolbar,
 * two radio buttons and a RadioGroup, a spinner, five numbered TextView/EditText pairs, an
 * attachment list and a progress bar with its label. inflate builds the view tree, optionally
 * attaches it and passes it to bind. bind resolves the ids in a fixed order and either builds the
 * binding around a ConstraintLayout root or throws a NullPointerException naming the first id that
 * was not found. Every field is final and set once in the private constructor, so the binding
 * keeps the views found at bind time.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class FeedbackBinding {
  /**
   * Exposed only through getRoot. bind casts the passed view to ConstraintLayout after all lookups
   * succeed, so a root of another type throws ClassCastException, not the missing-id exception.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView attachmentInfoTextView;

  /**
   * The binding holds only the reference; nothing here sets an adapter or layout manager on this
   * RecyclerView.
   */
  @NonNull
  public final RecyclerView attachmentRecyclerView;

  @NonNull
  public final TextView attachmentTextView;

  @NonNull
  public final RadioButton bugRadioButton;

  @NonNull
  public final RadioButton featureRadioButton;

  @NonNull
  public final TextView feedbackInfoTextView;

  @NonNull
  public final Toolbar feedbackToolbar;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final TextView productNameLabel;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressBarLabel;

  /**
   * Questions come in pairs numbered 1 to 5, a TextView and an EditText for each number, and each
   * view has its own id. A single id removed from the layout makes bind throw with exactly that
   * id.
   */
  @NonNull
  public final EditText question1EditText;

  @NonNull
  public final TextView question1TextView;

  @NonNull
  public final EditText question2EditText;

  @NonNull
  public final TextView question2TextView;

  @NonNull
  public final EditText question3EditText;

  @NonNull
  public final TextView question3TextView;

  @NonNull
  public final EditText question4EditText;

  @NonNull
  public final TextView question4TextView;

  @NonNull
  public final EditText question5EditText;

  @NonNull
  public final TextView question5TextView;

  @NonNull
  public final Spinner spinner;

  /**
   * Bound from the layout id toggle; the two radio buttons are looked up separately by their own
   * ids, not read from this group.
   */
  @NonNull
  public final RadioGroup toggle;

  @NonNull
  public final TextView typeOfFeedbackLabel;

  /**
   * bind passes the views in the same order it looks them up. The order of the arguments has to
   * match this parameter list, since many neighbouring parameters share a type and a swap would
   * still compile.
   */
  private FeedbackBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView attachmentInfoTextView, @NonNull RecyclerView attachmentRecyclerView,
      @NonNull TextView attachmentTextView, @NonNull RadioButton bugRadioButton,
      @NonNull RadioButton featureRadioButton, @NonNull TextView feedbackInfoTextView,
      @NonNull Toolbar feedbackToolbar, @NonNull NestedScrollView nestedScrollView,
      @NonNull TextView productNameLabel, @NonNull ProgressBar progressBar,
      @NonNull TextView progressBarLabel, @NonNull EditText question1EditText,
      @NonNull TextView question1TextView, @NonNull EditText question2EditText,
      @NonNull TextView question2TextView, @NonNull EditText question3EditText,
      @NonNull TextView question3TextView, @NonNull EditText question4EditText,
      @NonNull TextView question4TextView, @NonNull EditText question5EditText,
      @NonNull TextView question5TextView, @NonNull Spinner spinner,
      @NonNull CardView spinnerCardView, @NonNull RadioGroup toggle,
      @NonNull TextView typeOfFeedbackLabel, @NonNull View viewOne, @NonNull View viewTwo) {
    this.rootView = rootView;
    this.attachmentInfoTextView = attachmentInfoTextView;
    this.attachmentRecyclerView = attachmentRecyclerView;
    this.attachmentTextView = attachmentTextView;
    this.bugRadioButton = bugRadioButton;
    this.featureRadioButton = featureRadioButton;
    this.feedbackInfoTextView = feedbackInfoTextView;
    this.feedbackToolbar = feedbackToolbar;
    this.nestedScrollView = nestedScrollView;
    this.productNameLabel = productNameLabel;
    this.progressBar = progressBar;
    this.progressBarLabel = progressBarLabel;
    this.question1EditText = question1EditText;
    this.question1TextView = question1TextView;
    this.question2EditText = question2EditText;
    this.question2TextView = question2TextView;
    this.question3EditText = question3EditText;
    this.question3TextView = question3TextView;
    this.question4EditText = question4EditText;
    this.question4TextView = question4TextView;
    this.question5EditText = question5EditText;
    this.question5TextView = question5TextView;
    this.spinner = spinner;
    this.toggle = toggle;
    this.typeOfFeedbackLabel = typeOfFeedbackLabel;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up each required child by id with ViewFinder.findChildViewById, in a fixed order.
   * Every lookup sits inside the labeled block missingId. The first one that returns null breaks
   * out, skips the constructor and falls through to the throw below. A layout that lacks any of
   * these ids therefore fails here, at bind time, rather than later on first use.
   */
  @NonNull
  public static FeedbackBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so the code after the block can still read the last
    // id assigned when a break leaves it.
    int id;
    missingId: {
      id = R.id.attachmentInfoTextView;
      TextView attachmentInfoTextView = ViewFinder.findChildViewById(rootView, id);
      if (attachmentInfoTextView == null) {
        break missingId;
      }

      id = R.id.attachmentRecyclerView;
      RecyclerView attachmentRecyclerView = ViewFinder.findChildViewById(rootView, id);
      if (attachmentRecyclerView == null) {
        break missingId;
      }

      id = R.id.attachmentTextView;
      TextView attachmentTextView = ViewFinder.findChildViewById(rootView, id);
      if (attachmentTextView == null) {
        break missingId;
      }

      id = R.id.bugRadioButton;
      RadioButton bugRadioButton = ViewFinder.findChildViewById(rootView, id);
      if (bugRadioButton == null) {
        break missingId;
      }

      id = R.id.featureRadioButton;
      RadioButton featureRadioButton = ViewFinder.findChildViewById(rootView, id);
      if (featureRadioButton == null) {
        break missingId;
      }

      id = R.id.feedbackInfoTextView;
      TextView feedbackInfoTextView = ViewFinder.findChildViewById(rootView, id);
      if (feedbackInfoTextView == null) {
        break missingId;
      }

      id = R.id.feedbackToolbar;
      Toolbar feedbackToolbar = ViewFinder.findChildViewById(rootView, id);
      if (feedbackToolbar == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewFinder.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.productNameLabel;
      TextView productNameLabel = ViewFinder.findChildViewById(rootView, id);
      if (productNameLabel == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewFinder.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Example: if the layout has every view up to progressBar but no progressBarLabel, the break
      // fires with id set to R.id.progressBarLabel, and the message names that resource.
      id = R.id.progressBarLabel;
      TextView progressBarLabel = ViewFinder.findChildViewById(rootView, id);
      if (progressBarLabel == null) {
        break missingId;
      }

      id = R.id.question1EditText;
      EditText question1EditText = ViewFinder.findChildViewById(rootView, id);
      if (question1EditText == null) {
        break missingId;
      }

      id = R.id.question1TextView;
      TextView question1TextView = ViewFinder.findChildViewById(rootView, id);
      if (question1TextView == null) {
        break missingId;
      }

      id = R.id.question2EditText;
      EditText question2EditText = ViewFinder.findChildViewById(rootView, id);
      if (question2EditText == null) {
        break missingId;
      }

      id = R.id.question2TextView;
      TextView question2TextView = ViewFinder.findChildViewById(rootView, id);
      if (question2TextView == null) {
        break missingId;
      }

      id = R.id.question3EditText;
      EditText question3EditText = ViewFinder.findChildViewById(rootView, id);
      if (question3EditText == null) {
        break missingId;
      }

      id = R.id.question3TextView;
      TextView question3TextView = ViewFinder.findChildViewById(rootView, id);
      if (question3TextView == null) {
        break missingId;
      }

      id = R.id.question4EditText;
      EditText question4EditText = ViewFinder.findChildViewById(rootView, id);
      if (question4EditText == null) {
        break missingId;
      }

      id = R.id.question4TextView;
      TextView question4TextView = ViewFinder.findChildViewById(rootView, id);
      if (question4TextView == null) {
        break missingId;
      }

      id = R.id.question5EditText;
      EditText question5EditText = ViewFinder.findChildViewById(rootView, id);
      if (question5EditText == null) {
        break missingId;
      }

      id = R.id.question5TextView;
      TextView question5TextView = ViewFinder.findChildViewById(rootView, id);
      if (question5TextView == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewFinder.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // spinnerCardView, view1 and view2 are required as well, so removing them from the layout
      // makes bind throw even though no field exposes them.
      id = R.id.spinnerCardView;
      CardView spinnerCardView = ViewFinder.findChildViewById(rootView, id);
      if (spinnerCardView == null) {
        break missingId;
      }

      id = R.id.toggle;
      RadioGroup toggle = ViewFinder.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.typeOfFeedbackLabel;
      TextView typeOfFeedbackLabel = ViewFinder.findChildViewById(rootView, id);
      if (typeOfFeedbackLabel == null) {
        break missingId;
      }

      // The layout ids view1 and view2 are read into locals named viewOne and viewTwo. An error
      // message uses the layout name, not the local name.
      id = R.id.view1;
      View viewOne = ViewFinder.findChildViewById(rootView, id);
      if (viewOne == null) {
        break missingId;
      }

      id = R.id.view2;
      View viewTwo = ViewFinder.findChildViewById(rootView, id);
      if (viewTwo == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The root cast happens only here,
      // after all child lookups.
      return new FeedbackBinding((ConstraintLayout) rootView, attachmentInfoTextView,
          attachmentRecyclerView, attachmentTextView, bugRadioButton, featureRadioButton,
          feedbackInfoTextView, feedbackToolbar, nestedScrollView, productNameLabel, progressBar,
          progressBarLabel, question1EditText, question1TextView, question2EditText,
          question2TextView, question3EditText, question3TextView, question4EditText,
          question4TextView, question5EditText, question5TextView, spinner, spinnerCardView, toggle,
          typeOfFeedbackLabel, viewOne, viewTwo);
    }
    // The NullPointerException carries the full resource name of the failed id, as produced by
    // getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets parent supply layout params without adding the
    // view, so the attach step below stays under this method's control.
    View root = inflater.inflate(R.layout.dialog_fragment_advanced, parent, false);
    // With attachToParent true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if a view is missing the exception comes after the root has
    // already been added to parent.
    return bind(root);
  }
}
