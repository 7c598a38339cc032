/*
 * Binds an already-inflated ConstraintLayout holding a repeat count EditText, a Spinner, a
 * LinearLayout and a label text view, keeping only the edit text, spinner and label as fields.
 * bind casts the root first, then looks up the children in order and throws NullPointerException
 * naming the first id it cannot find. No root reference is kept, so callers need their own handle
 * on the view they passed in.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class RepeatNumberBinding {
    @NonNull
    public final EditText repeatNumberEditText;

    @NonNull
    public final Spinner repeatSpinner;

    @NonNull
    public final TextView repeatLabelTextView;

    /**
     * Both layout parameters and the LinearLayout are accepted but not stored; bind passes the
     * same root for the first two.
     */
    private RepeatNumberBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout rootLayout, @NonNull EditText repeatNumberEditText,
            @NonNull Spinner repeatSpinner, @NonNull LinearLayout repeatSpinnerRelativeLayout,
            @NonNull TextView repeatLabelTextView) {
        this.repeatNumberEditText = repeatNumberEditText;
        this.repeatSpinner = repeatSpinner;
        this.repeatLabelTextView = repeatLabelTextView;
    }

    @NonNull
    public static RepeatNumberBinding bind(@NonNull View rootView) {
        // Casting before any lookup means a root of another type fails with ClassCastException
        // even when every child is present, whereas the other bind methods here cast only after
        // their lookups.
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;
        // Leaves the block with id set to the first view that is missing.
        int id;
        missingId: {
            id = R.id.repeatNumberEditText;
            EditText repeatNumberEditText = ViewFinder.findChildViewById(rootView, id);
            if (repeatNumberEditText == null) {
                break missingId;
            }

            id = R.id.repeatSpinner;
            Spinner repeatSpinner = ViewFinder.findChildViewById(rootView, id);
            if (repeatSpinner == null) {
                break missingId;
            }

            // Required but not kept: if R.id.repeatSpinnerRelativeLayout is absent, bind throws
            // even though the edit text and spinner were found.
            id = R.id.repeatSpinnerRelativeLayout;
            LinearLayout repeatSpinnerRelativeLayout = ViewFinder.findChildViewById(rootView, id);
            if (repeatSpinnerRelativeLayout == null) {
                break missingId;
            }

            // The label is found under R.id.textView10, so that id name must stay in step with the
            // layout.
            id = R.id.textView10;
            TextView repeatLabelTextView = ViewFinder.findChildViewById(rootView, id);
            if (repeatLabelTextView == null) {
                break missingId;
            }

            return new RepeatNumberBinding(rootLayout, rootLayout, repeatNumberEditText, repeatSpinner, repeatSpinnerRelativeLayout, repeatLabelTextView);
        }
        // The message carries the full resource name of the first missing id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
