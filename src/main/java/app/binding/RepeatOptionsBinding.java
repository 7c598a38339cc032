/*
 * Binds an already-inflated ConstraintLayout holding a RadioGroup and three radio buttons, custom,
 * everyday and never, to public fields. bind looks up the buttons before the group and throws
 * NullPointerException naming the first missing id. The root is cast and passed to the constructor
 * but not kept, and the class has no inflate or getRoot.
 */
package app.binding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.ViewFinder;

import com.snetconnect.mobile6.R;

public final class RepeatOptionsBinding {
    @NonNull
    public final RadioButton customRadioButton;

    @NonNull
    public final RadioButton everydayRadioButton;

    @NonNull
    public final RadioButton neverRadioButton;

    @NonNull
    public final RadioGroup radioGroup;

    /**
     * rootView is accepted but not assigned to any field.
     */
    private RepeatOptionsBinding(@NonNull ConstraintLayout rootView,
            @NonNull RadioButton customRadioButton, @NonNull RadioButton everydayRadioButton,
            @NonNull RadioButton neverRadioButton, @NonNull RadioGroup radioGroup) {
        this.customRadioButton = customRadioButton;
        this.everydayRadioButton = everydayRadioButton;
        this.neverRadioButton = neverRadioButton;
        this.radioGroup = radioGroup;
    }

    @NonNull
    public static RepeatOptionsBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that is missing.
        int id;
        // For example, if customRadioButton and everydayRadioButton exist but neverRadioButton
        // does not, id stays at R.id.neverRadioButton and the radio group is never looked up.
        missingId: {
            id = R.id.customRadioButton;
            RadioButton customRadioButton = ViewFinder.findChildViewById(rootView, id);
            if (customRadioButton == null) {
                break missingId;
            }

            id = R.id.everydayRadioButton;
            RadioButton everydayRadioButton = ViewFinder.findChildViewById(rootView, id);
            if (everydayRadioButton == null) {
                break missingId;
            }

            id = R.id.neverRadioButton;
            RadioButton neverRadioButton = ViewFinder.findChildViewById(rootView, id);
            if (neverRadioButton == null) {
                break missingId;
            }

            id = R.id.radioGroup;
            RadioGroup radioGroup = ViewFinder.findChildViewById(rootView, id);
            if (radioGroup == null) {
                break missingId;
            }

            // The ConstraintLayout cast runs after all four lookups; a root of another type throws
            // ClassCastException here.
            return new RepeatOptionsBinding((ConstraintLayout) rootView, customRadioButton, everydayRadioButton, neverRadioButton, radioGroup);
        }
        // getResourceName maps the failing id to its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
