/*
 * Shows a dialog listing the calls the app's call service currently holds, turning each CallInfo
 * into a CallItem row for CallListAdapter. The fragment is also the adapter's action listener.
 * Tapping a row opens the incoming-call or ongoing-call screen and closes the dialog. Hangup ends
 * the call and drops its row. While registered on the EventBus (from activity creation or resume
 * until pause), a call-ended event rebuilds the list. Each time the list becomes empty the dialog
 * dismisses itself.
 */
package app.calls;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.snetconnect.mobile6.R;

import calls.CallDisplayInfo;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class ActiveCallsDialogFragment extends DialogFragment implements CallListAdapter.CallActionListener {

    public static final String TAG = ActiveCallsDialogFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private CallListAdapter adapter;

    /**
     * Builds one CallItem per CallInfo in the same order, so empty input gives an empty list. Name
     * and number come from CallDisplayInfo. The avatar is set only when CallDisplayInfo supplies
     * one, otherwise it stays null.
     */
    private List<CallItem> convertCalls(List<CallInfo> callInfos) {
        Logger.debug(TAG, "convertCalls callInfos: " + callInfos.size());
        List<CallItem> calls = new ArrayList<>();
        Logger.debug(TAG, "callInfos=" + callInfos);

        for (CallInfo ci : callInfos) {
            CallItem call = new CallItem();
            call.setCallId(ci.getId());
            call.setOnHold(ci.isLocalHold());
            CallDisplayInfo callDisplayInfo = new CallDisplayInfo(ci);
            call.setName(callDisplayInfo.getName());
            call.setNumber(callDisplayInfo.getNumber());

            if (callDisplayInfo.getAvatar() != null) {
                call.setAvatar(callDisplayInfo.getAvatar());
            }

            calls.add(call);
        }

        return calls;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the dialog takes it as its content view below.
        // recyclerView must be set here, since onActivityCreated attaches the adapter to it later.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_active_calls, null);

        recyclerView = dialogView.findViewById(R.id.fragment_active_calls_recycler);

        Dialog d = new Dialog(getContext(), com.masoudss.lib.R.style.ThemeOverlay_AppCompat_Dialog);
        d.setContentView(dialogView);

        return d;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.debug(TAG, "onActivityCreated");

        // The adapter is created only now, after the dialog view exists. The listener routes row,
        // hold and hangup clicks back to this fragment.
        adapter = new CallListAdapter(getContext());
        recyclerView.setAdapter(adapter);

        adapter.setListener(this);

        // First registration. onResume checks isRegistered before registering, because EventBus
        // does not allow the same subscriber twice.
        EventBus.getDefault().register(this);

        // Initial fill. If no calls exist, this dismisses the dialog at once.
        updateActiveCalls();
    }

    /**
     * Replaces the adapter's rows with a fresh snapshot from the app's pwService. If getCalls
     * throws, the previous rows stay. The empty check runs either way, so the last call ending
     * through CallEndedEvent closes the dialog.
     */
    public void updateActiveCalls() {
        Logger.debug(TAG, "updateActiveCalls");
        try {

            List<CallInfo> activeCalls = App
                    .getInstance()
                    .pwService
                    .getCalls();

            adapter.setCalls(convertCalls(activeCalls));

        } catch (PjSipException e) {
            e.printStackTrace();
        }

        if (adapter.getItemCount() == 0) {
            dismiss();
        }
    }

    /**
     * Opens the incoming-call screen only when the call is incoming, or when it is early and
     * presenceStore holds an incoming-call entry for it. Every other case falls back to the
     * ongoing-call screen: no service, no CallInfo, a PjSipException, or a call that is neither.
     * For example, an early call with no entry opens the ongoing screen.
     */
    @Override
    public void onCallClicked(int callId) {
        Logger.info(TAG, "onCallClicked");
        Intent intent = null;
        try {
            if (App.getInstance().pwService != null) {
                CallInfo callInfo = App.getInstance().pwService.getCallInfo(callId);
                if (callInfo != null) {
                    // The lookup key is callInfo.getCallId(), not the int callId argument.
                    boolean hasIncomingCallObject = App.getInstance().presenceStore.getIncomingCalls().get(callInfo.getCallId()) != null;
                    if (callInfo.isIncoming() || (callInfo.isEarly() && hasIncomingCallObject)) {
                        intent = IncomingCallActivity.createIntent(getContext(), callId);
                    } else {
                        intent = OngoingCallActivity.createShowCallIntent(getContext(), callId);
                    }
                } else {
                    intent = OngoingCallActivity.createShowCallIntent(getContext(), callId);
                }
            } else {
                intent = OngoingCallActivity.createShowCallIntent(getContext(), callId);
            }
        } catch (PjSipException e) {
            intent = OngoingCallActivity.createShowCallIntent(getContext(), callId);
        }

        // Every branch above assigns an intent before this point.
        startActivity(intent);

        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the re-registration in onResume, so call-ended events are handled only while
        // the fragment is resumed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwService.CallEndedEvent callEndedEvent) {
        Logger.debug(TAG, "onEvent " + callEndedEvent);
        updateActiveCalls();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Set in onResume, once the dialog window exists. Width fills the screen and height wraps
        // the list.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onCallHangup(int callId) {
        Logger.debug(TAG, "onCallHangupClicked callId=" + callId);
        try {
            App.getInstance()
                    .pwService
                    .hangupCall(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        adapter.removeCall(callId);
        if (adapter.getItemCount() == 0) {
            dismiss();
        }
    }

    @Override
    public void onHoldToggled(int callId, boolean willHold) {
    }
}
