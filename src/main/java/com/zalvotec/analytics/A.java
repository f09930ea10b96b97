package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

//ALWAYS CALL contextStart() before anything else!
public class A {
	//DEBUG - (used only at debug time)
	public static final boolean DEBUG = false;
	static final boolean SEND_SCREEN_EVENTS = false;


	//public flags
	public static Boolean ENABLE_ON_TEST_DEVICES = false; //enable analytics even on test devices
	public static int ANR_TIMEOUT_MS = 5000; //android default is 5 sec
	//private flags
	private static boolean ENABLE_ON_DEBUG_BUILD; //enable analytics on debug builds (helps ensure it works for release without releasing it)
	public static ArrayList<String> providers; //list of analytics services
	//private
	private static ArrayList<AAnalytics> analytics; //our main object
	private static Context context; //our context

	/**
	 * Stays null until contextStart() runs, so callers of isOn() must handle null as well as true
	 * and false.
	 */
	private static Boolean on = null; //null until contextStart() is called

	public static Boolean isOn() {
		return on;
	}

	/**
	 * Main analytics method, call before anything else.
	 * @param context
	 * @param providers - what analytics to use: e.g. FIREBASE_ANALYTICS for Firebase Analytics
	 * @param enabledByUser - pass in false to disable analytics as requested by user
	 */
	public static void contextStart(Context context, ArrayList<String> providers, boolean enabledByUser){
		A.context = context;
		A.providers = providers;
		// Debug builds get a "[TESTER] " prefix even when analytics ends up off;
		// updateScreenPrefix() can replace it later.
		viewPrefix = D.isDebugBuild ? "[TESTER] " : "";
		// True only when the user allows it and neither a debug build nor a test device blocks it;
		// each block can be lifted by its override flag.
		on = enabledByUser
				&& (!D.isDebugBuild || ENABLE_ON_DEBUG_BUILD) //turn off analytics on debug builds, unless overridden with ENABLE_ON_DEBUG_BUILD
				&&  (!D.isDebugDevice || ENABLE_ON_TEST_DEVICES); //turn off analytics on test devices, unless overridden with ENABLE_ON_TEST_DEVICES

		// Providers are created only when tracking is on; initAnalytics() may still turn it off if
		// no provider starts.
		if (!canNotTrack()) initAnalytics(context);

		//"state": "" means running; " (stopped)" means stopped; " (paused)" means paused
		D.e(on ? "<<< Analytics is enabled >>>" : "<<< Analytics is disabled >>>");
		// Records the running state, so a later activityResume() with the same value returns early
		// without sending a screen.
		updateScreenSuffix("state", "");
	}

	public static void activityStart(Activity a) {
		if (canNotTrack()) return;
		if (analytics != null) for (AAnalytics analytic : analytics) analytic.reportActivityStart(a);
	}
	public static void activityStop(Activity a) {
		if (canNotTrack()) return;
		updateScreenSuffix("state", " (stopped)");
		if (analytics != null) for (AAnalytics analytic : analytics) analytic.reportActivityStop(a);
	}
	public static void activityResume() {
		updateScreenSuffix("state", "");
	}
	public static void activityPause() {
        updateScreenSuffix("state", " (paused)");
	}

	private static String lastScreenName = null;
	private static String viewPrefix = "";
	private static SortedMap<String, String> viewSuffixes = Collections.synchronizedSortedMap(new TreeMap<>()); //sorted by key, so the suffix order stays the same when a value changes
	public static void updateScreenPrefix(String prefix) {
		viewPrefix = prefix;
		sendScreen(lastScreenName);
	}

	public static void updateScreenSuffix(String state, String suffix){
		// Both a missing key and a null suffix read as null here, so removing an absent state is
		// also a no-op.
		if (equals(suffix, viewSuffixes.get(state))) return; //state (and suffix) not changed, so we are not going to send a screen event - so avoid extraneous traffic
		// A null suffix removes the state from the screen name instead of storing null.
		if (suffix != null) viewSuffixes.put(state, suffix); else viewSuffixes.remove(state);
		sendScreen(lastScreenName);
	}

	protected static void debugMap(Map<String,String> map) {
		D.i("---map.size()=" + map.size());
		D.printCallers(2);
		for (String key : map.keySet()) D.i(key + "=" + map.get(key));
		D.i("---");
	}

	public static void sendScreen(String name){
	}


