/*
 * Sends events and user properties to Firebase Analytics and non-fatal exceptions to Crashlytics.
 * init must run first, because send, setUserProperty and sendException use the instances it
 * stores. reportActivityStart and reportActivityStop track the activity that sendScreen needs.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvotec.debug.D;

class AFirebaseAnalytics implements AAnalytics {
    private FirebaseAnalytics mFirebaseAnalytics;
    private Activity currentActivity;
    private FirebaseCrashlytics crashlytics;
    
    public AFirebaseAnalytics() {
    	D.w();
    }

	@Override
	public void sendScreen(String name) {
        if (currentActivity != null) mFirebaseAnalytics.setCurrentScreen(currentActivity, name, null);
    }

    @Override
    public void send(String category, String action, String value) {
        Bundle bundle = new Bundle();
        // The action becomes the parameter key and the value becomes its value, both cleaned by
        // cut; for example, the value "e=java.lang.Exception: x" becomes
        // "e=java.lang.Exception__x".
        bundle.putString(cut(action, true), cut(value, false));
        mFirebaseAnalytics.logEvent(cut(category, true), bundle);
    }

    //replaces disallowed characters with "_" and limits the length (names: 40, values: 100)
    private static String cut(String s, boolean event) {
        int l = event ? 40 : 100;
        s = event ? s.replaceAll("[^a-zA-Z0-9_]", "_") : s.replaceAll("[^a-zA-Z0-9_=,;./]", "_");
        return s.length() > l ? s.substring(0, l) : s;
    }

    @Override
    public void sendException(Throwable e, boolean fatal) { // fatal=true: crash, fatal=false: possible bug but app continues
        if(!fatal){
            crashlytics.recordException(e);
            crashlytics.sendUnsentReports();
        } else {
            D.e("ERROR: fatal errors are automatically sent to FA (logged as fatal)");
            // This goes through A's sampled-event path, which reaches this provider's send and not
            // sendException. With rate 1, Firebase gets event "deb" with key "name" and value
            // "fatal_error_e=...", cut to 100 characters.
            A.sendStatisticalDebugEvent("fatal_error", "e=" + e);
        }
    }
    
    @Override
    public boolean init(Context context) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		crashlytics = FirebaseCrashlytics.getInstance();
        // Success depends only on the Firebase Analytics instance; the Crashlytics instance is not
        // checked.
        return mFirebaseAnalytics != null;
    }

	@Override
	public void reportActivityStart(Activity activity) {
		currentActivity = activity;
	}
	@Override
	public void reportActivityStop(Activity activity) {
		// Clears the screen target only if the stopped activity is the current one.
		if (currentActivity == activity) currentActivity = null;
	}

	@Override
	public void setUserProperty(String key, String value) {
		mFirebaseAnalytics.setUserProperty(key, value);
	}

	@Override
	public void dispatchLocalHits() {
	}

	@Override
	public void enableAdvertisingIdCollection(boolean b) {
	}

}
