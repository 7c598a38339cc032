/*
 * Shows an in-call dialpad for one call and sends pressed digits as DTMF tones through the shared
 * PwService. Each digit press queues the digit in pendingKeys and reschedules one DtmfSender
 * runnable on the handler, so digits typed within the configured delay go out together in one
 * batch. The activity registers as a call-info listener in onCreate and unregisters in onDestroy.
 * It closes itself without an animation once its own call reports the disconnected invite state.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.ui.widgets.KeypadButton;
import com.snetconnect.mobile6.R;

import app.util.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class CallKeypadActivity extends AppCompatActivity implements PwService.CallInfoListener {

    /**
     * One reusable runnable instance; the same object must be both posted and removed, so that
     * removeCallbacks can cancel the batch that is still waiting.
     */
    private DtmfSender dtmfSender;
    private Handler handler;
    /**
     * Digits waiting to be sent. They are added on each digit press and drained by DtmfSender,
     * which runs on the handler created in the constructor.
     */
    private CopyOnWriteArrayList<String> pendingKeys;
    private int callId;
    /**
     * Seconds to wait after the last digit press before sending. It is read in onCreate and is 0
     * when the preference is absent.
     */
    private int dtmfDelay;

    public static final String TAG = CallKeypadActivity.class.getSimpleName();

    public static void launch(Context context, int callId) {
        Intent intent = new Intent(context, CallKeypadActivity.class);

        intent.putExtra("EXTRA_CALL_ID", callId);

        context.startActivity(intent);
    }

    public CallKeypadActivity() {
        this.dtmfSender = new DtmfSender();
        this.handler = new Handler();
        this.pendingKeys = new CopyOnWriteArrayList<>();
        // -1 means no call. onCreate replaces it with the intent extra, which also defaults to -1.
        this.callId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callId = getIntent().getIntExtra("EXTRA_CALL_ID", -1);

        dtmfDelay = App.getInstance().prefs.getInt("DTMF_DELAY", 0);

        setContentView(R.layout.activity_call_keypad);

        KeypadButton button = findViewById(R.id.dialer_1);
        View icon = button.findViewById(R.id.view_keypad_button_icon);

        icon.setVisibility(View.GONE);

        findViewById(R.id.activity_call_keypad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallKeypadActivity.this.finish();
                overridePendingTransition(0, 0);

            }
        });


        Dialpad dialpad = findViewById(R.id.activity_call_keypad);
        dialpad.setBackgroundColor(Color.TRANSPARENT);
        dialpad.setCallButtonShown(false);
        dialpad.setDialpadListener(new Dialpad.DialpadListener() {

            @Override
            public void onDigitPressed(String digit) {
                pendingKeys.add(digit);

                // collect keys and send them together once the delay has passed
                handler.removeCallbacks(dtmfSender);
                // Example: with DTMF_DELAY set to 2, pressing 1 and then 2 within two seconds
                // cancels the first post, so one run sends both digits 2000 ms after the second
                // press. With a delay of 0, each press is posted with no delay.
                handler.postDelayed(dtmfSender, dtmfDelay * 1000);

            }

            @Override
            public void onVoicemailRequested() {

            }

            @Override
            public void onSendSms(String phoneNumber) {

            }

            @Override
            public void onAddNumber(String number) {

            }

            @Override
            public void onCall(String phoneNumber, boolean isvide) {

            }
        });


        // onCallInfo filters updates by callId, so updates for other calls only produce a log
        // line.
        App.getInstance().pwService.registerCallStateListener(this);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (App.getInstance().pwService != null)
            App.getInstance().pwService.unregisterCallStateListener(this);
    }

    @Override
    public void onCallInfo(CallInfo callInfo) {
        Logger.info(TAG, "onCallStateChanged " + callInfo);


        // invite state 6: disconnected
        if (callId == callInfo.getId() &&
                callInfo.getInvState() == 6) {

            finish();
            overridePendingTransition(0, 0);

        }


    }

    private class DtmfSender implements Runnable {

        @Override
        public void run() {
            Logger.info(TAG, "dtmf keys to send: " + pendingKeys);
            // Keys are sent in press order. A PjSipException for one key is printed, and the
            // remaining keys are still tried.
            for (String key : pendingKeys) {
                Logger.info(TAG, "sending key: " + key);
                try {
                    App.getInstance().pwService.sendDtmf(callId, key);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }

            // Emptying the queue after the loop starts the next batch fresh, so no digit is sent
            // twice.
            pendingKeys.clear();
        }
    }
}
