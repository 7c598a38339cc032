// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): Firebase is not served by
// Maven Central and needs a Firebase project and network to run. Only the member the app calls: it keeps
// the collection switch; nothing is reported anywhere.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
