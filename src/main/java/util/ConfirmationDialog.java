/*
 * Shows a confirmation AlertDialog built from texts kept in the fragment arguments, and reports
 * clicks and dismissal to a callback held in a plain field. The texts survive re-creation of the
 * fragment but the callback does not. After re-creation nothing is reported until setCallback is
 * called again, which is why every call checks for null.
 */
package util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that asks the user to confirm: a title, a message, a confirm and a cancel button. The callback hears
 * which one was pressed.
 */
public class ConfirmationDialog extends DialogFragment {

    /**
     * Argument keys; onCreateDialog reads the texts back through them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    public interface Callback {
        void onConfirm();

        void onCancel();

        /** The dialog went away, by a button or otherwise. */
        void onDismiss();
    }

    private Callback callback;

    public static ConfirmationDialog newInstance(String title, String message, String positiveText,
                                                 String negativeText, @Nullable Callback callback) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        dialog.setArguments(args);
        dialog.callback = callback;
        return dialog;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), (d, which) -> {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), (d, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                })
                .create();
    }

    /**
     * Also runs after a button's callback, because the dialog closes after the click. It runs as
     * well on a back press or an outside touch, where neither onConfirm nor onCancel fires.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // super runs first, so the fragment's own dismissal handling finishes before the host
        // hears of it.
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss();
        }
    }
}
