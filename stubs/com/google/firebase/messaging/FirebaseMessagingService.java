// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not on Maven Central): an Android Service that
// receives pushed messages and new tokens. Nothing pushes here, so only the callbacks the app overrides exist.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
