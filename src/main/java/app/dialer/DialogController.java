/*
 * Declares the contract of a dialer dialog component: synchronous boolean getters report its
 * current state, Flow and StateFlow methods let callers observe count, enabled, flag, ready and
 * state values over time, and show methods display alerts, confirmations, info, messages or a
 * fragment using a Context the caller supplies.
 */
package app.dialer;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import app.notification.ConnectionStatus;

import kotlin.coroutines.Continuation;

import java.util.List;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.StateFlow;

import keytone.KeyToneListener;

import dialer.search.DialerSearchResult;

public interface DialogController {
    Flow<Integer> observeCount();

    ConnectionStatus getConfig();

    String getMessage();

    KeyToneListener getSettings();

    String getTitle();

    boolean isAllowed();

    boolean isBlocked();

    boolean isCancelable();

    boolean isChecked();

    boolean isDismissible();

    boolean isLoading();

    StateFlow<Boolean> observeEnabled();

    Flow<Boolean> observeFlag();

    void showAlert(Context context, String title);

    void reset();

    StateFlow<Boolean> observeReady();

    StateFlow<Boolean> observeState();

    void showConfirmDialog(Context context, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo);

    boolean isReady();

    void showFragment(Context context, FragmentManager fragment, String fragmentId);

    void showInfo(Context context, String title);

    void showMessage(Context context, String title);

    boolean isVisible();

    boolean isSupported();

    /**
     * Follows the Kotlin suspend calling shape: the list of DialerSearchResult arrives through the
     * continuation, and the returned Object is either that list or a suspension marker.
     */
    Object loadItems(String number, boolean enabled, Context context, boolean force, boolean updateLast, boolean ignoreError, Continuation<? super List<DialerSearchResult>> continuation);
}
