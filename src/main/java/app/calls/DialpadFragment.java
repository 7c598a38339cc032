/*
 * Shows an in-call dialpad as a dialog and sends the pressed digits as DTMF tones on one call.
 * Digits are queued and sent together after a delay read from preferences. The delay restarts on
 * each press, so quick presses go out in one batch. The call id comes from the fragment arguments
 * in onCreate, and the dialpad's call, SMS, voicemail and add-number callbacks are left empty.
 */
package app.calls;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.snetconnect.mobile6.R;

import app.util.Logger;
import app.util.AppUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.utils.PjSipException;

public class DialpadFragment extends DialogFragment implements View.OnClickListener, Dialpad.DialpadListener {
    static String TAG = DialpadFragment.class.getSimpleName();


    private Dialpad dialpad;
    private DtmfSendTask sendKeysTask = new DtmfSendTask();
    private Handler handler = new Handler();
    /**
     * A copy-on-write list lets the send task walk the queue while new digits are added, and it
     * keeps digits in press order.
     */
    private CopyOnWriteArrayList<String> pendingKeys = new CopyOnWriteArrayList<>();
    // delay in seconds before queued keys are sent
    private int dtmfDelay;
    private int callId = -1;


    @Override
    public void onDigitPressed(String c) {

        pendingKeys.add(c);

        // Each press cancels the pending send and schedules it again. With a delay of 2 seconds,
        // presses at 0 s and 1.5 s are both sent at 3.5 s, and with a delay of 0 each digit is
        // sent almost at once.
        handler.removeCallbacks(sendKeysTask);
        handler.postDelayed(sendKeysTask, dtmfDelay * 1000);
    }

    @Override
    public void onCall(String number, boolean isVoLTE) {

    }

    @Override
    public void onSendSms(String number) {

    }

    @Override
    public void onVoicemailRequested() {

    }

    @Override
    public void onAddNumber(String number) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // DTMF_DELAY defaults to 0 seconds. EXTRA_CALL_ID is read without a null check on the
        // arguments, so they must be set.
        dtmfDelay = App.getInstance().prefs.getInt("DTMF_DELAY", 0);
        callId = getArguments().getInt("EXTRA_CALL_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_in_call_dialpad, container, false);

        dialpad = (Dialpad) view.findViewById(R.id.fragment_in_call_dialpad);
        dialpad.setDialpadListener(this);
        dialpad.setTonesEnabled(App.getInstance().prefs.getBoolean("DIALPAD_TONES", true));

        view.findViewById(R.id.fragment_in_call_dialpad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialpadFragment.this.dismiss();
            }
        });
        view.findViewById(R.id.fragment_in_call_dialpad_close).setVisibility(View.GONE);

        // requestFeature only works before the window content is set, so it is called here while
        // the view is still being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_in_call_volume_control_ok:
                getDialog().dismiss();
                break;
        }

    }

    /**
     * Sends each queued key in order on callId. A key that fails is printed and the remaining keys
     * are still sent, and the queue is cleared after the loop.
     */
    private class DtmfSendTask implements Runnable {

        @Override
        public void run() {
            Logger.debug(TAG, "dtmf keys to send: " + pendingKeys);
            for (String key : pendingKeys) {
                Logger.debug(TAG, "sending key: " + key);
                try {
                    App.getInstance().pwService.sendDtmf(callId, key);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }
            pendingKeys.clear();
        }
    }

    @Override
    public void onResume() {
        // The fixed window size, converted from 300 by 410 dp to pixels, is applied again on every
        // resume.
        getDialog().getWindow().setLayout(AppUtils.dpToPx(300), AppUtils.dpToPx(410));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "onViewCreated");
        getDialog().setTitle(null);
    }
}
