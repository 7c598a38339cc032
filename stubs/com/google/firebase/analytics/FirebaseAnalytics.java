// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): Firebase is not served by
// Maven Central and needs a Firebase project and network to run. Only the members the app calls: each
// event is written to the log instead of being uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, name + " " + (params == null ? "{}" : params.toString()));
    }
}
