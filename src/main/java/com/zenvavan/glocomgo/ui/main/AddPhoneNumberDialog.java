/*
 * Asks for a phone number in a dialog, checks it through the hosting activity and either shows an
 * error on the input or hands the number over and closes. The host activity must implement
 * PhoneNumberListener, because onCreateDialog casts getActivity() to it. Both the keyboard action
 * and the positive button lead to submit(). The positive button gets its real click handler in
 * onResume, so a failed check keeps the dialog open instead of letting AlertDialog dismiss it
 * after any button click.
 */
package com.zenvavan.glocomgo.ui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.snetconnect.mobile6.R;

import android.view.ContextThemeWrapper;

public class AddPhoneNumberDialog extends DialogFragment {

    /**
     * Set in onCreateDialog; submit() reads and marks errors on it, so submit() must not run
     * before the view is built.
     */
    private EditText valueInput;
    private TextView messageView;

    private PhoneNumberListener listener;

    /**
     * validatePhoneNumber returns null to accept the text, or a message that submit() puts on the
     * input as its error.
     */
    public interface PhoneNumberListener {
        String validatePhoneNumber(String number);

        void onPhoneNumberEntered(String value);
    }

    /**
     * Title and message travel in the arguments Bundle, so they survive the fragment being
     * recreated.
     */
    public static AddPhoneNumberDialog newInstance(String title, String message) {

        AddPhoneNumberDialog ed = new AddPhoneNumberDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        ed.setArguments(args);
        return ed;
    }

    /**
     * The old error is cleared first, so an accepted retry leaves no stale message. When no
     * listener is set, the text is neither checked nor delivered, and the dialog still closes.
     */
    private void submit() {

        valueInput.setError(null);
        String value = valueInput.getText().toString().trim();

        if (listener != null) {
            String errorMsg = listener.validatePhoneNumber(value);
            if (errorMsg != null) {
                valueInput.setError(errorMsg);
                return;
            }
            listener.onPhoneNumberEntered(value);
        }

        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Throws ClassCastException when the activity does not implement PhoneNumberListener.
        listener = (PhoneNumberListener) getActivity();

        String title = getArguments().getString("title", null);
        String message = getArguments().getString("message", null);

        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_picker_add_number, null);

        messageView = view.findViewById(R.id.text_view_edit_fragment_message);
        valueInput = (EditText) view.findViewById(R.id.edit_text_edit_fragment_value);

        valueInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        valueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done, or a hardware Enter key-down submits; returning true consumes the
                // event so the keyboard does not act on it as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        // With no message, the view is removed from the layout instead of showing an empty line.
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        Dialog dialog = new android.app.AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                .setTitle(title)
                .setView(view)

                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing to do here, setting positive button custom listener in onResume()
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; no listener method is called.
                        if (dialog != null && ((AlertDialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();



        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show the keyboard when the dialog opens
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // By onResume the dialog has been shown, so getButton returns the real button. Replacing
        // its click handler stops the automatic dismiss, and submit() decides whether to close.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positive = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                });
            }
        }
    }
}
