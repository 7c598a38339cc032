/*
 * Declares the call operations a screen can use without knowing their implementation: starting
 * calls from fragments, dialing, hanging up, and handling call and dial intents. It also exposes
 * the call state and recent calls as Kotlin StateFlows.
 */
package app.conference;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.List;

import com.zenvavan.glocomgo.ui.phone.ConferenceModel;

import kotlinx.coroutines.flow.StateFlow;

public interface PhoneCallActions {
    void startCallFromFragment(Fragment fragment, int requestCode, boolean checkForProvider);

    void startCallForResult(Fragment fragment, int requestCode);

    void callEntry(Context context, ConferenceModel model);

    void hangUp();

    void endCall();

    /**
     * A StateFlow always holds a value, so a new collector gets the current call state at once.
     */
    StateFlow<Boolean> observeCallState();

    boolean isCallActive();

    boolean hasPermission();

    String getCallerId();

    StateFlow<List<ConferenceModel>> observeRecentCalls();

    StateFlow<List<ConferenceModel>> getRecentCalls();

    String getDisplayName();

    boolean canCall(Context context, ConferenceModel model);

    void dialNumber(Context context, String s);

    void onCallIntent(Intent intent);

    void onDialIntent(Intent intent);
}
