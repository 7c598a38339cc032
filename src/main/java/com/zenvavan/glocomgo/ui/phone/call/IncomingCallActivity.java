package com.zenvavan.glocomgo.ui.phone.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.bluetooth.audio.CallAudioRouter;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import calls.CallDisplayInfo;

import java.util.Objects;

import locale.LocaleContextWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

import app.util.AppUtils;
import app.util.Logger;

/**
 * Full-screen prompt for one ringing call. It answers or rejects through the bound PwService and
 * closes itself once the call is confirmed, disconnected or unreachable.
 */
public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, PwService.CallInfoListener {

	private static final String TAG = IncomingCallActivity.class.getSimpleName();

	TextView callerNameView;

	TextView numberView;

	ContactIconView avatarView;

	View answerButton;

	View rejectButton;

	/**
	 * Stays -1 when the intent has no "EXTRA_CALL_ID" extra.
	 */
	private int callId = -1;

	private CallServiceConnection serviceConnection;

	private PwService pwService;
	/**
	 * Answers the call when the intent carries the handset on-hook extra.
	 *
	 * @param intent from which it will operate
	 */
	private void handleIntent(Intent intent) {
		Logger.debug(TAG, "handleIntent");
		// Before initializeUi has run, the answer button has no click listener, so performClick
		// does nothing.
		if(intent.hasExtra("EXTRA_HANDSET_ONHOOK")) {
			answerButton.performClick();
		}
	}

	/**
	 * Sets up ringing and the UI for the call.
	 *
	 * This method is called when pwService emits that it is connected.
	 */
	private void handlePwServiceConnected() {
		Logger.debug(TAG, "handlePwServiceConnected");
		// The listener is registered before the call info is read, so a state change after the
		// read still reaches onCallInfo.
		pwService.registerCallStateListener(this);
		CallInfo callInfo = null;
		try {
			callInfo = pwService.getCallInfo(callId);
			// 6 is the disconnected invite state
			if (callInfo == null || callInfo.getInvState() == 6) {
				finish();
				return;
			}
			// Ring only when this is the sole call and isPhoneInCall() is false. With another call
			// active, play the in-call tone instead of ringing over it.
			if (pwService.getCallsCount() == 1 && !pwService.isPhoneInCall()) {
				CallAudioRouter.getInstance(this).startRing("");
			} else {
				CallAudioRouter.getInstance(this).playInCallTone(1);
			}
			initializeUi(callInfo);
		} catch (PjSipException e) {
			e.printStackTrace();
			finish();
			return;
		}

		// Must come after initializeUi, which attaches the click listener that performClick relies
		// on.
		handleIntent(getIntent());
	}

	/**
	 * Creates an intent of this activity.
	 *
	 * The activity is started in a new task and activities above an existing instance are cleared.
	 *
	 * @param context used for intent creation
	 * @param callId associative call id with the activity
	 * @return new Intent object
	 */
	public static Intent createIntent(Context context, int callId) {
		Intent intent = new Intent(context, IncomingCallActivity.class);
		intent.putExtra("EXTRA_CALL_ID", callId);
		// With SINGLE_TOP, an instance already on top gets onNewIntent instead of a second copy
		// being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Fills the views with the caller's details.
	 *
	 * @param callInfo info object of current call
	 */
	void initializeUi(CallInfo callInfo) {
		Logger.debug(TAG, "initializeUi");
		CallDisplayInfo callDisplayInfo = new CallDisplayInfo(callInfo);

		callerNameView.setText(callDisplayInfo.getDisplayName());
		numberView.setText(callDisplayInfo.getNumber());
		avatarView.setLetter(callDisplayInfo.getDisplayName());

		// Hides the number when it is the same text as the name, so it is not shown twice.
		if (Objects.equals(callDisplayInfo.getDisplayName(), callDisplayInfo.getNumber())) {
			numberView.setVisibility(View.GONE);
		}

		// Without an avatar URI, the letter set from the display name stays in place.
		if (callDisplayInfo.getAvatarUri() != null) {
			avatarView.refreshAvatar();
			avatarView.setUri(callDisplayInfo.getAvatarUri());
		}
		answerButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	@Override
	public void onClick(View v) {
		// Every click silences the ringtone first, including an answer that is then refused.
		CallAudioRouter.getInstance(this).stopRingAndUnfocus();

		// Answering is ignored until the service is bound.
		if (v.getId() == R.id.activity_incoming_call_answer && pwService != null) {
			if (pwService.isPhoneInCall()) {
				Toast.makeText(this, R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
				return;
			}
			// Locks are taken before answering, and they stay taken if the answer fails.
			App.getInstance().acquireLocks();

			try {
				PwService.moveToStartedState(this);
				pwService.answerCall(callId);
				// This screen closes only after the answer succeeds. On failure it stays open
				// until the error dialog is confirmed.
				startActivity(OngoingCallActivity.createShowCallIntent(this, callId));
				finish();
			} catch (PjSipException e) {
				e.printStackTrace();
				AppUtils.showAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.error_answering_call) + e.getMessage());
				new AlertDialog.Builder(this, R.style.AlertDialog)
						.setTitle(R.string.error)
						.setMessage(getResources().getString(R.string.error_answering_call) + e.getMessage())
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CallAudioRouter.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
								finish();
							}
						})
						.show();
			}
		}

		if (v.getId() == R.id.activity_incoming_call_reject) {
			try {
				pwService.hangupCall(callId);
				// Closes only when hangup succeeds. Otherwise the dialog's OK closes it.
				finish();
			} catch (PjSipException e) {
				e.printStackTrace();
				new AlertDialog.Builder(this, R.style.AlertDialog)
						.setTitle(R.string.error)
						.setMessage(getString(R.string.error_hanging_up_, e.getMessage()))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CallAudioRouter.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
								finish();
							}
						})
						.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the prompt appear over the lock screen and wake the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				getApplicationContext().getPackageName() + ".onIncomingCall");
		// Not reference-counted: one release frees it however many times it was acquired.
		mWakeLock.setReferenceCounted(false);

		App app = (App)getApplicationContext();

		Intent intent = getIntent();
		callId = intent.getIntExtra("EXTRA_CALL_ID", -1);

		setContentView(R.layout.activity_incoming_call);

		Toolbar appToolbar = findViewById(R.id.activity_module_toolbar);
		setSupportActionBar(appToolbar);

		answerButton = findViewById(R.id.activity_incoming_call_answer);
		rejectButton = findViewById(R.id.activity_incoming_call_reject);

		callerNameView = findViewById(R.id.activity_incoming_call_caller);
		numberView = findViewById(R.id.activity_incoming_call_number);
		avatarView = findViewById(R.id.activity_incoming_call_avatar);

		serviceConnection = new CallServiceConnection();
		Intent serviceIntent = new Intent(this, PwService.class);
		// The UI is filled only after the service connects, in handlePwServiceConnected.
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.debug(TAG, "onDestroy");
		EventBus.getDefault().unregister(this);
		CallAudioRouter.getInstance(this).stopRingAndUnfocus();

		// A non-null pwService means the connection is still live, so only then are the listener
		// removed and the service unbound.
		if (pwService != null) {
			pwService.unregisterCallStateListener(this);
			unbindService(serviceConnection);
		}
	}

	/**
	 * Handles phone state events posted on the EventBus.
	 *
	 * @param event String message
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(String event) {
		Logger.debug(TAG, "onEvent " + event);

		switch (event) {
			case "CALL_STATE_IDLE":
				break;
			case "CALL_STATE_RINGING":
				// A ringing state stops this call's ringtone. Idle and off-hook change nothing.
				CallAudioRouter.getInstance(this).stopRingAndUnfocus();
				break;
			case "CALL_STATE_OFFHOOK":
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug(TAG, "onKeyDown: ");
		switch (keyCode) {
			// Volume keys are consumed so the system volume does not change. Volume down also
			// silences the ringtone.
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				Logger.debug(TAG, "onKeyDown: KEYCODE_VOLUME_DOWN");
				CallAudioRouter.getInstance(getBaseContext()).stopRingAndUnfocus();
				Logger.debug(TAG, "onKeyDown: KEYCODE_VOLUME_UP");
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug(TAG, "onNewIntent");
		handleIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Logger.debug(TAG, "onStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Logger.debug(TAG, "onStop");
	}

	@Override
	public void onCallInfo(CallInfo callInfo) {
		Logger.debug(TAG, "onCallStateChanged " + callInfo);

		// Events for other calls are ignored.
		if (callId != callInfo.getId()) {
			return;
		}

		if (pwService == null) {
			finish();
			return;
		}

		switch(callInfo.getInvState()) {
			case 5: // confirmed
			// Once the call is answered or ended, the prompt is no longer needed. isFinishing
			// guards against finishing twice.
			case 6: // disconnected
				CallAudioRouter.getInstance(this).stopRingAndUnfocus();
				if (!isFinishing())
					finish();
				break;
		}
	}

	private class CallServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.debug(TAG, "onServiceConnected " + name.getClassName());
			pwService = ((PwService.LocalBinder) binder).getService();
			handlePwServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug(TAG, "onServiceDisconnected " + name.getClassName());
			pwService = null;
			// Without the service the call can be neither answered nor rejected.
			finish();
		}
	}
}
