package app.action;

import android.content.Context;
import android.net.Uri;

import fj.z_2;

import qj.a_2;

import app.chat.ChatMessage;

/**
 * Hooks a chat screen uses to show a message, ask for a permission before handling a message, and
 * open a URI.
 */
public interface ActionHandler {

    void showMessage(Context context, String title, String subject, String cancel, String supported);

    void requestPermission(Context context, ChatMessage message, a_2<z_2> onSuppported, a_2<z_2> onCancel);

    boolean isSupported();

    void openUri(Context context, Uri uri);

}
