package app.chatinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.snetconnect.mobile6.R;

/**
 * Dialog fragment for showing alert dialogs with EditText
 */
public class EditTextDialogFragment extends DialogFragment {

	/**
	 * Message view
	 */
	private TextView messageView;

	/**
	 * Value view
	 */
	private EditText valueInput;

	/**
	 * Callback
	 */
	private Callback callback;

	/**
	 * Filled from the "value" argument. The positive button compares the trimmed input against it.
	 */
	private String initialValue = null;

	/**
	 * Overwritten from the "treq" argument when the dialog is created.
	 */
	private Boolean required = false;

	private Validator validator;

	/**
	 * -1 keeps the layout's input type. setInputType takes effect only if called before the dialog
	 * is created.
	 */
	private int inputType = -1;

	/**
	 * Create instance of fragment.
	 *
	 * @param title title of dialog
	 * @param message message of dialog, can be null
	 * @param defaultVal default value
	 * @return EditTextDialogFragment instance
	 */
	public static EditTextDialogFragment newInstance(String title, String message, String defaultVal) {
		// Same as newInstanceWithRequired with required false, so an unchanged value is not
		// submitted.
		return EditTextDialogFragment.newInstanceWithRequired(title, message, defaultVal, false);
	}

	/**
	 * Create instance of fragment.
	 *
	 * @param title title of dialog
	 * @param message message of dialog, can be null
	 * @param defaultVal default value
	 * @param required is required field
	 * @return EditTextDialogFragment instance
	 */
	public static EditTextDialogFragment newInstanceWithRequired(String title, String message, String defaultVal, Boolean required) {
		EditTextDialogFragment dialogFragment = new EditTextDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("value", defaultVal);
		// The "treq" key is read back in onCreateDialog and must stay in sync. A null required
		// unboxes and throws NullPointerException.
		args.putBoolean("treq", required);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	/**
	 * Create instance of fragment.
	 *
	 * @param title title of dialog
	 * @param message message of dialog, can be null
	 * @param defaultVal default value
	 * @param required is required field
	 * @param negativeButtonText negative button text
	 * @param positiveButtonText positive button text
	 * @param callback submit callback
	 * @param validator callback for validation while user click on positive button
	 * @return EditTextDialogFragment instance
	 */
	public static EditTextDialogFragment newInstanceWithCallbacks(String title,
																  String message,
																  String defaultVal,
																  Boolean required,
																  String negativeButtonText,
																  String positiveButtonText,
																  Callback callback,
																  Validator validator) {

		EditTextDialogFragment dialogFragment = new EditTextDialogFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("value", defaultVal);
		args.putBoolean("treq", required);
		args.putString("negative_button_text", negativeButtonText);
		args.putString("positive_button_text", positiveButtonText);
		dialogFragment.setArguments(args);

		// Callback and validator live in fields, not in the arguments Bundle, so a recreated
		// fragment starts without them and falls back to y1() or N0().
		dialogFragment.callback = callback;
		dialogFragment.validator = validator;

		return dialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// An explicit callback wins. Otherwise y1() is tried before N0(), each only if it
		// implements Callback.
		if (callback == null && getTargetFragment() != null && getTargetFragment() instanceof Callback) {
			callback = (Callback)getTargetFragment();
		} else if (callback == null && getActivity() != null && getActivity() instanceof Callback) {
			callback = (Callback)getActivity();
		}

		// Resolved the same way as the callback, but independently, so the two may come from
		// different objects.
		if (validator == null && getTargetFragment() != null && getTargetFragment() instanceof Validator) {
			validator = (Validator)getTargetFragment();
		} else if (validator == null && getActivity() != null && getActivity() instanceof Validator) {
			validator = (Validator)getActivity();
		}

		String title = getArguments().getString("title", null);
		String message = getArguments().getString("message", null);
		initialValue = getArguments().getString("value", null);
        required = getArguments().getBoolean("treq", false);
		// Labels fall back to cancel and ok when the arguments omit them, as newInstance and
		// newInstanceWithRequired do.
		String negativeButtonText = getArguments().getString("negative_button_text", getString(R.string.cancel));
		String positiveButtonText = getArguments().getString("positive_button_text", getString(R.string.ok));

		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit, null);

		messageView = dialogView.findViewById(R.id.text_view_edit_fragment_message);
		valueInput = dialogView.findViewById(R.id.edit_text_edit_fragment_value);

		if (inputType != -1) {
            valueInput.setInputType(inputType);
        }

		// A null message hides the message view instead of leaving an empty line.
		if (message != null) {
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}

		if (initialValue != null) {
			valueInput.setText(initialValue);
			// Puts the cursor after the prefilled text.
			valueInput.setSelection(initialValue.length());
		}

		// The positive button must exist so getButton can find it later. Its DialogInterface
		// listener stays empty because AlertDialog dismisses after that listener runs, which would
		// skip validation.
		final AlertDialog dialog = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.AlertDialog))
				.setTitle(title)
				.setView(dialogView)
				.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Handled by the listener set on the positive button in s2().
					}
				})
				.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses only a dialog that is still showing.
						if (dialog != null && ((AlertDialog) dialog).isShowing()) {
							dialog.dismiss();
						}
					}
				}).create();

		return dialog;
	}

	public void setInputType(int type){
	    this.inputType = type;
    }

	/**
	 * Customized positive event button.
	 */
	@Override
	public void onResume() {
		super.onResume();
		final AlertDialog alertDialog = (AlertDialog) getDialog();

		if (alertDialog != null) {

			Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) {
				// Replacing the button's View listener stops AlertDialog from dismissing on its
				// own, so a validation error can keep the dialog open.
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Input is trimmed first, so an initial "abc" edited to "abc " counts as
						// unchanged.
						String value = valueInput.getText().toString().trim();
						valueInput.setError(null);

						if (callback != null) {
							// Submits only when the value differs from initialValue or the field
							// is required. A null initialValue never equals the input, so any
							// value is submitted. An unchanged optional value just closes the
							// dialog.
							if (!value.equals(initialValue) || required) {
								if (validator != null) {
									String error = validator.validate(value);
									// A non-null message keeps the dialog open with the error on
									// the field. Null means the value is valid.
									if (error != null) {
										valueInput.setError(error);
										valueInput.requestFocus();
										return;
									}
								}
								callback.submit(value);
							}
						}

						// Also reached with no callback, so the dialog closes without submitting.
						if (alertDialog != null && alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					}
				});
			}
		}
	}

	/**
	 * Show soft input on dialog create
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requests the soft keyboard as soon as the dialog window appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Callback interface
	 */
	public interface Callback {

		/**
		 * Triggered on dialog submit
		 *
		 * @param value value of input after submit
		 */
		void submit(String value);
	}

	public interface Validator {

		/**
		 * Callback for validation on positive button click.
		 *
		 * @param value value of input after submit
		 * @return null as default valid value, and String message for error
		 */
		String validate(String value);
	}
}
