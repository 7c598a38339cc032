/*
 * Shows a framework AlertDialog in the app's AlertDialog style. Each button is built only when its
 * text argument is present, and its clicks go to an optional listener. The texts live in the
 * fragment arguments, while the listener is a plain field that is checked for null at every click.
 */
package utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.snetconnect.mobile6.R;

/**
 * A confirmation dialog with a title, a message and up to three buttons. A null button text leaves
 * that button out. The listener is not kept across a re-creation of the dialog, so it must be set
 * again by the host.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public interface Listener {
        void onPositiveClick();

        void onNegativeClick();

        void onNeutralClick();
    }

    /**
     * Argument keys; a text left null reads back as null, which is what leaves its button out.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";

    private Listener listener;

    public static ConfirmDialogFragment newInstance(String title, String message, String positive,
                                                    String negative, String neutral) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_NEUTRAL, neutral);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // This is android.app.AlertDialog, not the AppCompat one, themed with R.style.AlertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE));
        // With all three texts null the dialog has no buttons and can only be left by cancelling
        // it.
        if (args.getString(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getString(ARG_POSITIVE), (dialog, which) -> {
                // The dialog closes after this click whether or not a listener is set.
                if (listener != null) listener.onPositiveClick();
            });
        }
        if (args.getString(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE), (dialog, which) -> {
                if (listener != null) listener.onNegativeClick();
            });
        }
        if (args.getString(ARG_NEUTRAL) != null) {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL), (dialog, which) -> {
                if (listener != null) listener.onNeutralClick();
            });
        }
        return builder.create();
    }
}
