/*
 * Lets a signed-in user choose a new password and sends it to the server over a PwConnection.
 * Tapping done runs validateInputs, which checks for empty fields, reuse of the stored password, a
 * mismatch, and the strength rules from AppUtils.getPasswordViolations. If those pass and a
 * network is available, it shows a progress dialog and calls changePasswordWhenConnected. That
 * method stops any connection held in the host LoginActivity's passwordDialog field, then
 * connectPwServer opens a new one whose onConnected triggers sendPasswordChange. A successful
 * reply stores the new password and profile data and opens MainActivity, while failures close the
 * progress dialog and show an alert.
 */
package app.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwCommand;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;
import app.util.Logger;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import app.call.ApiRequest;

import com.google.gson.JsonObject;

import app.crypto.CredentialVault;

public class NewPasswordFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = NewPasswordFragment.class.getSimpleName();

    /**
     * Created lazily by showProgress and then reused, so dismissProgress does nothing until the
     * first showProgress call.
     */
    private ProgressDialog progressDialog;
    /**
     * The strength-criteria dialog last shown, kept so showCriteriaDialog can replace it and
     * onDestroyView can close it.
     */
    private AlertDialog criteriaDialog;
    /**
     * Host activity, cast in onCreate; its passwordDialog field holds the connection across
     * attempts, so a connection from an earlier tap is still reachable through it.
     */
    private LoginActivity loginActivity;

    private EditText newPasswordInput;
    private EditText retypePasswordInput;
    private ImageView strengthInfoIcon;
    private Button visibilityToggle;


    /**
     * Builds an auth request with the vault's email, the current password for authentication and
     * the new password, and sends it through loginActivity.passwordDialog. It is only called from
     * onConnected, so the connection it uses is the one just opened, and the reply is parsed as
     * LoginResponse.
     */
    private void sendPasswordChange(String currentPassword, String newPassword) {
        ApiRequest request = new ApiRequest("auth");
        String email = CredentialVault.INSTANCE.getEmail();
        request.getBody().addProperty("email", email);
        request.getBody().addProperty("password", currentPassword);
        request.getBody().addProperty("new_password", newPassword);
        request.getBody().addProperty("client_type", "glocom_android");
        request.getBody().addProperty("client_name", AppUtils.getAppVersionName());
        request.getBody().addProperty("client_build_number", 290);
        request.getBody().addProperty("skip_init", 1);
        // This "7" and the one passed to setProxyAuthVersion below are kept equal; change both
        // together.
        request.getBody().addProperty("internal_version", "7");
        request.getBody().addProperty("edition", 8);

        // Both callbacks close the progress dialog before checking isAdded, so it closes even when
        // the fragment has detached; the UI work after that check needs an attached fragment,
        // because getString and getActivity rely on its context.
        loginActivity.passwordDialog.createTypedRequest(request, LoginResponse.class)
                .execute(new PwCommand.ResponseListener<LoginResponse>() {
                    @Override
                    public void onError(Throwable error) {
                        Logger.info(TAG, "ACTION_AUTH call.enqueue onError " + error);
                        dismissProgress();
                        if (!isAdded()) {
                            return;
                        }
                        AppUtils.showAlertDialog(getContext(), getString(R.string.error), error.getMessage());
                    }

                    @Override
                    public void onResult(LoginResponse response) {
                        Logger.info(TAG, "ACTION_AUTH call.enqueue onCompleted: " + response);
                        dismissProgress();
                        if (response.isSuccess()) {
                            // The vault and profile are updated before the isAdded check, so a
                            // detached fragment still records the changed credentials and only the
                            // navigation is skipped.
                            CredentialVault.INSTANCE.setPassword(newPassword);
                            App.getInstance().profile
                                    .setUserId(response.getChatUserId())
                                    .setExtension(response.getExtension())
                                    .setSecret(response.getSecret())
                                    .setPbxVersion(response.getPbxwareVersion())
                                    .setProtocolVersion(String.valueOf(response.getProtocolVersion()))
                                    .setTenantCode(response.getTenantCode())
                                    .setProxyAuthVersion("7")
                                    .setCompleted(true)
                                    .setLoggedOut(false).save();

                            if (!isAdded()) {
                                return;
                            }
                            // MainActivity is started and the host activity finished, so back
                            // navigation does not return to this screen.
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        } else if (!isAdded()) {
                            return;
                        } else if (response.getErrorCode() == 102) {
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                                    .setTitle(R.string.android_edition_not_allowed)
                                    .setMessage(response.getErrorMessage())
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // finish only schedules the close, so getActivity
                                            // still returns the activity for the intent built
                                            // next.
                                            getActivity().finish();
                                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            AppUtils.showAlertDialog(getContext(), getString(R.string.error), response.getErrorMessage());
                        }
                    }
                });
    }

    private void connectPwServer(String currentPassword, String newPassword) {
        // Replaces whatever connection the field held with a new PwConnection. The listener
        // captures both passwords until onConnected fires, and both the listener and the sink
        // ignore incoming messages. The Handler is created on the calling thread's Looper.
        loginActivity.passwordDialog = new PwConnection(new PwConnection.ConnectionListener() {
            @Override
            public void onError(Throwable error) {
                Logger.warning(TAG, "onPwConnectionError error=" + error);
                dismissProgress();
                if (!isAdded()) {
                    return; // do not show error dialog if fragment not added
                }
                // DisconnectedException and SocketException are handled quietly, closing only the
                // progress dialog. Any other error shows an alert and turns off reconnection on
                // the stored connection.
                if (!(error instanceof PwConnection.DisconnectedException) && !(error instanceof SocketException)) {
                    AppUtils.showAlertDialog(getContext(), getResources().getString(R.string.error), error.getMessage());
                    if (loginActivity != null && loginActivity.passwordDialog != null) {
                        loginActivity.passwordDialog.disableReconnect();
                    }
                }
            }

            @Override
            public void onMessages(List<JsonObject> messages) {
            }

            @Override
            public void onConnected() {
                Logger.info(TAG, "onPwConnected");
                sendPasswordChange(currentPassword, newPassword);
            }

            @Override
            public void onDisconnected(boolean manual, Throwable error) {
                Logger.warning(TAG, "onPwDisconnected manualDisconnect=" + manual + " " + error);
                if (!isAdded()) {
                    return; // do not show error dialog if fragment not added
                }
                dismissProgress();
                if (!(error instanceof PwConnection.DisconnectedException) && !(error instanceof SocketException)) {
                    AppUtils.showAlertDialog(getContext(), getResources().getString(R.string.error), error.getMessage());
                }
            }
        }, new PwConnection.MessageSink() {
            @Override
            public void onMessage(Object message) {
                // incoming messages are ignored here
            }
        }, new Handler());
        // Everything after this call is driven by the listener callbacks above.
        loginActivity.passwordDialog.connect();
    }

    // Violation codes: 1 min chars, 2 uppercase, 3 lowercase, 4 digit, 5 special char, 6 allowed chars
    private String passwordErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1:
                return getString(R.string.password_strength_error_min_chars, 8);
            case 2:
                return getString(R.string.password_strength_error_uppercase);
            case 3:
                return getString(R.string.password_strength_error_lowercase);
            case 4:
                return getString(R.string.password_strength_error_digit);
            case 5:
                return getString(R.string.password_strength_error_special_char);
            case 6:
                return getString(R.string.password_strength_error_allowed_chars);
            default:
                return "";
        }
    }

    /**
     * Inflates the criteria view and, for each of the six codes, colors the matching row red with
     * a cross when the code is in errors, or in the primary color with a check otherwise. For
     * example, errors [1, 4] turns the minimum-length and digit rows red and leaves the other four
     * checked, and an empty list shows every row as passed.
     */
    private void showCriteriaDialog(ArrayList<Integer> errors) {
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.view_password_strength_criterias, null);

        ImageView okCi = view.findViewById(R.id.ci_min_chars);
        TextView textView = view.findViewById(R.id.tv_min_chars);
        int red = ContextCompat.getColor(getContext(), R.color.red_500);
        int black = ContextCompat.getColor(getContext(), R.color.primaryColor);
        // contains compares with equals, so a freshly boxed Integer still matches an equal code
        // already in the list.
        if (errors.contains(new Integer(1))) {
            textView.setTextColor(red);
            okCi.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            textView.setTextColor(black);
            okCi.setImageResource(R.drawable.ic_check_black_24dp);
        }

        // The lowercase row is tested against code 3 and the uppercase row against code 2, the
        // same numbering passwordErrorMessage uses; the rows are not in numeric order.
        okCi = view.findViewById(R.id.ci_lowercase);
        textView = view.findViewById(R.id.tv_lowercase);
        if (errors.contains(new Integer(3))) {
            textView.setTextColor(red);
            okCi.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            textView.setTextColor(black);
            okCi.setImageResource(R.drawable.ic_check_black_24dp);
        }

        okCi = view.findViewById(R.id.ci_uppercase);
        textView = view.findViewById(R.id.tv_uppercase);
        if (errors.contains(new Integer(2))) {
            textView.setTextColor(red);
            okCi.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            textView.setTextColor(black);
            okCi.setImageResource(R.drawable.ic_check_black_24dp);
        }

        okCi = view.findViewById(R.id.ci_digit);
        textView = view.findViewById(R.id.tv_digit);
        if (errors.contains(new Integer(4))) {
            textView.setTextColor(red);
            okCi.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            textView.setTextColor(black);
            okCi.setImageResource(R.drawable.ic_check_black_24dp);
        }

        okCi = view.findViewById(R.id.ci_special);
        textView = view.findViewById(R.id.tv_special);
        if (errors.contains(new Integer(5))) {
            textView.setTextColor(red);
            okCi.setImageResource(R.drawable.ic_close_red_24dp);
        } else {
            textView.setTextColor(black);
            okCi.setImageResource(R.drawable.ic_check_black_24dp);
        }

        okCi = view.findViewById(R.id.ci_allowed);
        textView = view.findViewById(R.id.tv_allowed);

        if (errors.contains(new Integer(6))) {
            okCi.setImageResource(R.drawable.ic_close_red_24dp);

            textView.setTextColor(red);
        } else {
            textView.setTextColor(black);
            okCi.setImageResource(R.drawable.ic_check_black_24dp);
        }

        // The dialog is rebuilt on each call with a freshly inflated view showing current
        // results.
        if (criteriaDialog != null) {
            criteriaDialog.dismiss();
        }
        criteriaDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.password_criteria_info)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * When an earlier connection exists, it is stopped first and the new one is opened only from
     * onStopped, so the old connection is stopped before connectPwServer overwrites the field.
     * With no earlier connection, the new one opens at once.
     */
    private void changePasswordWhenConnected(String oldPassword, String newPassword) {
        if (loginActivity.passwordDialog != null) {
            // disconnect, then call connect()
            loginActivity.passwordDialog.disconnect(new PwConnection.StopCallback() {
                @Override
                public void onStopped() {
                    connectPwServer(oldPassword, newPassword);
                }
            });
        } else {
            connectPwServer(oldPassword, newPassword);
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, putting the error on the
     * field concerned: empty new password, empty retype, same as the stored password, mismatch,
     * then strength. Only the strength check reports every violation at once. For example, a
     * password failing codes 2 and 4 gets the not-strong-enough line followed by the uppercase and
     * digit lines, and the criteria dialog opens as well.
     */
    private boolean validateInputs() {
        String newPassword = newPasswordInput.getText().toString();
        String retypedPassword = retypePasswordInput.getText().toString();

        if (newPassword.isEmpty()) {
            newPasswordInput.setError(getString(R.string.label_field_neccessary));
            return false;
        }
        if (retypedPassword.isEmpty()) {
            retypePasswordInput.setError(getString(R.string.label_field_neccessary));
            return false;
        }
        // Compared with the vault's password, the same value onClick later sends as the current
        // password.
        if (newPassword.equals(CredentialVault.INSTANCE.getPassword())) {
            newPasswordInput.setError(getString(R.string.password_cant_be_same_as_old));
            return false;
        }
        if (!newPassword.equals(retypedPassword)) {
            retypePasswordInput.setError(getString(R.string.password_missmatch));
            return false;
        }

        ArrayList<Integer> errors = AppUtils.getPasswordViolations(newPassword);
        if (!errors.isEmpty()) {
            String msg = getString(R.string.password_not_strong_enough);
            for (Integer it : errors) {
                msg += "\n" + passwordErrorMessage(it);
            }
            newPasswordInput.setError(msg);

            showCriteriaDialog(errors);
            return false;
        }

        return true;
    }

    /**
     * Called from the error and result paths of both the connection listener and the request
     * listener.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Keeps one dialog per fragment. A dialog already on screen is dismissed and shown again with
     * the new message.
     */
    public void showProgress(String progressMessage) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a LoginActivity host; any other host throws ClassCastException here.
        loginActivity = (LoginActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the done button gets its listener here; the visibility toggle and info icon are
        // wired in onViewCreated, once these fields have been set.
        View view = inflater.inflate(R.layout.fragment_new_password, container, false);

        TextView title = view.findViewById(android.R.id.title);
        title.setText(R.string.new_password);

        newPasswordInput = view.findViewById(R.id.fragment_new_password);
        retypePasswordInput = view.findViewById(R.id.fragment_retype_password);
        strengthInfoIcon = view.findViewById(R.id.pwd_strength_info);
        visibilityToggle = view.findViewById(R.id.fragment_new_password_visibility_toggle);
        view.findViewById(R.id.fragment_new_password_done).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The done button and the visibility toggle share this handler and are told apart by view
        // id.
        if (view.getId() == R.id.fragment_new_password_done) {
            AppUtils.hideKeyboard(getContext());

            if (!validateInputs()) {
                return;
            }

            // Without a network, nothing is sent and no progress dialog appears, even though
            // validation has passed.
            if (!App.getInstance().isNetworkAvailable()) {
                AppUtils.showAlert(getContext(), R.string.network_disconnected, R.string.check_network_connection);
            } else {
                showProgress(getString(R.string.changing_password));
                CredentialVault vault = CredentialVault.INSTANCE;
                // The vault takes the new password only after the server accepts it, so the
                // request carries the current one.
                String oldPassword = vault.getPassword();
                String newPassword = newPasswordInput.getText().toString();
                changePasswordWhenConnected(oldPassword, newPassword);
            }
        }
        if (view.getId() == R.id.fragment_new_password_visibility_toggle) {
            // A null transformation method means the text is currently shown in plain form, so
            // this branch masks both fields and relabels the button to offer showing them; the
            // else branch does the reverse, and the two fields always switch together.
            if (newPasswordInput.getTransformationMethod() == null) {
                newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                retypePasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                visibilityToggle.setText(R.string.show_passwords);
            } else {
                newPasswordInput.setTransformationMethod(null);
                retypePasswordInput.setTransformationMethod(null);
                visibilityToggle.setText(R.string.hide_passwords);
            }

            // The cursor is moved to the end of each field after the switch, so further typing
            // continues after the existing text.
            newPasswordInput.setSelection(newPasswordInput.getText().length());
            retypePasswordInput.setSelection(retypePasswordInput.getText().length());
        }
    }

    @Override
    public void onDestroyView() {
        // The criteria dialog is dismissed only when its owner activity is known and not
        // finishing; if getOwnerActivity returns null, the dialog is left alone.
        if (criteriaDialog != null) {
            AppCompatActivity activity = (AppCompatActivity) criteriaDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                criteriaDialog.dismiss();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        visibilityToggle.setOnClickListener(this);
        strengthInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the strength results for whatever is typed, even partial input, without
                // the other checks in validateInputs.
                ArrayList<Integer> errors = AppUtils.getPasswordViolations(newPasswordInput.getText().toString());
                showCriteriaDialog(errors);
            }
        });
    }
}
