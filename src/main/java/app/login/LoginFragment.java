/*
 * Runs a login screen that takes an email, a password and an optional server address, validates
 * them, and makes sure the app profile holds a key pair. It then resolves the server by DNS SRV
 * lookup on a background single-thread executor and opens a PwConnection over the socket the
 * resolver hands back. Once that connection reports it is connected, performLogin sends an auth
 * request. On success it fills and saves the profile and switches to MainActivity; on failure the
 * error code picks a dialog, a toast or a new-password fragment. The forgot-password button reuses
 * the same resolver through getPrimarySrv, stores the host it finds and opens
 * PasswordResetFragment. The live connection sits on the host LoginActivity's passwordDialog
 * field, one progress dialog is reused across every step, and a scanned QR code can prefill all
 * three fields once camera permission is granted.
 */
package app.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import org.xbill.DNS.SRVRecord;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.LimitConstants;
import com.zenvavan.glocomgo.pw.PwCommand;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.ui.setup.QrCodeReaderActivity;
import com.zenvavan.glocomgo.utils.CryptoUtils;
import com.snetconnect.mobile6.R;

import app.branding.SoftBrand;
import app.call.ApiRequest;
import app.crypto.CredentialVault;
import app.drawer.DrawerActivity;
import app.settings.PasswordResetFragment;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.PermissionUtils;
import failover.Failover;

import java.net.ConnectException;
import java.net.SocketException;
import java.security.PrivateKey;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

import com.google.gson.JsonObject;

public class LoginFragment extends Fragment {
    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any other code is ignored there.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 102;
    /**
     * Request code for startActivityForResult; onActivityResult handles only this code itself and
     * hands every other code to super.
     */
    private static final int QR_CODE_READER = 1;

    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText serverAddressEdit;
    private ScrollView scrollView;
    private TextView versionText;
    /**
     * Created lazily by showProgress and reused for every later message; dismissProgress closes it
     * but keeps the object.
     */
    ProgressDialog progressDialog;
    /**
     * A single worker thread, so DNS jobs submitted by login or forgot-password clicks run one at
     * a time in the order they were queued.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Assigned in onActivityCreated by casting getActivity(); until then it is null, so connectPw,
     * connectWhenReady and performLogin depend on running after that callback.
     */
    private LoginActivity loginActivity;
    /**
     * One resolver instance shared by the login lookups and the password-reset lookups.
     */
    private final Failover dnsResolver = new Failover();