	// #0 - public sampled events
	@Deprecated
	public static void sendEvent(String category, String action, String label, boolean valueInName, float sampleRate) {
		if (canNotTrack()) return;
		String eventName = category + "_" + action;

		if (analytics != null) {
			//a zero sample rate means the event is sent only once (history kept in prefs)
			if (sampleRate == 0) {
				// The history flag is written before sending, so a zero-rate event is attempted
				// once per install even if no provider delivers it.
				SharedPreferences p = getSettings(context);
				String historyName = "analytics_sent_" + eventName;
				if (p.contains(historyName)) return; //check sampling history
				p.edit().putBoolean(historyName , true).apply(); //add history
			}
			// Rates of 0 or at least 1 always send; anything between sends at random with that
			// probability.
			if (sampleRate==0 || sampleRate>=1 || Math.random() <= sampleRate) {
				String nameSampleIndicator;
				String valueSampler;
				// Example: sampleRate 0.05 gives percent 5.0 and indicator "5p"; 0.125 gives 12.5,
				// rounded to "13p"; 1 gives 100 and no indicator.
				double percent = Math.round(sampleRate * 10000.0) / 100.0; //sample rate as percentage, rounded to 2 decimals
				if (percent < 100) { //create sampler indicators
					String indicator = (percent >= 1 ? String.valueOf(Math.round(percent)) : String.valueOf(Math.round(percent * 100.0) / 100.0)) + "p";
					nameSampleIndicator = indicator + "_";
					valueSampler = "_" + indicator;
				} else {
					nameSampleIndicator = "";
					valueSampler = "";
				}

				// With valueInName, the category becomes e.g. "beh_open_5p" and the label is
				// unchanged; otherwise the label becomes "5p_open_<label>" and the category is
				// kept.
				if (valueInName) {
					category = eventName + valueSampler;
				} else {
					label = nameSampleIndicator + action + "_" + label;
				}
				send(category, "name", label);

			}
		}
	}

	/**
	 * Unsampled event. A non-zero value is added to the label, since the providers take no number.
	 */
	public static void sendEvent(String category, String action, String label, long value) {
		sendEvent(category, action, value != 0 ? label + "_" + value : label, false, 1);
	}

	// #1 - send()
	public static void send(String category, String action, String label) {
		if (canNotTrack()) return;
		if (analytics != null) for (AAnalytics t : analytics) t.send(category, action, label);
	}

	// #2 - basic built in category of send - sendBehaviorEvent()

	public static void sendBehaviorEvent(String action, String label) {
		sendBehaviorEvent(action, label, false, 1);
	}

	public static void sendBehaviorEvent(String action, String label, boolean valueInName, float sampleRate) {
		sendEvent("beh", action, label, valueInName, sampleRate);
	}
	// #3 -  statistical debug & ad analytics events
	public static void sendStatisticalDebugEvent(String action, String label) {
		sendStatisticalDebugEvent(action, label, false, 1);
	}
	public static void sendStatisticalDebugEvent(String action, String label, boolean valueInName, float sampleRate) {
		sendEvent("deb", action, label, valueInName, sampleRate);
	}

	public static void sendDebugEvent(String action, String label) {
		sendStatisticalDebugEvent(action, label);
	}

	public static void sendAdWarningEvent(String action) {
		sendAdEvent("warning", action);
	}

	public static void sendAdEvent(String action, String label) {
		sendAdEvent(action, label, false, 1);
	}

	public static void sendAdEvent(String action, String label, boolean valueInName, float sampleRate){
		sendEvent("ads", action, label, valueInName, sampleRate);
	}

	// #4 - core exception send
	public static void sendNonFatalException(Throwable t) { //send non-fatal exception caught by code - so not fatal exceptions (force close)
		sendException(t, false);
	}

	@Deprecated
	public static void sendException(Throwable t, boolean isFatal) {
		if (canNotTrack()) return;
		if (analytics != null) for (AAnalytics an : analytics) an.sendException(t, isFatal);

		// Debug builds flush immediately so exceptions show up without waiting.
		if (D.isDebugBuild) dispatch(); //ONLY FOR DEV BUILD!!!
	}

	/**
	 * Reports a problem described only by a message, wrapped in an Exception.
	 */
	public static void sendException(String description, boolean isFatal) {
		sendException(new Exception(description), isFatal);
	}

	public static void sendCustomException(String description, boolean isFatal) {
		sendException(description, isFatal);
	}

	protected static void initAnalytics(Context c) {
		//create analytic(s) - catch exceptions as analytics is not essential
		if (analytics == null) {
			analytics = new ArrayList<>();
			for (String p : providers) {
				if (p.equals("FIREBASE_ANALYTICS")) {
					AAnalytics an = new AFirebaseAnalytics();
					try {
                        // A provider whose init() returns false is skipped, not added.
                        if (!an.init(c)) {
                            D.e("Analytics from provider=" + p + " disabled (Play Services not installed on device?)");
                            continue;
                        }
                        an.enableAdvertisingIdCollection(true);
						analytics.add(an);
					} catch (Throwable e) {e.printStackTrace(); }
				} else {
					// An unknown provider name throws outside the try, so it is not swallowed like
					// provider start-up failures.
					throw new Error("Invalid provider=" + p);
				}
			}

			//couldn't init a single analytic - disable analytics & set analytics to null
			if (analytics.size() == 0) {
				D.e("No Analytics provider. Disabled.");
				on = false;
				analytics = null;
			}
		}
	}


	public static void dispatch() {
		if (canNotTrack()) return;
		if (analytics != null) for (AAnalytics a : analytics) a.dispatchLocalHits();
	}

