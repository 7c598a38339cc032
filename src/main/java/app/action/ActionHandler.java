/*
 * Puts platform-dependent actions behind one contract, so callers can check support, show a
 * prompt, ask permission for a chat message with a callback for each outcome, and open URIs.
 */
package app.action;

import android.content.Context;
import android.net.Uri;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import app.chat.ChatMessage;

public interface ActionHandler {

    void showMessage(Context context, String title, String subject, String cancel, String supported);

    void requestPermission(Context context, ChatMessage message, Function0<Unit> onSuppported, Function0<Unit> onCancel);

    boolean isSupported();

    void openUri(Context context, Uri uri);

}