    /**
     * Applies the saved soft brand only when it loads, is enabled and LimitConstants.SMALL_LIMIT
     * equals 1; otherwise the layout keeps its defaults. An empty logo hides the icon with GONE,
     * which frees its space, while an empty company name uses INVISIBLE, which keeps the title's
     * space in the layout.
     */
    private void loadBranding(View view) {
        SoftBrand softBrand = SoftBrand.Companion.load(App.getInstance().prefs);
        if (softBrand != null && softBrand.getEnabled() && LimitConstants.SMALL_LIMIT == 1) {
            ImageView appIconImageView = view.findViewById(R.id.appIconImageView);
            TextView appNameTextView = view.findViewById(R.id.appNameTextView);
            if (!TextUtils.isEmpty(softBrand.getLogo())) {
                ImageLoader.with(this).load(softBrand.getLogo())
                    .centerInside()
                    .into(appIconImageView);
            } else {
                appIconImageView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(softBrand.getCompanyName())) {
                appNameTextView.setText(softBrand.getCompanyName());
            } else {
                appNameTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Wraps the socket in a new PwConnection, stores it on loginActivity.passwordDialog and
     * connects. onConnected calls performLogin, so the auth request only goes out over a channel
     * that is already up. The no-argument Handler binds to the calling thread's Looper, so this
     * has to run on a thread that has one.
     */
    private void connectPw(SSLSocket socket) {
        loginActivity.passwordDialog = new PwConnection(socket, new PwConnection.ConnectionListener() {
            @Override
            public void onConnected() {
                AppLogger.debug(TAG, "onPwConnected");
                performLogin();
            }

            @Override
            public void onDisconnected(boolean manualDisconnect, Throwable t) {
                AppLogger.warn(TAG, "onPwDisconnected manualDisconnect=" + manualDisconnect + " " + t);
                // The connection can drop after the fragment is detached; getString and getContext
                // need it attached, so nothing is shown in that case.
                if (!isAdded()) return;
                dismissProgress();
                // A plain disconnect or a socket error closes the progress dialog silently; only
                // other causes show their message.
                if (!(t instanceof PwConnection.DisconnectedException) && !(t instanceof SocketException)) {
                    AppUtils.showAlertDialog(getContext(), getString(R.string.error), t.getMessage());
                }
            }

            @Override
            public void onError(Throwable t) {
                AppLogger.warn(TAG, "onPwConnectionError error=" + t);
                // Here the progress dialog is dismissed before the isAdded() check, unlike
                // onDisconnected, where the check comes first.
                dismissProgress();
                if (!isAdded()) return;
                // ConnectException is a subclass of SocketException, so a refused connection
                // enters this branch and reaches showConnectionRefused, while other socket errors
                // and DisconnectedException show nothing.
                if (t instanceof PwConnection.DisconnectedException || t instanceof SocketException) {
                    if (t instanceof ConnectException) {
                        showConnectionRefused(t);
                    }
                } else {
                    // For any other failure, the message is shown and reconnecting is switched off
                    // on the shared connection.
                    AppUtils.showAlertDialog(getContext(), getString(R.string.error), t.getMessage());
                    if (loginActivity != null && loginActivity.passwordDialog != null) {
                        loginActivity.passwordDialog.disableReconnect();
                    }
                }
            }

            // Both message callbacks are left empty; this screen reacts only to connection state
            // and to the auth response.
            @Override
            public void onMessages(List<JsonObject> list) {

            }
        }, new PwConnection.MessageSink() {
            @Override
            public void onMessage(Object message) {

            }
        }, new Handler());
        // connect() runs after the field is assigned, so the listener callbacks, including
        // performLogin, can already read loginActivity.passwordDialog.
        loginActivity.passwordDialog.connect();
    }

    /**
     * If a connection already exists, the new one is built only inside its StopCallback, so the
     * old connection has stopped before the field is overwritten. The socket can be null when
     * resolveSrvForServerAddress fails, and it is passed to connectPw unchanged.
     */
    private void connectWhenReady(final SSLSocket connectedSocket) {
        if (loginActivity.passwordDialog != null) {
            loginActivity.passwordDialog.disconnect(new PwConnection.StopCallback() {
                @Override
                public void onStopped() {
                    connectPw(connectedSocket);
                }
            });
        } else {
            connectPw(connectedSocket);
        }
    }

    private String extractDomain(String email) {
        String[] splitEmail = email.split("@");
        return splitEmail.length > 0 ? splitEmail[1] : "";
    }

    /**
     * Checks run in order: empty email, then badly formed email. After that, an empty server field
     * means an SRV lookup on the email's domain, and a typed address means resolving that host.
     * Both lookup paths first store the email in CredentialVault and show the progress dialog,
     * which their listeners then dismiss.
     */
    private void onForgotPasswordClick(View v) {
        String email = emailEdit.getText().toString();
        String serverAddress = getServerAddress();

        if (TextUtils.isEmpty(email)) {
            emailEdit.setError(getString(R.string.label_field_neccessary));
        } else if (!AppUtils.isValidEmail(email)) {
            emailEdit.setError(getString(R.string.label_field_invalid_email_address));
        } else if (serverAddress.isEmpty()) {
            CredentialVault.INSTANCE.setEmail(email);
            showProgress(getString(R.string.please_wait));
            resolveDnsForPasswordReset(email);
        } else {
            CredentialVault.INSTANCE.setEmail(email);
            showProgress(getString(R.string.please_wait));
            resolveServerAddress(serverAddress);
        }
    }

    private String getServerAddress() {
        // Removes one trailing dot, then any leading dots, then trims. For example,
        // "..pbx.example.com." becomes "pbx.example.com". Because trimming comes last, " host. "
        // becomes "host.": the trailing-dot pattern does not match while the space is still there.
        return serverAddressEdit.getText().toString().replaceFirst("\\.$", "").replaceFirst("^\\.*", "").trim();
    }

    /**
     * Called on every global layout pass of the fragment's root view.
     */
    private void onLayoutChanged(View view, TextView forgotPasswordButton) {
        scrollToForgotPassword(view, forgotPasswordButton);
    }

    /**
     * Runs on the executor thread. It hands the resolver a Handler created on the thread that
     * called resolveDns, together with the app profile. On failure it closes the progress dialog
     * and shows the DNS-failed dialog, which points the user to the server field. On success the
     * connected socket goes to connectWhenReady, which leads on to performLogin.
     */
    private void resolveSrvRecord(Handler handler, String hostname) {

        dnsResolver.loginResolveSrvRecords(handler, hostname, App.getInstance().profile,
                new Failover.LoginSrvListener() {
                    @Override
                    public void onFailure() {
                        AppLogger.debug(TAG, "ResolveDns Failover Login Resolve SRV Record failed");
                        dismissProgress();
                        showDnsFailedDialog();
                    }

                    @Override
                    public void onSuccess(SRVRecord srv, SSLSocket connectedSocket) {
                        AppLogger.debug(TAG, "ResolveDns method Failover Login Resolve SRV Record done with srv: " + srv
                                + " connectedSocket: " + connectedSocket);
                        connectWhenReady(connectedSocket);
                    }
                });
    }

    /**
     * Used by forgot-password when a server address was typed, and both outcomes open
     * PasswordResetFragment. On failure the typed hostname is saved to the profile as it is; on
     * success the SRV target is saved instead.
     */
    private void resolveHostname(Handler handler, String hostname) {

        dnsResolver.getPrimarySrv(handler, hostname, new Failover.PasswordResetSrvListener() {
            @Override
            public void onFailure() {
                AppLogger.debug(TAG, "onDnsResolutionFailed using hostname directly");
                dismissProgress();
                App.getInstance().profile.setServerAddress(hostname).save();

                new PasswordResetFragment().show(getChildFragmentManager(), PasswordResetFragment.TAG);
            }

            @Override
            public void onSuccess(SRVRecord srv) {
                AppLogger.debug(TAG, "onDone serverAddress=" + srv.getTarget() + " serverPort=" + srv.getPort());
                dismissProgress();
                // set hostname to profile object
                App.getInstance().profile.setServerAddress(srv.getTarget().toString()).save();
                new PasswordResetFragment().show(getChildFragmentManager(), PasswordResetFragment.TAG);
            }
        });
    }

    /**
     * Unlike resolveSrvRecord, a failure here does not stop the login. It calls connectWhenReady
     * with a null socket, and the result then comes back through the PwConnection listener, which
     * also dismisses the progress dialog.
     */
    private void resolveSrvForServerAddress(Handler handler, String hostname) {

        dnsResolver.loginResolveSrvRecords(handler, hostname, App.getInstance().profile, new Failover.LoginSrvListener() {
            @Override
            public void onFailure() {
                AppLogger.debug(TAG, "ResolveDnsFromServerAddress Failover Login Resolve SRV Record failed");
                connectWhenReady(null);
            }

            @Override
            public void onSuccess(SRVRecord srv, SSLSocket connectedSocket) {
                AppLogger.debug(TAG, "ResolveDnsFromServerAddress method Failover Login Resolve SRV Record done with srv: " + srv
                        + " connectedSocket: " + connectedSocket);
                connectWhenReady(connectedSocket);
            }
        });
    }

    /**
     * The scanned text arrives in onActivityResult under QR_CODE_READER.
     */
    private void openQrCodeReader() {
        Intent qrCodeReaderIntent = new Intent(getActivity(), QrCodeReaderActivity.class);
        startActivityForResult(qrCodeReaderIntent, QR_CODE_READER);
    }

    /**
     * Reads the credentials from CredentialVault rather than from the edit fields, so it sends
     * exactly what the click handler stored. It builds the auth body with fixed client
     * identification fields and sends it as a typed request parsed into LoginResponse.
     */
    private void performLogin() {
        AppLogger.debug(TAG, "login");
        ApiRequest call = new ApiRequest("auth");
        CredentialVault vault = CredentialVault.INSTANCE;
        String email = vault.getEmail();
        String password = vault.getPassword();

        call.getBody().addProperty("email", email);
        call.getBody().addProperty("password", password);
        call.getBody().addProperty("client_type", "glocom_android");
        call.getBody().addProperty("client_name", AppUtils.getAppVersionName());
        call.getBody().addProperty("client_build_number", 290);
        call.getBody().addProperty("internal_version", "7");
        call.getBody().addProperty("edition", 8);

        PwConnection passwordDialog = loginActivity.passwordDialog;
        // The connection is read once into a local, so the request goes out on whichever
        // connection is current at this moment; with none, nothing is sent.
        if (passwordDialog == null) return;

        passwordDialog.createTypedRequest(call, LoginResponse.class).execute(new PwCommand.ResponseListener<LoginResponse>() {
            @Override
            public void onError(Throwable error) {
                AppLogger.debug(TAG, "ACTION_AUTH call.enqueue onError " + error);
                dismissProgress();
                // Here the progress dialog is dismissed before the attachment check, whereas
                // onResult checks attachment first.
                if (!isAdded()) return;
                AppUtils.showAlertDialog(getContext(), getString(R.string.error), error.getMessage());
            }

            @Override
            public void onResult(LoginResponse response) {
                AppLogger.debug(TAG, "ACTION_AUTH call.enqueue onCompleted: " + response);

                // When the fragment is detached, this returns before the progress dialog is
                // dismissed.
                if (!isAdded()) return;

                dismissProgress();

                // On success, the values from the response are saved in one chain, together with
                // the completed flag and a cleared logged-out flag. The login activity is then
                // finished and MainActivity is started.
                if (response.isSuccess()) {
                    AppLogger.debug(TAG, "Login successful");

                    App.getInstance().profile
                            .setExtension(response.getExtension())
                            .setUserId(response.getChatUserId())
                            .setSecret(response.getSecret())
                            .setPbxVersion(response.getPbxwareVersion())
                            .setProtocolVersion(String.valueOf(response.getProtocolVersion()))
                            .setTenantCode(response.getTenantCode())
                            .setProxyAuthVersion("7")
                            .setCompleted(true)
                            .setLoggedOut(false)
                            .save();

                    // finish() only schedules the activity's end, so getActivity() is still usable
                    // to build the Intent on the next line.
                    getActivity().finish();
                    Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                    startActivity(mainActivity);
                } else {
                    // Error codes are routed as follows: -13 and 163 share the
                    // incompatible-versions dialog, 104 swaps the login content for
                    // NewPasswordFragment, 110 uses showLoginError, -11 shows a toast, and 103
                    // only logs and leaves the screen as it is. Any other code shows the
                    // connection error dialog.
                    switch (response.getErrorCode()) {
                        case -13:
                        case 163:
                            DrawerActivity.showIncompatibleVersionsDialog(getActivity(), response.getErrorMessage());
                            break;
                        case 104:
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.activity_login_content, new NewPasswordFragment()).commit();
                            break;
                        case 110:
                            showLoginError(response.getErrorMessage());
                            break;
                        case -11:
                            Toast.makeText(getActivity(),
                                    getString(R.string.toast_login_failed, response.getErrorMessage()),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 103:
                            AppLogger.warn(TAG, "waiting for login timeout to expire to try again...");
                            break;
                        default:
                            DrawerActivity.showPwConnectionErrorDialog(getActivity(), response.getErrorMessage());
                            break;
                    }
                }
            }
        });
    }

    /**
     * Three checks run in order, and the first failure stops the click: a valid email, a non-empty
     * password, and an available network. After that, the path depends on whether the profile
     * already holds a public key.
     */
    private void onLoginClick(View v) {
        AppUtils.hideKeyboard(v.getContext());

        String email = emailEdit.getText().toString();
        if (!AppUtils.isValidEmail(email)) {
            emailEdit.setError(getString(R.string.not_valid_email_address));
            return;
        }

        String password = passwordEdit.getText().toString();
        if (password.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.password_is_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(getContext(), R.string.network_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }

        // With a key already stored, the credentials go into CredentialVault and the server
        // address, even an empty one, is saved to the profile. The logged-out flag is only set
        // here, without save(); the success branch of performLogin saves it later.
        if (!TextUtils.isEmpty(App.getInstance().profile.getPublicKey())) {
            final String emailAddress = emailEdit.getText().toString();
            password = passwordEdit.getText().toString();
            String serverAddress = getServerAddress();

            CredentialVault.INSTANCE.setEmail(emailAddress);
            CredentialVault.INSTANCE.setPassword(password);
            App.getInstance().profile.setServerAddress(serverAddress).save();

            showProgress(getString(R.string.logging_in));

            App.getInstance().profile.setLoggedOut(false);

            // An empty server field means an SRV lookup on the email's domain; otherwise the typed
            // address is looked up.
            if (TextUtils.isEmpty(serverAddress)) {
                String domain = extractDomain(emailAddress);
                resolveDns(domain);
            } else {
                resolveDnsFromServerAddress(serverAddress);
            }
        } else {
            // No key pair yet: generate one before logging in
            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyDialogTheme);
            progress.setCancelable(false);
            progress.setMessage(getString(R.string.generating_keys));
            progress.show();

            CryptoUtils.generateKeyPair(getContext(), new CryptoUtils.Callback() {
                @Override
                public void onKeysGenerated(String publicKey, PrivateKey privateKey) {
                    AppLogger.debug(TAG, "onKeysGenerated");
                    AppLogger.debug(TAG, "publicKey: " + publicKey);

                    // The public key is saved to the profile, while the private key is only set on
                    // it, with no save() call here.
                    App.getInstance().profile.setPublicKey(publicKey).save();
                    App.getInstance().profile.setPrivateKey(privateKey);
                    // Dismissed only while it is showing and getActivity() is not finishing.
                    if (progress != null && progress.isShowing() && !getActivity().isFinishing()) {
                        progress.dismiss();
                    }

                    {
                        // The fields are read again here instead of reusing the values checked
                        // before key generation, so whatever the fields hold when generation
                        // finishes is what gets stored and sent.
                        String email = emailEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        String serverAddress = getServerAddress();

                        CredentialVault vault = CredentialVault.INSTANCE;
                        vault.setEmail(email);
                        vault.setPassword(password);
                        App.getInstance().profile.setServerAddress(serverAddress).save();

                        App.getInstance().profile.setLoggedOut(false);

                        showProgress(getString(R.string.logging_in));

                        // This is the same empty-versus-typed server choice as the branch that
                        // already has a key.
                        if (TextUtils.isEmpty(serverAddress)) {
                            String domain = extractDomain(email);
                            resolveDns(domain);
                        } else {
                            resolveDnsFromServerAddress(serverAddress);
                        }
                    }
                }

                @Override
                public void onError(Throwable error) {
                    AppLogger.error(TAG, "onErrorGeneratingKeys " + error);

                    if (progress != null && progress.isShowing() && !getActivity().isFinishing()) {
                        progress.dismiss();
                    }
                    // Failing to generate keys is fatal here: the dialog's only button finishes
                    // getActivity().
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle(R.string.error_generating_keys)
                            .setMessage(getString(R.string.error_generating_keys_app_will_exit_, error.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * When the system says a rationale should be shown, the user sees a dialog whose OK button
     * makes the request; otherwise the permission is requested straight away.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            String message = getString(R.string.rationale_camera_, getString(com.masoudss.lib.R.string.app_name));
            showCameraRationale(message);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * The Handler is created here on the calling thread before the job moves to the executor,
     * because the executor's thread has no Looper and a no-argument Handler cannot be built there.
     */
    private void resolveDns(String domainName) {
        AppLogger.debug(TAG, "resolveDns domainName=" + domainName);
        Handler handler = new Handler();
        executor.execute(() -> resolveSrvRecord(handler, domainName));
    }

    /**
     * The domain is extracted on the executor thread. Unlike resolveHostname, a failure here does
     * not fall back to any host: it closes the progress dialog and shows the DNS-failed dialog.
     */
    private void resolveDnsForPasswordReset(final String email) {
        AppLogger.debug(TAG, "resolveDnsForPasswordReset email=" + email);
        Handler handler = new Handler();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String domainName = extractDomain(email);
                dnsResolver.getPrimarySrv(handler, domainName, new Failover.PasswordResetSrvListener() {
                    @Override
                    public void onFailure() {
                        AppLogger.debug(TAG, "onDnsResolutionFailed");
                        dismissProgress();
                        showDnsFailedDialog();
                    }

                    @Override
                    public void onSuccess(SRVRecord srv) {
                        AppLogger.debug(TAG, "onDone serverAddress=" + srv.getTarget().toString()
                                + " serverPort=" + srv.getPort());

                        dismissProgress();
                        // set hostname to profile object
                        App.getInstance().profile.setServerAddress(srv.getTarget().toString()).save();

                        new PasswordResetFragment().show(getChildFragmentManager(), PasswordResetFragment.TAG);
                    }
                });
            }
        });
    }

    /**
     * This is the forgot-password path for a typed address; the Handler is created before the job
     * is handed to the executor, for the same reason as in resolveDns.
     */
    private void resolveServerAddress(final String hostname) {
        Handler handler = new Handler();
        executor.execute(() -> resolveHostname(handler, hostname));
    }

    /**
     * This is the login path for a typed address; the log line labels the address as a domain
     * name.
     */
    private void resolveDnsFromServerAddress(String serverAddress) {
        AppLogger.debug(TAG, "resolveDns domainName=" + serverAddress);
        Handler handler = new Handler();
        executor.execute(() -> resolveSrvForServerAddress(handler, serverAddress));
    }

    /**
     * With no camera it shows a toast; with a camera it either opens the reader or asks for
     * permission first, and the reader opens from onRequestPermissionsResult once permission is
     * granted.
     */
    private void onScanQrClick(View v) {
        if (App.getInstance().hasCameraFeature()) {
            if (PermissionUtils.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                openQrCodeReader();
            } else {
                requestCameraPermission();
            }
        } else {
            Toast.makeText(App.getInstance(), R.string.cannot_scan_qr_code_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Index 2 of getCompoundDrawables() is the right drawable, following the left, top, right,
     * bottom order. A lift counts as tapping the eye icon when its raw X is at or beyond the
     * view's right edge minus the icon width minus 40 px: with right 1000 and a 48 px icon, the
     * threshold is 912. The method always returns false, so the EditText still handles the touch
     * itself.
     */
    private boolean onPasswordTouch(View v, MotionEvent event) {
        final int DRAWABLE_RIGHT = 2;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch on the right drawable toggles password visibility
            if (event.getRawX() >= (passwordEdit.getRight() - passwordEdit.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() - 40.0f)) {
                // A null transformation method means the password is visible; each tap switches
                // the masking and swaps the icon to match.
                if (passwordEdit.getTransformationMethod() == null) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_24dp, 0);
                } else {
                    passwordEdit.setTransformationMethod(null);
                    passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off_24dp, 0);
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                passwordEdit.setSelection(passwordEdit.getText().length());
                return false;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled. Its OK button scrolls to the bottom and focuses the server
     * field, so the user can type an address instead of relying on the email domain. The scroll is
     * posted, so it runs on a later pass of the message loop.
     */
    private void showDnsFailedDialog() {
        AppLogger.debug(TAG, "showDnsResolutionFailedDialog");
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), R.style.AlertDialog);

        builder.setTitle(R.string.dns_resoultion_failed);
        builder.setCancelable(false);
        builder.setMessage(R.string.couldnt_resolve_dns_using_email_address);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        serverAddressEdit.requestFocus();
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * The OK button makes the permission request; Cancel only closes the dialog.
     */
    private void showCameraRationale(String message) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shows the toast and switches off reconnecting only when a connection exists on
     * loginActivity; otherwise it does nothing.
     */
    private void showConnectionRefused(Throwable e) {
        if (loginActivity != null && loginActivity.passwordDialog != null) {
            String message = getString(R.string.connection_refused);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            loginActivity.passwordDialog.disableReconnect();
        }
    }

    private void scrollToForgotPassword(View view, View forgotPasswordButton) {

        // The root view's height is compared with this fragment's view height: a gap above 150 px
        // is treated as the keyboard being open. The method then scrolls so the forgot-password
        // button's bottom, plus a 32 px margin, fits on screen. For example, with a view height of
        // 1000, a button bottom of 1100 and a current scroll of 50, it computes 1100 + 32 - 50 =
        // 1082, which exceeds 1000, so it scrolls by 82.
        int wholeScreenHeight = view.getRootView().getHeight();
        int screenHeightWithTheBottomButtons = view.getHeight();

        int differenceInHeight = wholeScreenHeight - screenHeightWithTheBottomButtons;

        AppLogger.debug(TAG, "wholeScreenHeight: " + view.getRootView().getHeight());
        AppLogger.debug(TAG, "screenHeightWithTheBottomButtons: " + view.getHeight());
        AppLogger.debug(TAG, "differenceInHeight: " + differenceInHeight);
        AppLogger.debug(TAG, "forgotPasswordButtonBottom: " + forgotPasswordButton.getBottom());

        if (differenceInHeight > 150) {

            int alreadyScrolledFromTheTopBy = scrollView.getScrollY();
            AppLogger.debug(TAG, "alreadyScrolledFromTheTopBy: " + alreadyScrolledFromTheTopBy);

            if (forgotPasswordButton.getBottom() + 32 - alreadyScrolledFromTheTopBy > screenHeightWithTheBottomButtons) {

                int scrollBy = forgotPasswordButton.getBottom() + 32 - alreadyScrolledFromTheTopBy -
                        screenHeightWithTheBottomButtons;

                AppLogger.debug(TAG, "scrollBy: " + scrollBy);

                scrollView.scrollBy(0, scrollBy);
            }
        }
    }

    // Interface Lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The cast requires the host to be a LoginActivity; with any other host it throws a
        // ClassCastException.
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, "onActivityCreated");
        loginActivity = (LoginActivity) getActivity();
        // The version label is filled from a fixed string placed into the version_ resource
        // format.
        String versionStr = getString(R.string.version_, "6.7.0+build.290");
        versionText.setText(versionStr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug(TAG, "onActivityResult data=" + data);
        // A scan result must be a JSON object with email, password and server strings. A null or
        // unparseable value, or a missing key, makes gson or get() fail inside the try, and the
        // catch shows the not-recognised toast.
        if (requestCode == QR_CODE_READER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String returnValue = data.getStringExtra("RESULT");
                    try {
                        JsonObject result = App.getInstance().gson.fromJson(returnValue, JsonObject.class);
                        String email = result.get("email").getAsString();
                        String password = result.get("password").getAsString();
                        String server = result.get("server").getAsString();
                        emailEdit.setText(email);
                        passwordEdit.setText(password);
                        serverAddressEdit.setText(server);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(App.getInstance(), R.string.qr_code_not_recognized, Toast.LENGTH_SHORT).show();
                    }
                    // This is logged and the method returns whether or not parsing succeeded.
                    AppLogger.debug(TAG, "Barcode read");
                    return;
                } else {
                    AppLogger.debug(TAG, "No barcode captured, intent data is null");
                }
            } else {
                // Any result code other than RESULT_OK, including a cancel, shows the
                // not-recognised toast.
                Toast.makeText(App.getInstance(), R.string.qr_code_not_recognized, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the views and wires the click, touch and layout listeners to the handlers in this
        // class. The global layout listener is never removed, so onLayoutChanged runs on every
        // layout pass.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        scrollView = view.findViewById(R.id.fragment_login_scrollView);
        emailEdit = view.findViewById(R.id.fragment_login_email);
        passwordEdit = view.findViewById(R.id.fragment_login_password);
        serverAddressEdit = view.findViewById(R.id.fragment_login_serverAddress);
        versionText = view.findViewById(R.id.fragment_login_version);
        Button doneBtn = view.findViewById(R.id.fragment_login_done);
        TextView forgotPasswordButton = view.findViewById(R.id.fragment_login_forgotPasswordBtn);
        ImageButton scanQrCodeButton = view.findViewById(R.id.fragment_login_scan_qr_code);
        doneBtn.setOnClickListener(v -> onLoginClick(v));
        forgotPasswordButton.setOnClickListener(v -> onForgotPasswordClick(v));
        scanQrCodeButton.setOnClickListener(v -> onScanQrClick(v));
        passwordEdit.setOnTouchListener((v, event) -> onPasswordTouch(v, event));
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged(view, forgotPasswordButton));
        loadBranding(view);
        return view;
    }

    /**
     * The dialog cannot be cancelled; its OK button only closes it.
     */
    public void showLoginError(String message) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(getString(R.string.couldnt_connect_to_server))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Prefills the email and password from CredentialVault. The server field shows the saved
        // server address, or the last SRV domain name when the address is empty. The cursor is
        // then placed at the end of the email.
        super.onViewCreated(view, savedInstanceState);
        emailEdit.setText(CredentialVault.INSTANCE.getEmail());
        passwordEdit.setText(CredentialVault.INSTANCE.getPassword());
        if (TextUtils.isEmpty(App.getInstance().profile.getServerAddress())) {
            serverAddressEdit.setText(App.getInstance().profile.getLastSrvDomainName());
        } else {
            serverAddressEdit.setText(App.getInstance().profile.getServerAddress());
        }
        emailEdit.setSelection(emailEdit.length());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.debug(TAG, "onRequestPermissionsResult");
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only the first grant result is checked, since a single permission is requested; a
            // denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, open qr code camera.
                openQrCodeReader();
            }
        }
    }

    public void showProgress(String message) {
        // One dialog is reused, bound to the context from the first call. If it is already
        // showing, it is dismissed and shown again with the new message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(message);
        progressDialog.show();

    }

    /**
     * Dismissing is skipped when getActivity() is null or finishing.
     */
    public void dismissProgress() {
        // The dialog is null until showProgress first runs, for example when an error arrives
        // before any progress was shown.
        if (progressDialog != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

}
