/*
 * Rings for an incoming call using two loops that ring() starts and stopRing2() ends. Ringtone
 * playback runs on a dedicated handler thread, where a message reposts itself every 100 ms and
 * restarts the ringtone whenever it is not playing. Vibration runs on its own thread, one second
 * of vibration per two-second cycle. ring() reads the device ringer mode, vibrate setting and ring
 * volume to decide which loops to start. The handler's stopped flag and ringtone are guarded by
 * the handler's monitor, while ring() and stopRing2() synchronize on the Ringer.
 */
package app.ringer;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import app.util.Logger;

public class Ringer {
    Context context;
    Vibrator vibrator;
    VibratorThread vibratorThread;
    HandlerThread ringerThread;
    private RingerHandler handler;

    /**
     * The handler thread starts here and runs for the Ringer's lifetime. getLooper blocks until
     * that thread's looper exists, so the handler is bound to that thread.
     */
    public Ringer(Context appContext) {
        this.context = appContext;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        ringerThread = new HandlerThread("RingerThread");
        ringerThread.start();
        handler =  new RingerHandler(ringerThread.getLooper());
    }

    private void requestStop() {
        handler.stop();
    }

    /**
     * Interrupts the vibrator loop and waits at most 250 ms for it to finish. The reference is
     * then dropped even if the thread is still running, so a later ring() can start a new one.
     */
    private void stopVibrator() {
        if (vibratorThread != null) {
            vibratorThread.interrupt();

            try {
                vibratorThread.join(250);
            }
            catch (InterruptedException ex) {
            }

            vibratorThread = null;
        }
    }

    /**
     * True while the handler holds a ringtone with no stop request, or while a vibrator thread is
     * referenced.
     */
    public boolean isRinging() {
        return !handler.isStopped() || vibratorThread != null;
    }

    public void ring(Ringtone ringtone, boolean bluetoothScoConnected, boolean bluetoothA2dpConnected) {
        Logger.log("Ringer", "ring... bluetoothScoConnected=" + bluetoothScoConnected + " bluetoothA2dpConnected=" + bluetoothA2dpConnected);

        synchronized (this) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // The ringtone is swapped before any mode check, so even a call in silent mode stops
            // the previous ringtone and clears the stopped flag.
            handler.setRingtone(ringtone);

            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                Logger.log("Ringer", "skipping ring and vibrate because profile is Silent");
                return;
            }

            int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

            Logger.log("Ringer", "v="+vibrateSetting+" rm="+ ringerMode);

            // Vibrates when the ringer vibrate setting is on or the ringer mode is vibrate. A
            // vibrator thread that is already running is reused rather than duplicated.
            if (vibratorThread == null && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                vibratorThread = new VibratorThread();
                Logger.log("Ringer", "Starting vibrator...");
                vibratorThread.start();
            }

            // Sound plays only outside vibrate mode and with a nonzero ring volume. For example,
            // vibrate mode with volume 5 skips this branch, and normal mode with volume 0 skips it
            // too.
            if (ringerMode != AudioManager.RINGER_MODE_VIBRATE && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                if (ringtone == null) {
                    Logger.log("Ringer", "No ringtone available - do not ring");
                    return;
                }

                handler.startRinging(audioManager, bluetoothScoConnected, bluetoothA2dpConnected);
            }
            else {
                Logger.log("Ringer", "skipping ring because profile is Vibrate OR because volume is zero");
                return;
            }
        }
    }

    /**
     * Stops vibration synchronously but only flags the ringtone loop. The ringtone itself stops on
     * the handler thread at its next 100 ms tick.
     */
    public void stopRing2() {
        synchronized (this) {
            Logger.log("Ringer", "==> stopRing() called...");
            stopVibrator();
            requestStop();
        }
    }

    private class VibratorThread extends Thread
    {
        @Override
        public void run () {
            // vibrate does not throw on interrupt, so an interrupt during it surfaces at the
            // following sleep. The finally block cancels any vibration still running, however the
            // loop ends.
            try {
                while (true) {
                    vibrator.vibrate(1000);
                    Thread.sleep(2000);
                }
            }
            catch (InterruptedException ex) {
                Logger.log("Ringer", "Vibrator thread interrupt");
            }
            finally {
                vibrator.cancel();
            }

            Logger.log("Ringer", "Vibrator thread exiting");
        }
    }

    private class RingerHandler extends Handler
    {
        /**
         * Marks a pending stop request; setRingtone resets it and handleMessage consumes it.
         */
        private Boolean stopped = false;
        private Ringtone ringtone = null;

        public RingerHandler(Looper looper) {
            super(looper);
        }

        public synchronized void stop() {
            stopped = true;
        }

        public synchronized boolean isStopped() {
            return stopped || ringtone == null;
        }

        /**
         * Stops any previous ringtone, ignoring failures, then re-arms the loop by clearing
         * stopped.
         */
        public synchronized void setRingtone(Ringtone ringtone) {
            if (this.ringtone != null)
            {
                try {
                    this.ringtone.stop();
                }
                catch (Exception e) {
                    // ignore
                }
            }

            this.ringtone = ringtone;
            this.stopped = false;
        }

        public void startRinging(AudioManager audioManager, boolean bluetoothScoConnected, boolean bluetoothA2dpConnected) {
            Logger.log("Ringer", "startRinging bluetoothScoConnected=" + bluetoothScoConnected + " bluetoothA2dpConnected=" + bluetoothA2dpConnected);

            if (ringtone != null) {
                Logger.log("Ringer", "Starting ring with " + ringtone.getTitle(context));

                Message message = handler.obtainMessage(0);
                message.arg1 = 0;

                Logger.log("Ringer", "Starting ringer...");

                // Uses normal audio mode when a Bluetooth SCO or A2DP device is connected and
                // ringtone mode otherwise, then sends the first tick with arg1 0.
                audioManager.setMode((bluetoothA2dpConnected || bluetoothScoConnected) ? audioManager.MODE_NORMAL : audioManager.MODE_RINGTONE);
                handler.sendMessage(message);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // A null ringtone ends the loop because no further message is posted. This covers a
            // tick that arrives after a stop has already run.
            if (ringtone == null)
                return;

            if (msg.arg1 == 0) {
                // The stop check runs under the handler's lock so it cannot interleave with stop()
                // or setRingtone(). A pending stop silences the ringtone, clears it and ends the
                // loop.
                synchronized (this) {
                    if (stopped) {
                        ringtone.stop();
                        ringtone = null;
                        return;
                    }
                }

                // Restarts playback whenever the ringtone has finished, which repeats a ringtone
                // that does not loop, then schedules the next check 100 ms later.
                if (!ringtone.isPlaying())
                    ringtone.play();

                Message message = handler.obtainMessage(0);
                message.arg1 = 0;

                handler.sendMessageDelayed(message, 100);
            }
        }
    }
}
