/*
 * Stand-in for the Firebase SDK's FirebaseCrashlytics (no Maven registry serves it). It has only
 * the members the app calls. Exceptions go to android.util.Log; nothing is sent over the network.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    /**
     * Each exception is logged when recorded, so no report is ever pending here.
     */
    public void sendUnsentReports() {
    }
}
