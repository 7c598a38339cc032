/*
 * Dialog that asks the server to email a password-reset link to the stored account address.
 * onCreateView binds the message and button. onActivityCreated fills the message with the email
 * from CredentialVault and wires the button. A click shows a progress dialog and posts the request
 * through Retrofit. HTTP 200 shows a link-sent alert and any other code shows an error alert
 * chosen by code, after which this dialog closes. A network failure shows the error text and
 * leaves the dialog open for another try.
 */
package app.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.ServiceProvider;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.snetconnect.mobile6.R;

import app.util.Logger;
import app.crypto.CredentialVault;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetFragment extends DialogFragment implements View.OnClickListener {
    public final static String TAG = PasswordResetFragment.class.getSimpleName();

    private TextView resetButton;
    private TextView messageView;
    private ProgressDialog progressDialog;

    /**
     * Read once in onActivityCreated and reused as the only form field in sendResetRequest.
     */
    private String email;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));

        getDialog().setTitle(R.string.dialog_title_password_reset);

        email = CredentialVault.INSTANCE.getEmail();

        // The email is inserted first and the whole string is then parsed as HTML, so markup in
        // the resource is rendered.
        messageView.setText(Html.fromHtml(getString(R.string.label_reset_password_message, email)));
        resetButton.setOnClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ResetPasswordAlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_password_reset, container, false);
        Logger.debug(TAG, "onCreateView called");
        messageView = (TextView) result.findViewById(R.id.fragment_password_reset_message);
        resetButton = (TextView) result.findViewById(R.id.fragment_password_reset_btn);
        return result;
    }

    @Override
    public void onClick(View v) {

        // Only the reset button is wired to this listener. The progress dialog is shown before the
        // request so it is already up when a callback closes it.
        if (v.getId() == R.id.fragment_password_reset_btn) {
            showProgressDialog();
            sendResetRequest();
        }
    }

    private void sendResetRequest() {
        Logger.info(TAG, "sendResetRequest");

        final String server = App.getInstance().profile.getServerAddress();
        final Map<String, String> data = new HashMap<>();
        data.put("email", email);

        // Posts a single form field, email, to the recovery URL derived from the profile's server
        // address. enqueue runs the call in the background, and Retrofit on Android delivers the
        // callbacks on the main thread.
        final Call<JsonObject> request = ServiceProvider.uploadService().
                postFormFields(Profile.buildPasswordRecoveryUrl(server), data);
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Logger.info(TAG, "requestPasswordRest onResponse " + response.body());
                // The progress dialog is closed before the isAdded check, so it never stays up
                // after the fragment is gone. The alerts need getActivity, hence the early return
                // when detached.
                dismissProgressDialog();
                if (!isAdded()) return;

                final int responseCode = response.code();
                Logger.debug(TAG, "responseCode: " + responseCode);
                switch (responseCode) {
                    case 200:
                        showLinkSentMessage();
                        break;

                    default:
                        showErrorDialogForCode(responseCode);
                        break;
                }

                try {
                    // Releases the raw response body; an exception here is ignored because the
                    // outcome has already been shown.
                    response.raw().body().close();
                } catch (Exception ignore) {
                }
                // The alerts were built on the activity, so they stay visible after this dialog
                // closes.
                dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Logger.info(TAG, "requestPasswordRest onFailure " + t);
                dismissProgressDialog();
                if (!isAdded()) return;

                showErrorMessageText(t.getMessage());
            }
        });
    }

    private void showLinkSentMessage() {
        Logger.info(TAG, "showLinkSentMessage");

        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.dialog_title_password_reset_link_sent)
                .setCancelable(false)
                .setMessage(R.string.dialog_message_password_reset_link_sent)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .show();
    }

    /**
     * Unlisted codes keep the not-found text. For example, a 500 shows the same message as a 404.
     */
    private void showErrorDialogForCode(int errorCode) {
        Logger.info(TAG, "showErrorMessage errorCode=" + errorCode);

        int msg = R.string.dialog_message_password_reset_not_found;

        switch (errorCode) {
            case 404:
                msg = R.string.dialog_message_password_reset_not_found;
                break;
            case 409:
                msg = R.string.dialog_message_password_reset_conflict;
                break;
            case 503:
                msg = R.string.dialog_message_password_reset_limit_exceeded;
                break;
            case 501:
                msg = R.string.dialog_message_password_reset_multitenant;
                break;
        }

        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.dialog_title_password_reset_error)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .show();
    }

    /**
     * Shows the throwable's message as given, which may be null; the dialog stays open behind this
     * alert.
     */
    private void showErrorMessageText(String errorMessage) {
        Logger.info(TAG, "showErrorMessage errorMessage=" + errorMessage);

        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.dialog_title_password_reset_error)
                .setCancelable(false)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .show();
    }

    /**
     * Not cancelable, so back presses cannot close it while the request is pending; either
     * callback closes it through dismissProgressDialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.MyDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.dialog_message_requesting_reset_link));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // progressDialog is null until the first click, hence the null check.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

}
