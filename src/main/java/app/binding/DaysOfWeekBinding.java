/*
 * Wraps an already-inflated layout holding seven day buttons and a title text view. There is no
 * inflate method, so the caller supplies the root view to bind. bind looks the views up in the
 * order Friday, Monday, Saturday, Sunday, title, Thursday, Tuesday, Wednesday, and throws
 * NullPointerException naming the first id it cannot find. The root is exposed as the public
 * rootView field rather than through a getter.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class DaysOfWeekBinding {
    @NonNull
    public final Button fridayButton;

    @NonNull
    public final Button mondayButton;

    @NonNull
    public final Button saturdayButton;

    @NonNull
    public final Button sundayButton;

    /**
     * Looked up under R.id.textView11, so renaming that id in the layout must be matched in bind.
     */
    @NonNull
    public final TextView daysTitleTextView;

    @NonNull
    public final Button thursdayButton;

    @NonNull
    public final Button tuesdayButton;

    @NonNull
    public final Button wednesdayButton;

    /**
     * Public and final, the only way callers reach the root, since this class has no getRoot.
     */
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * The first parameter, root, is not assigned; only rootView is stored, and bind passes the
     * same ConstraintLayout for both.
     */
    private DaysOfWeekBinding(@NonNull ConstraintLayout root, @NonNull Button fridayButton,
            @NonNull Button mondayButton, @NonNull Button saturdayButton,
            @NonNull Button sundayButton, @NonNull TextView daysTitleTextView,
            @NonNull Button thursdayButton, @NonNull Button tuesdayButton,
            @NonNull Button wednesdayButton, @NonNull ConstraintLayout rootView) {
        this.fridayButton = fridayButton;
        this.mondayButton = mondayButton;
        this.saturdayButton = saturdayButton;
        this.sundayButton = sundayButton;
        this.daysTitleTextView = daysTitleTextView;
        this.thursdayButton = thursdayButton;
        this.tuesdayButton = tuesdayButton;
        this.wednesdayButton = wednesdayButton;
        this.rootView = rootView;
    }

    @NonNull
    public static DaysOfWeekBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that is missing.
        int id;
        // For example, with Friday and Monday present and Saturday absent, id stays at
        // R.id.saturdayButton, the remaining five lookups are skipped, and the message names that
        // id.
        missingId: {
            id = R.id.fridayButton;
            Button fridayButton = ViewFinder.findChildViewById(rootView, id);
            if (fridayButton == null) {
                break missingId;
            }

            id = R.id.mondayButton;
            Button mondayButton = ViewFinder.findChildViewById(rootView, id);
            if (mondayButton == null) {
                break missingId;
            }

            id = R.id.saturdayButton;
            Button saturdayButton = ViewFinder.findChildViewById(rootView, id);
            if (saturdayButton == null) {
                break missingId;
            }

            id = R.id.sundayButton;
            Button sundayButton = ViewFinder.findChildViewById(rootView, id);
            if (sundayButton == null) {
                break missingId;
            }

            id = R.id.textView11;
            TextView daysTitleTextView = ViewFinder.findChildViewById(rootView, id);
            if (daysTitleTextView == null) {
                break missingId;
            }

            id = R.id.thursdayButton;
            Button thursdayButton = ViewFinder.findChildViewById(rootView, id);
            if (thursdayButton == null) {
                break missingId;
            }

            id = R.id.tuesdayButton;
            Button tuesdayButton = ViewFinder.findChildViewById(rootView, id);
            if (tuesdayButton == null) {
                break missingId;
            }

            id = R.id.wednesdayButton;
            Button wednesdayButton = ViewFinder.findChildViewById(rootView, id);
            if (wednesdayButton == null) {
                break missingId;
            }

            // The cast runs only after all eight lookups succeed; a root of another type throws
            // ClassCastException here rather than the missing-view error.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;
            return new DaysOfWeekBinding(rootLayout, fridayButton, mondayButton, saturdayButton, sundayButton, daysTitleTextView, thursdayButton, tuesdayButton, wednesdayButton, rootLayout);
        }
        // getResourceName gives the full name of the missing id for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
