/*
 * Routes call audio between speaker, earpiece and Bluetooth headset, and plays ringtones and
 * in-call tones. getInstance builds one shared instance and re-runs startBluetoothMonitoring on
 * each call. The constructor registers receivers for SCO audio state, ACL connect and disconnect,
 * and voice commands. The SCO receiver updates deviceConnected and pushes it to listeners stored
 * per Context hash code. Callers enter call mode with setAudioInCall, which sets communication
 * mode and takes transient focus, and leave it with unsetAudioInCall. stop unregisters the
 * receivers and re-arms the SCO flag so that a later startBluetoothMonitoring registers that
 * receiver again.
 */
package app.bluetooth.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;

import events.BluetoothConnectedEvent;
import events.BluetoothDisconnectedEvent;
import app.ringer.Ringer;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallAudioRouter {

	public static final String TAG = "a";
	/**
	 * Created on the first getInstance call and then kept. Later calls ignore their context
	 * argument, and all work uses the context given at creation.
	 */
	private static CallAudioRouter instance;

	private Context context;
	private AudioManager audioManager;
	private Ringer ringer;
	private SharedPreferences preferences;
	/**
	 * Listeners are keyed by the hashCode of the Context passed to registerListener, so each
	 * Context holds one listener. Registering again from the same Context replaces the earlier
	 * listener.
	 */
	private ConcurrentHashMap<Integer, AudioStateListener> handlers;
	private BroadcastReceiver bluetoothStateReceiver;

	/**
	 * Set only by the SCO receiver: true on SCO_AUDIO_STATE_CONNECTED, and false on disconnected
	 * or when the state extra is missing.
	 */
	private boolean deviceConnected;
	/**
	 * Records only the last setBluetoothOn request. It starts true and is not changed by SCO
	 * broadcasts.
	 */
	private boolean bluetoothOn = true;
	/**
	 * The headset proxy arrives asynchronously through serviceListener and stays null until then.
	 * startBluetoothMonitoring uses null to decide whether to request it again.
	 */
	private BluetoothHeadset bluetoothHeadset;
	/**
	 * Only one of focusListener and audioFocusRequest is built, chosen by API level. The matching
	 * pair is used in setAudioInCall and unsetAudioInCall. Both focus callbacks ignore focus
	 * changes.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private AudioFocusRequest audioFocusRequest;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * True while the SCO receiver still needs registering. It is cleared atomically just before
	 * registering, and set back on failure or in stop.
	 */
	private AtomicBoolean bluetoothStateReceiverPending = new AtomicBoolean(true);
	private BroadcastReceiver voiceCommandReceiver;
	private BluetoothProfile.ServiceListener serviceListener;

	/**
	 * Defers ACL events onto the EventBus: a connect is posted after 5000 ms, a disconnect after
	 * 1000 ms. new Handler() binds to the looper of the thread running onReceive, which is the
	 * main thread for a receiver registered without a handler.
	 */
	private final BroadcastReceiver bluetoothConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Logger.i(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new BluetoothConnectedEvent());
					}
				}, 5000);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Logger.i(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new BluetoothDisconnectedEvent());
					}
				}, 1000);
			}
		}
	};

	public interface AudioStateListener {
		void onAudioStateChanged(boolean deviceConnected, boolean bluetoothOn);
	}

	/**
	 * Order matters here: the adapter is fetched before startBluetoothMonitoring because
	 * connectHeadsetProfile returns early when bluetoothAdapter is null.
	 */
	protected CallAudioRouter(Context context) {
		Logger.i(TAG, "created");

		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		ringer = new Ringer(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		handlers = new ConcurrentHashMap<>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttrib = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					.setAudioAttributes(audioAttrib)
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(
							new AudioManager.OnAudioFocusChangeListener() {
								@Override
								public void onAudioFocusChange(int focusChange) { }
							})
					.build();
		} else {
			focusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) { }
			};
		}



		// On failure bluetoothAdapter stays null. That disables the headset profile lookup but not
		// the SCO state receiver.
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			Logger.e(TAG, "Cant get default bluetooth adapter: " + e);
		}

		startBluetoothMonitoring();

		/* Logs voice command broadcasts, e.g. from headset buttons */
		voiceCommandReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.i(TAG, "onReceive " + intent.getExtras());
			}
		};
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VOICE_COMMAND);
		intentFilter.setPriority(1001);
		context.registerReceiver(voiceCommandReceiver, intentFilter);

		IntentFilter bluetootConnectivityIntentFilter = new IntentFilter();
		bluetootConnectivityIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		bluetootConnectivityIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(bluetoothConnectivityReceiver, bluetootConnectivityIntentFilter);
	}

	/**
	 * Calls startBluetoothMonitoring every time, not only on creation. A SCO receiver whose
	 * registration failed or was undone by stop is retried, and a missing headset proxy is
	 * requested again.
	 */
	public static CallAudioRouter getInstance(Context context) {
		if (instance == null) {
			instance = new CallAudioRouter(context);
		}

		instance.startBluetoothMonitoring();

		return instance;
	}

	/**
	 * Does nothing without an adapter, or on API S and later without BLUETOOTH_CONNECT. Otherwise
	 * it turns SCO routing on if a headset is already connected. It then requests the headset
	 * proxy; each call builds a new listener that stores the proxy when it arrives.
	 */
	private void connectHeadsetProfile() {
		if (bluetoothAdapter == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		if (bluetoothAdapter.isEnabled()) {
			int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			if (headsetState == BluetoothProfile.STATE_CONNECTED) {
				audioManager.setBluetoothScoOn(true);
			}
		}

		serviceListener = new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				Logger.i(TAG, "onServiceConnected");
				if (profile == BluetoothHeadset.HEADSET) {
					bluetoothHeadset = (BluetoothHeadset) proxy;
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				Logger.i(TAG, "onServiceDisconnected");
				if (profile == BluetoothHeadset.HEADSET) {
					bluetoothHeadset = null;
				}
			}
		};

		bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
	}

	/**
	 * The second value sent is the current AudioManager speakerphone state. get can return null if
	 * a listener is removed while the weakly consistent key set is being iterated, hence the
	 * check.
	 */
	private void notifyAudioStateChanged() {
		for (int hashCode : handlers.keySet()) {
			AudioStateListener l = handlers.get(hashCode);
			if (l != null)
				l.onAudioStateChanged(deviceConnected, isSpeakerphoneOn());
		}
	}

	/**
	 * Returns an empty list until the proxy arrives, or on API S and later when BLUETOOTH_CONNECT
	 * is not granted. Otherwise it returns the proxy's own list.
	 */
	public List<BluetoothDevice> getConnectedDevices() {
		ArrayList<BluetoothDevice> devices = new ArrayList<>();

		if (bluetoothHeadset == null) {
			return devices;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return devices;
			}
		}

		return bluetoothHeadset.getConnectedDevices();
	}

	public boolean isMicrophoneMute() {
		return audioManager.isMicrophoneMute();
	}

	public boolean isSpeakerphoneOn() {
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * Starts playing one of the InCallTone's.
	 *
	 * @see TonePlayer
	 */
	public void playInCallTone(int tone) {
		Logger.i(TAG, "playInCallTone tone=" + tone);
		new InCallTonePlayer(tone).start();
	}

	/**
	 * Register to receive state changes about audio source
	 *
	 * @param context
	 * @param listener
	 */
	public void registerListener(Context context, AudioStateListener listener) {
		// Pushes the current state at once, so a new listener does not wait for the next SCO
		// broadcast.
		handlers.put(context.hashCode(), listener);
		listener.onAudioStateChanged(deviceConnected, isSpeakerphoneOn());
	}

	public void stopBluetoothSco() {
		audioManager.stopBluetoothSco();
	}

	/**
	 * Unmutes, switches to MODE_IN_COMMUNICATION and requests transient focus. unsetAudioInCall
	 * undoes each of these steps, so the two are meant to be called in pairs.
	 */
	public void setAudioInCall() {
		Logger.i(TAG, "setAudioInCall");
		Logger.i(TAG, "isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall());
		audioManager.setMicrophoneMute(false);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioManager.requestAudioFocus(audioFocusRequest);
		} else {
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}

	/**
	 * Turning on only starts SCO. deviceConnected becomes true later, when the SCO receiver sees
	 * the connected state. Both branches force the speakerphone off.
	 */
	public void setBluetoothOn(boolean on) {
		Logger.i(TAG, "setBluetoothOn on: " + on);
		Logger.d(TAG, "isBluetoothScoOn: " + audioManager.isBluetoothScoOn());
		Logger.d(TAG, "deviceConnected: " + deviceConnected);
		if (on) {
			bluetoothOn = true;
			audioManager.setSpeakerphoneOn(false);
			audioManager.startBluetoothSco();
		} else {
			bluetoothOn = false;
			audioManager.setSpeakerphoneOn(false);
			audioManager.setBluetoothScoOn(false);
			stopBluetoothSco();
		}
	}

	public void setMicrophoneMute(boolean on) {
		Logger.i(TAG, "setMicrophoneMute on=" + on);
		audioManager.setMicrophoneMute(on);
	}

	public void setSpeakerphoneOn(boolean on) {
		Logger.i(TAG, "setSpeakerphoneOn on=" + on);

		audioManager.setSpeakerphoneOn(on);
	}

	/**
	 * getAndSet(false) lets exactly one caller register the receiver each time the flag has been
	 * set, even if several callers arrive at once.
	 */
	public void startBluetoothMonitoring() {
		if (bluetoothHeadset == null) {
			connectHeadsetProfile();
		}

		if (bluetoothStateReceiverPending.getAndSet(false)) {

			bluetoothStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.i(TAG, "bluetoothStateReceiver onReceive");
					Logger.d(TAG, "action=" + intent.getAction());
					if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
						Logger.i(TAG, "bluetoothStateReceiver ACTION_SCO_AUDIO_STATE_UPDATED");

						// The value -1 is the default when the extra is absent, and it is handled
						// the same way as a disconnect below.
						int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
						if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
							Logger.i(TAG, "bluetoothStateReceiver SCO_AUDIO_STATE_CONNECTED");

							Logger.i(TAG, "setting Bluetooth SCO on...");
							deviceConnected = true;
							// Because mode is set here, a SCO connection puts audio into
							// communication mode even when setAudioInCall was not called first,
							// for example after setBluetoothOn(true).
							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							audioManager.setBluetoothScoOn(true);
							notifyAudioStateChanged();
						}

						if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
							deviceConnected = false;
							stopBluetoothSco();
							notifyAudioStateChanged();
						}

						if (state == -1) {
							deviceConnected = false;
							stopBluetoothSco();
							notifyAudioStateChanged();
						}
					}
				}
			};

			IntentFilter bluetoothStateFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			bluetoothStateFilter.addAction(AudioManager.EXTRA_SCO_AUDIO_STATE);
			bluetoothStateFilter.addAction(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE);

			// The receiver is registered on the application object.
			// ReceiverCallNotAllowedException is raised when registration comes from a receiver
			// context. Catching it re-arms the pending flag, so the next getInstance retries.
			try {
				App.getInstance().registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
				Logger.i(TAG, "Registered bluetooth state receiver");
			} catch (ReceiverCallNotAllowedException e) {
				bluetoothStateReceiverPending.set(true);
				Logger.w(TAG, "Failed to register bluetooth state receiver " + e);
			}
		}
	}

	public void startRing(String contact) {
		Logger.i(TAG, "startRing contact=" + contact);
		// Repeated calls while ringing do nothing, so the volume key listener is registered once per ring.
		if (!ringer.isRinging()) {
			if (App.getInstance().pwService != null)
				App.getInstance().pwService.registerVolumeClickListener();

			// Uses the stored ringtoneUri preference, falling back to the system default ringtone
			// URI. The current SCO and A2DP states are passed to Ringer.ring along with it.
			String uriString = preferences.getString("ringtoneUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
			Uri ringtoneUri = Uri.parse(uriString);
			Logger.d(TAG, "ringtone uri: " + ringtoneUri);
			ringer.ring(RingtoneManager.getRingtone(context, ringtoneUri), audioManager.isBluetoothScoOn(), audioManager.isBluetoothA2dpOn());
		} else {
			Logger.i(TAG, "Already ringing ....");
		}
	}

	/**
	 * Each unregister sits in its own try, so one failure does not skip the rest. The connectivity
	 * and voice command receivers are registered only in the constructor, so they stay off after
	 * stop even if getInstance is called again.
	 */
	public void stop() {
		Logger.i(TAG, "stop");
		try {
			App.getInstance().unregisterReceiver(bluetoothStateReceiver);
			Logger.i(TAG, "Unregister bluetoothStateReceiver");
		} catch (Exception e) {
			Logger.e(TAG, "Failed to unregister bluetoothStateReceiver: " + e);
		}

		try {
			Logger.i(TAG, "Unregister bluetoothConnectivityReceiverr");
			bluetoothStateReceiverPending.set(true);
			stopBluetoothSco();
			context.unregisterReceiver(bluetoothConnectivityReceiver);
		} catch (Exception e) {
			Logger.e(TAG, "Failed to unregister bluetoothConnectivityReceiver: " + e);
		}

		try {
			Logger.i(TAG, "Unregister voiceCommandReceiver");
			context.unregisterReceiver(voiceCommandReceiver);
		} catch (Exception e) {
			Logger.e(TAG, "Failed to unregister voiceCommandReceiver: " + e);
		}
	}

	/**
	 * Stops the ringtone if it is ringing
	 */
	public void stopRing() {
		Logger.i(TAG, "stopRing");
		// The volume click listener is unregistered only when a ring was actually stopped, which
		// pairs with its single registration in startRing.
		if (ringer != null && ringer.isRinging()) {
			ringer.stopRing2();
			if (App.getInstance().pwService != null)
				App.getInstance().pwService.unregisterVolumeClickListener();
		}
	}

	/**
	 * Stops playing a ringtone
	 */
	public void stopRingAndUnfocus() {
		Logger.i(TAG, "stopRingAndUnfocus");
		// Only stops the ring. Audio focus is released by unsetAudioInCall.
		stopRing();
	}

	/**
	 * Unregister receiver for changes about audio source
	 *
	 * @param context
	 */
	public void unregisterListener(Context context) {
		// Removes by the same Context hash code used in registerListener, so the caller must pass
		// the same Context.
		handlers.remove(context.hashCode());
	}

	public void unsetAudioInCall() {
		Logger.i(TAG, "unsetAudioInCall");
		audioManager.setMicrophoneMute(false);
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		stopBluetoothSco();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioManager.abandonAudioFocusRequest(audioFocusRequest);
		} else {
			audioManager.abandonAudioFocus(focusListener);
		}
	}

	public boolean isBluetoothOn() { return bluetoothOn; }

	/**
	 * Thread based class to play TonePlayer tones.
	 */
	private class InCallTonePlayer extends Thread {
		private int toneId;

		InCallTonePlayer(int toneId) {
			this.toneId = toneId;
		}

		/**
		 * @see Thread#run()
		 */
		@Override
		public void run() {
			Logger.i(TAG, "InCallTonePlayer.run(toneId = " + toneId + ")...");

			// These defaults (type 25, volume 80, 1000 ms) are kept for toneIds 4 and 6. Other
			// known ids override some of them; for example, 5 gives type 27 at volume 50 for 2000
			// ms.
			int toneType = 25;
			int toneVolume = 80;
			int toneLengthMillis = 1000;

			switch (toneId) {
				case 1:
					toneType = 22;
					toneLengthMillis = 5000;
					break;
				case 2:
					toneType = 17;
					toneLengthMillis = 4000;
					break;
				case 3:
					toneType = 18;
					toneLengthMillis = 4000;
					break;
				case 4:
				case 6:
					break;
				case 5:
					toneType = 27;
					toneVolume = 50;
					toneLengthMillis = 2000;
					break;
				default:
					throw new IllegalArgumentException("Bad toneId: " + toneId);
			}


			// Play the requested tone on stream 0 (voice call) for toneLengthMillis.
			TonePlayer tonePlayer = new TonePlayer(0, toneVolume);
			tonePlayer.playTone(toneType, toneLengthMillis);
		}
	}
}
