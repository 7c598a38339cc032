/*
 * Handles tel: intents from other apps by extracting the number and starting OngoingCallActivity
 * to place the call, once the network and login checks pass. If both the server connection and SIP
 * registration are up, the call starts at once. Otherwise the activity shows a non-cancelable
 * progress dialog, asks PwService to start, and waits as an Observer of App's connectionStatus.
 * Each update() retries through tryStartCall, and once a call has started, callStarted makes later
 * updates simply finish the activity. The same intent handling runs in both onCreate and onStart.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.snetconnect.mobile6.R;

import app.util.Logger;

import java.util.Observable;
import java.util.Observer;

public class ExternalCallIntentHandlerActivity extends AppCompatActivity implements Observer {

    private SharedPreferences prefs;
    /**
     * Set once startOngoingCall has launched the call, and reset to false in onStart.
     */
    private boolean callStarted;
    private ProgressDialog progressDialog;
    private String phoneNumber;


    /**
     * Tries three routes in order, each of which needs the server connection. The first is
     * callback-always with a non-empty profile phone number. The second is mobile data with SIP
     * over mobile allowed, which defaults to true. The third is a registered SIP account. If none
     * applies, nothing happens and the next update tries again.
     */
    private synchronized void tryStartCall(){

        final boolean callbackAlways = prefs.getBoolean("useCallbackAlways", false);
        final boolean sipOverMobile = prefs.getBoolean("sipOverMobile", true);

        if (App.getInstance().connectionStatus.isConnected() && callbackAlways
                && !App.getInstance().profile.getPhoneNumber().isEmpty()) {
            startOngoingCall(phoneNumber);
        }
        // on mobile data the call may go over SIP when that is allowed
        else if (App.getInstance().isMobileConnected() && sipOverMobile && App.getInstance().connectionStatus.isConnected()) {
            startOngoingCall(phoneNumber);
        }
        else if (App.getInstance().connectionStatus.isSipRegistered() && App.getInstance().connectionStatus.isConnected()) {
            startOngoingCall(phoneNumber);
        }
    }

    private static final String TAG = "ExternalCallIntentHandlerActivity";

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void handleIntent(String number){
        Logger.info(TAG, "[handleIntent]");

        if(!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(this, R.string.cant_make_call_without_network, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if(App.getInstance().profile.isLoggedOut()){
            Toast.makeText(this, R.string.cant_make_call_when_logged_out, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        boolean sipConnected = App.getInstance().connectionStatus.isSipRegistered();
        boolean pwConnected = App.getInstance().connectionStatus.isConnected();
        Logger.debug(TAG, "sipConnected: " + sipConnected);
        Logger.debug(TAG, "pwConnected: " + pwConnected);

        // This is written before either branch, so the flag is reset whether the call starts now
        // or after connecting.
        App.getInstance().prefs.edit().putBoolean("appQuit", false).apply();

        if(pwConnected && sipConnected) {
            startActivity(OngoingCallActivity.createMakeCallIntent(this, number, "", false, false));
            finish();
        }
        else {
            // wait for the connection state to change, see update()
            showProgress();
            // The progress dialog stays up until startOngoingCall or onStop dismisses it.
            PwService.moveToStartedState(this);
        }
    }

    private void startOngoingCall(String phoneNumber){
        // Observing stops first, so no later update reaches tryStartCall after this call has been
        // launched.
        App.getInstance().connectionStatus.deleteObserver(ExternalCallIntentHandlerActivity.this);
        dismissProgress();
        callStarted = true;
        startActivity(OngoingCallActivity.createMakeCallIntent(this, phoneNumber,"", false, false));
        finish();
    }

    private void showProgress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.connecting_to_server));
        // The dialog is still created and stored so that dismissProgress can check it, but it is
        // not shown for a finishing activity.
        if (isFinishing())
            return;
        progressDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "[onCreate]");
        App.getInstance().connectionStatus.addObserver(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Uri uri = getIntent().getData();
        if (uri != null && "tel".equals(uri.getScheme())) {
            phoneNumber = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
            if (phoneNumber != null) {

                Logger.debug(TAG, "number: " + phoneNumber);

                handleIntent(phoneNumber);
            } else {
                Toast.makeText(this, R.string.couldnt_extract_number, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().connectionStatus.deleteObserver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        callStarted = false;
        // Adding the observer again also covers the removal done in onStop when the activity comes
        // back to the foreground.
        App.getInstance().connectionStatus.addObserver(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Uri uri = getIntent().getData();
        if (uri != null && "tel".equals(uri.getScheme())) {
            phoneNumber = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
            if (phoneNumber != null) {

                Logger.debug(TAG, "number: " + phoneNumber);

                handleIntent(phoneNumber);
            } else {
                Toast.makeText(this, R.string.couldnt_extract_number, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().connectionStatus.deleteObserver(this);
        // Leaving the screen before a call has started abandons the attempt: the dialog is
        // dismissed and the activity is finished.
        if(!isFinishing()){
            dismissProgress();
            finish();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        Logger.info(TAG, "update from " + observable.getClass().getSimpleName());
        if(callStarted){
            finish();
        }else{
            tryStartCall();
        }
    }
}
