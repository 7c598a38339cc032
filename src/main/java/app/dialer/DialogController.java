package app.dialer;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.m_2;

import app.notification.ConnectionStatus;

import coroutines.Continuation;

import java.util.List;

import kotlinx.coroutines.flow.c_2;
import kotlinx.coroutines.flow.z_2;

import keytone.KeyToneListener;

import dialer.search.DialerSearchResult;

/**
 * Contract for dialer dialog state: flows for observing values, plain getters for current values,
 * and helpers that show dialogs or fragments for a given context.
 */
public interface DialogController {
    c_2<Integer> observeCount();

    ConnectionStatus getConnectionStatus();

    String getMessage();

    KeyToneListener getKeyToneListener();

    String getTitle();

    boolean isAllowed();

    boolean isBlocked();

    boolean isCancelable();

    boolean isChecked();

    boolean isDismissible();

    boolean isLoading();

    z_2<Boolean> observeEnabled();

    c_2<Boolean> observeFlag();

    void showAlert(Context context, String title);

    void reset();

    z_2<Boolean> observeReady();

    z_2<Boolean> observeState();

    void showConfirmDialog(Context context, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo);

    boolean isReady();

    void showFragment(Context context, m_2 fragment, String fragmentId);

    void showInfo(Context context, String title);

    void showMessage(Context context, String title);

    boolean isVisible();

    /**
     * Results arrive through the continuation as a List<DialerSearchResult>; the declared return
     * type is Object, not that list.
     */
    Object loadItems(String number, boolean enabled, Context context, boolean force, boolean updateLast, boolean ignoreError, Continuation<? super List<DialerSearchResult>> continuation);
}