	//true if analytics is disabled or contextStart() was not called yet. Used by most other methods to skip tracking.
	public static boolean canNotTrack() {
		// Not having been started is logged but still reported as "cannot track", never as an
		// exception.
		if (on == null) {
			D.e("Analytics ERROR: activate() was not called!");
			D.printCallers();
		}
		return !(on != null && on);
    }


/*
 * ================= HELPER METHODS FOR ANALYTICS LOGGING ====================
 */

	public static String getHumanReadableRange(long n) {
		// Zero and negative n give "[0..1)".
		long low = 0, high = 1;
		if (n > 0) {
			long magnitude = 10;
			while (magnitude * 10 <= n) magnitude *= 10;
			//Example, for n=587 => magnitude=100, leading=5, step=100 => [500..600)
			long leading = n / magnitude;
			// Step depends on the leading digit: 1 → 2/10, 2-4 → 5/10, 5-9 → 10/10 of the
			// magnitude. Example: n=150 gives step 20, [140..160); n=35 gives step 5, [35..40);
			// n=5 gives [5..6).
			long step = (leading < 1 ? 1 : (leading < 2 ? 2 : (leading < 5 ? 5 : 10))) * magnitude / 10;
			low = (int) (n / step) * step;
			high = step + low;
		}
		return "["+low+".."+high+")";
	}
	private static boolean equals(Object o1, Object o2) {
		return (o1 == o2) || (o1 != null && o1.equals(o2));
	}

	public static void sendErrorStatisticalDebugEvent(String category, String method, Throwable e) {
		sendErrorStatisticalDebugEvent(category, method, e, null);
	}

	public static void sendErrorStatisticalDebugEvent(String category, String method, Throwable e, String missingException) {
		sendStatisticalDebugEvent(category + "." + method + "() error", e.getMessage() + (missingException != null ? ", " + missingException : ""));
	}

	public static void setUserPropertyFlooredExponentially(String name, double value) {
		// Rounds down to a power of 2: 100 → 64, 1 → 1. Any value below 1, including 0 and
		// negatives, ends up as 0.
		int floor = getBase2ExponentialInt(value);
		setUserProperty(name, floor);
	}

	public static void setUserProperty(String name, Object value) {
		if (canNotTrack()) return;
		if (analytics != null) for (AAnalytics t : analytics) t.setUserProperty(name, String.valueOf(value));
	}


	static int getBase2ExponentialInt(double n) {
		return (int)getExponentialFloor(n, 2);
	}

	static double getExponentialFloor(double n, double base) {
		double power = Math.floor(getExponent(n, base));
		return Math.pow(base, power);
	}

	static double getExponent(double n, double base) {
		return Math.log(n) / Math.log(base);
	}


	//--- string battery
	public static String c(Object value, int length) {
	    // Throws if the text is shorter than length.
	    return value.toString().substring(0, length);
	}
	
	public static String capitalize(String s) {
		if ((s == null) || (s.length() == 0)) return "";
		// The whole string is lowercased first, so "NEXUS 6P" becomes "Nexus 6p", not "NEXUS 6P".
		s = s.toLowerCase().trim();
		if (s.length() == 0) return "";
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}

	public static String sp(String name) {
		// Example: "SAMSUNG_GALAXY" → "Samsung galaxy".
		return capitalize(name).replace("_", " ");
	}

	//Settings battery
	@Deprecated
	public static SharedPreferences getSettings(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}


	//---
	public static String YN(boolean b) {
		return (b ? "Y" : "N");
	}
	public static String yn(boolean b) {
		return (b ? "y" : "n");
	}

	
	//---
	public static String getLocalDate() {
	    Date date=GregorianCalendar.getInstance().getTime();
	    // Locale.ENGLISH keeps ASCII digits; the zero-padded field order makes these strings sort
	    // by time.
	    SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH);
	    return dateFormat.format(date);
	}

	public static String getDevice() {
		return getDevice(",");
	}
	public static String getDevice(String separator) {
		//get device
		String m = sp(Build.MODEL); //"Nexus 6P"
		String p = sp(Build.PRODUCT); //"angler"
		String device = sp(Build.DEVICE); //"angler"
		String mf = sp(Build.MANUFACTURER); //"Google"
		String brand = sp(Build.BRAND); //"Google"
		// Device is appended only if it is neither equal to nor a prefix of product; if it extends
		// product, only the extra part follows "~". Example: product "Foo", device "Foo2" →
		// "Foo/~2".
		String p2 = p + (!device.equals(p) && !p.startsWith(device) ? "/" + (device.startsWith(p) ? "~" + device.substring(p.length()) : device) : ""); //product, plus device if it differs
		// Example from the values above: "Nexus 6p,Angler,Google"; brand is omitted when it equals
		// the manufacturer.
		return m + (!p2.equals(m) ? separator + p2 : "") + separator + mf + (!brand.equals(mf) ? "/" + brand: "");
	}
	public static String getRegion() {
        Locale locale = Locale.getDefault();
        // No separator between the parts, e.g. "enUS"; empty country gives just "en".
        return locale.getLanguage() + locale.getCountry();
	}
	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getOs() {
		// e.g. "A33" for API level 33.
		return "A"+ Build.VERSION.SDK_INT;
	}

}
