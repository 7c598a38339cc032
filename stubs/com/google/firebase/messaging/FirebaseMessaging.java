// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (served only from Google's repository, and it needs
// Google Play services to register). Here no push service exists: the device gets a token of its own, made once
// and kept in memory, so the app's token registration with the phone-system server runs as written.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Task.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Task.forResult(null);
    }
}
