/*
 * Handles the answer and decline actions sent from an incoming-call notification. onReceive reads
 * the call id and notification id extras. If the action is missing, the call id is negative or the
 * app has no PwService, it cancels the notification and returns; with no service it also stops
 * ringing. Otherwise the answer action opens OngoingCallActivity, unless the phone is already in a
 * call, in which case it shows a toast. The decline action hangs up through PwService and cancels
 * the notification.
 */
package com.zenvavan.glocomgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.bluetooth.audio.CallAudioRouter;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.snetconnect.mobile6.R;

import app.notification.NotificationHelper;

import org.pjsip.utils.PjSipException;

public class CallNotificationActionBroadcastReceiver extends BroadcastReceiver {

	private void answerCall(Context context, int callId, int notificationId) {
		PwService service = App.getInstance().pwService;
		// Answering is refused with a short toast while the phone is in a call, and no activity is
		// started.
		if(service.isPhoneInCall()) {
			Toast.makeText(context, R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
		} else {
            Intent intent = OngoingCallActivity.createAnswerCallIntent(context, callId);
            // This is needed because the intent is started from a receiver's context rather than
            // from an activity, so Android requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
	}

	private void declineCall(Context context, int callId, int notificationId) {
		PwService service = App.getInstance().pwService;
		try{
			// A hangup happens only for a call PwService still knows about. If getCallInfo returns
			// null, the notification is not cancelled on this path.
			if (service.getCallInfo(callId) != null) {
				service.hangupCall(callId);
				NotificationHelper.getInstance(context).cancel(notificationId);
			}
		}catch (PjSipException e){
			e.printStackTrace();
			// The notification is still cancelled on a PJSIP failure, so a failed hangup does not
			// leave the decline button showing.
			NotificationHelper.getInstance(context).cancel(notificationId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int callId = intent.getIntExtra("CALL_ID", -1);
		int notificationId = intent.getIntExtra("NID", 0);

		// A missing CALL_ID extra defaults to -1 and so fails the callId < 0 check. A missing NID
		// defaults to 0.
		if (action == null || callId < 0 || App.getInstance().pwService == null) {
			NotificationHelper.getInstance(context).cancel(notificationId);
			if(App.getInstance().pwService == null) {
				// With no service to end the call, ringing and audio focus are stopped directly so
				// the device does not keep ringing.
				CallAudioRouter.getInstance(context).stopRingAndUnfocus();
			}
			return;
		}

		// Any other action string matches neither case and is ignored.
		switch (action) {
			case "com.zenvavan.glocomgo.ACTION_ANSWER":
				answerCall(context, callId, notificationId);
				break;
			case "com.zenvavan.glocomgo.ACTION_DECLINE":
				declineCall(context, callId, notificationId);
				break;
		}
	}
}
