/*
 * Detects a volume-key press indirectly. It remembers the ring-stream volume and compares the
 * current value with it on each settings change, stopping the ringtone through CallAudioRouter
 * when the two differ. The owner must call setRegistered(true) as it registers, so the baseline is
 * the volume at that moment.
 */
package app.call;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import app.bluetooth.audio.CallAudioRouter;
import app.util.Logger;

/**
 * Watches the system settings while the phone rings: a press of a volume key changes the ring
 * volume, and that silences the ringing, as on the phone's own calls. PwService registers it on
 * Settings.System.CONTENT_URI when ringing starts and unregisters it when ringing stops.
 */
public class VolumeKeyObserver extends ContentObserver {

    private static final String TAG = "VolumeKeyObserver";

    private final Context context;
    private final AudioManager audioManager;
    /**
     * The baseline for onChange. It is read in the constructor and again on each
     * setRegistered(true).
     */
    private int lastRingVolume;
    /**
     * Only a flag the owner keeps in step; setting it does not register anything.
     */
    private boolean registered;

    public VolumeKeyObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.lastRingVolume = ringVolume();
    }

    public boolean isRegistered() {
        return registered;
    }

    /** Called by the owner as it registers or unregisters this observer. */
    public void setRegistered(boolean registered) {
        this.registered = registered;
        if (registered) {
            // Reading the volume again here keeps a volume change made while nothing was ringing
            // from stopping the next ring.
            lastRingVolume = ringVolume();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int volume = ringVolume();
        // Any settings change fires onChange, but only a different ring volume acts. Example: the
        // volume goes from 5 to 6 after a key press, so the ring stops and 6 is stored. A later
        // change to another setting leaves 6 equal to 6 and does nothing.
        if (volume != lastRingVolume) {
            Logger.debug(TAG, "ring volume changed " + lastRingVolume + " -> " + volume + ", silencing ringer");
            lastRingVolume = volume;
            CallAudioRouter.getInstance(context).stopRing();
        }
    }

    private int ringVolume() {
        // Without an AudioManager both values stay 0, so onChange never stops the ring.
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_RING) : 0;
    }
}
