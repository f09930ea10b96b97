/*
 * Defines what each analytics provider must do. A calls init on each provider it creates, keeps
 * only those where init returns true, and then passes screens, activity lifecycle, events,
 * exceptions and user properties to each one it kept.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;

public interface AAnalytics {
	void sendScreen(String name);
	void reportActivityStart(Activity activity);
	void reportActivityStop(Activity activity);

	void setUserProperty(String key, String value);
	void send(String category, String action, String value);
    void sendException(Throwable t, boolean isFatal);

	boolean init(Context context); //false if the provider is not available on this device
	
	void enableAdvertisingIdCollection(boolean enabled);

	void dispatchLocalHits();
}
