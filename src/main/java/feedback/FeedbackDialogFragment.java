/*
 * Shows a dialog where the user types feedback and sends it to a feedback endpoint. After
 * onCreateView inflates the layout, onViewCreated binds the views and sets up the toolbar, whose
 * first menu item triggers validation and submission. A valid message is URL-encoded, wrapped in a
 * FeedbackRequest and posted as JSON through Retrofit asynchronously. The send item and text field
 * stay disabled until a callback re-enables them and shows a toast. The pending call is kept in
 * currentCall so onDestroyView can cancel it.
 */
package feedback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.ServiceProvider;
import com.snetconnect.mobile6.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.JsonElement;

public class FeedbackDialogFragment extends DialogFragment {
    private static final String FEEDBACK_URL = "https://up.feedback.example/feedback";
    private static final int FEEDBACK_MINIMAL_LENGTH = 10;
    private static final int FEEDBACK_MAXIMUM_LENGTH = 10000;

    private Toolbar toolbar;
    private EditText feedbackEditText;
    private ProgressBar progressBar;
    private TextView infoTextView;

    /**
     * Holds the most recent upload so it can be cancelled when the view is destroyed; each send
     * replaces it.
     */
    Call<JsonElement> currentCall = null;

    private void dismissDialog() {
        Dialog alertDialog = getDialog();
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    private void bindViews(View view) {
        toolbar = view.findViewById(R.id.dialog_fragment_feedback_toolbar);
        feedbackEditText = view.findViewById(R.id.dialog_fragment_feedback_edittext);
        progressBar = view.findViewById(R.id.dialog_fragment_feedback_progressbar);
        infoTextView = view.findViewById(R.id.dialog_fragment_feedback_textview);
    }

    /**
     * Form-encodes the text as UTF-8, so spaces become '+' and reserved characters are
     * percent-escaped; for example, "a b&c" becomes "a+b%26c". If the charset were rejected, the
     * raw text is returned unchanged.
     */
    private String urlEncode(String text) {
        String encodedString = text;
        try {
            encodedString = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    /**
     * Uses the edit text's window token; nothing happens if the context or the input service is
     * missing.
     */
    private void hideKeyboard() {
        Context context = feedbackEditText.getContext();
        if (context != null) {
            InputMethodManager keyboard = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(feedbackEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Runs only while attached to a context, since getString needs one; the send action is the
     * first item of menu_feedback.
     */
    private void setupToolbar() {
        if (getContext() != null) {
            toolbar.setTitle(getString(R.string.feedback));
            toolbar.inflateMenu(R.menu.menu_feedback);
            getMenuItem(0).setOnMenuItemClickListener(item -> onSendMenuItemClick(item));
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        }
    }

    private boolean onSendMenuItemClick(MenuItem item) {
        return validateAndSubmit();
    }

    private void onNavigationClick(View v) {
        closeDialog();
    }

    private void closeDialog() {

        Dialog alertDialog = getDialog();
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    /**
     * Checks run in order, so only the first failing rule reports. No network shows a toast;
     * blank, too short or too long text sets an error on the field. Lengths use the trimmed text:
     * for example, "  abc  " trims to 3 characters, which is below 10, so the minimum-length error
     * shows. The untrimmed text is what gets sent.
     */
    private boolean validateAndSubmit() {
        String trimmedFeedbackText = feedbackEditText.getText().toString();
        int minimalLength = FEEDBACK_MINIMAL_LENGTH;
        int maximumLength = FEEDBACK_MAXIMUM_LENGTH;
        Context context = getContext();

        if (!App.getInstance().isNetworkAvailable()) {
            showToast(getContext(), R.string.check_network_connection);
        } else if (trimmedFeedbackText.trim().isEmpty()) {
            if (context != null) {
                feedbackEditText.setError(context.getString(R.string.please_enter_feedback));
            }
        } else if (trimmedFeedbackText.trim().length() < minimalLength) {
            if (context != null) {
                feedbackEditText.setError(context.getString(R.string.feedback_minimal_length, minimalLength));
            }
        } else if (trimmedFeedbackText.trim().length() > maximumLength) {
            if (context != null) {
                feedbackEditText.setError(context.getString(R.string.feedback_maximum_length, maximumLength));
            }
        } else {
            sendFeedback(trimmedFeedbackText);
        }

        // Always reports the menu click as handled, whether or not the feedback was sent.
        return true;
    }

    private MenuItem getMenuItem(int index) {

        MenuItem menuItem = null;

        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            if (menu != null) {
                menuItem = menu.getItem(index);
            }
        }

        return menuItem;
    }

    /**
     * Disables input only when the send item exists, and the callbacks use the same check to
     * re-enable it, which keeps the two in step.
     */
    private void sendFeedback(String feedbackText) {

        MenuItem menuItem = getMenuItem(0);

        if (menuItem != null) {
            menuItem.setEnabled(false);
            feedbackEditText.setEnabled(false);
        }

        String encodedUrl = urlEncode(feedbackText);

        FeedbackRequest feedback = new FeedbackRequest(getContext(), encodedUrl);

        showProgress();
        hideKeyboard();

        // enqueue runs the request off the calling thread; Retrofit on Android delivers the
        // callbacks on the main thread, which lets them touch views.
        currentCall = ServiceProvider.uploadService().postJson(FEEDBACK_URL, feedback.toJsonObject());
        currentCall.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                hideProgress();
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    feedbackEditText.setEnabled(true);
                }

                // Only HTTP 200 counts as success and closes the dialog; any other status, such as
                // 201 or 500, keeps it open with a failure toast.
                if (response.code() == 200) {
                    showToast(getContext(), R.string.thank_for_feedback);
                    dismissDialog();
                } else {
                    showToast(getContext(), R.string.failed_to_send_feedback);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    feedbackEditText.setEnabled(true);
                }

                hideProgress();
                showToast(getContext(), R.string.failed_to_send_feedback);
            }
        });
    }

    private void setupView() {
        setupToolbar();
        infoTextView.setTypeface(null, Typeface.BOLD);
        focusInput();
    }

    private void focusInput() {
        feedbackEditText.requestFocus();

        Dialog alertDialog = getDialog();
        if (alertDialog != null) {

            Window alertDialogWindow = alertDialog.getWindow();

            if (alertDialogWindow != null) {
                // Asks for the keyboard to open with the dialog so the user can type immediately.
                alertDialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    private void showToast(Context context, int messageId) {
        if (context != null) {
            Toast.makeText(context, "" + context.getString(messageId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Progress is reset to 0 on show and set to 100 on hide; the bar is toggled only if it was
     * bound.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets a back press dismiss the dialog.
        setCancelable(true);
        View view = inflater.inflate(R.layout.dialog_fragment_feedback, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops any upload still running once the views go away.
        if (currentCall != null) {
            currentCall.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        setupView();
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }
}
