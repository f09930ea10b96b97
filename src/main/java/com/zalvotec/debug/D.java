package com.zalvotec.debug;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.solvelin.appsupport.helper.AH;

import java.security.MessageDigest;

/**
 * Debug logger: each line goes to android.util.Log, tagged with the calling class and prefixed with the calling method.
 */
public class D {
	public static final String TAG = "D";

	public static boolean DEBUG = false;
	/** A build for developers: analytics stay off on it. */
	public static boolean isDebugBuild = false;
	/** One of the developers' test devices: analytics stay off on it. */
	public static boolean isDebugDevice = false;

	public static void w() { log(Log.WARN, ""); }
	public static void w(String msg) { log(Log.WARN, msg); }
	public static void i() { log(Log.INFO, ""); }
	public static void i(String msg) { log(Log.INFO, msg); }
	public static void e(String msg) { log(Log.ERROR, msg); }
	public static void e(Throwable e) { log(Log.ERROR, getExceptionInfo(e)); }
	public static void d(String msg) { log(Log.DEBUG, msg); }
	public static void v(String msg) { log(Log.VERBOSE, msg); }
	public static void wtf(String msg) { log(Log.ASSERT, msg); }

	/** A warning with the caller of the calling method. */
	public static void wc(String msg) {
		StackTraceElement caller = caller(1);
		log(Log.WARN, msg + (caller == null ? "" : " [from " + frame(caller) + "]"));
	}

	/** A line of the numbered debug channel. */
	public static void c(int channel, String msg) {
		log(Log.DEBUG, "#" + channel + " " + msg);
	}

	public static void printCallers() {
		printCallers(10);
	}

	/** Logs the given count of the calling method's callers. */
	public static void printCallers(int count) {
		StringBuilder sb = new StringBuilder("callers:");
		for (int i = 1; i <= count; i++) {
			StackTraceElement caller = caller(i);
			if (caller == null)
				break;
			sb.append(" < ").append(frame(caller));
		}
		log(Log.DEBUG, sb.toString());
	}

	/** Logs the first callers outside the calling class, count more after the first. */
	public static void printOutsideCallers(int count) {
		StackTraceElement self = caller(0);
		StackTraceElement[] trace = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder("outside callers:");
		int shown = 0;
		for (StackTraceElement element : trace) {
			if (element.getClassName().equals(D.class.getName()) || self == null || element.getClassName().equals(self.getClassName()))
				continue;
			sb.append(" < ").append(frame(element));
			if (shown++ >= count)
				break;
		}
		log(Log.DEBUG, sb.toString());
	}

	public static String getTrace(StackTraceElement[] trace) {
		return getTrace(trace, 0, null);
	}

	/**
	 * The frames from start on, only those of classes under packagePrefix (all with a null prefix);
	 * with none of them, the first frame.
	 */
	public static String getTrace(StackTraceElement[] trace, int start, String packagePrefix) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < trace.length; i++) {
			if (packagePrefix != null && !trace[i].getClassName().startsWith(packagePrefix))
				continue;
			if (sb.length() > 0)
				sb.append(" < ");
			sb.append(frame(trace[i]));
		}
		if (sb.length() == 0 && start < trace.length)
			sb.append(frame(trace[start]));
		return sb.toString();
	}

	public static String getExceptionInfo(Throwable e) {
		return getExceptionInfo(e, null);
	}

	public static String getExceptionInfo(Throwable e, String msg) {
		if (e == null)
			return "null" + (msg == null ? "" : " | " + msg);
		return e.getClass().getName() + (e.getMessage() == null ? "" : " \"" + e.getMessage() + "\"")
				+ " at " + getTrace(e.getStackTrace())
				+ (msg == null ? "" : " | " + msg);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The upper-case MD5 hex of the Android id, as ad services name a test device. */
	public static String getMd5AndroidId(Context context) {
		String id = getAndroidId(context);
		if (id == null)
			return null;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8")))
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String _getDeviceName() {
		return AH.getDeviceName();
	}

	public static String getStandardInfo() {
		return " [device=" + _getDeviceName() + ", v=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
				+ ", t=" + Thread.currentThread().getId() + "]";
	}

	public static boolean isGoogleEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
	}

	private static void log(int priority, String msg) {
		StackTraceElement caller = caller(0);
		String tag = caller == null ? TAG : caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
		Log.println(priority, tag, (caller == null ? "" : caller.getMethodName() + "(): ") + msg);
	}

	/** The frame of the method that called into D (depth 0), or of its callers (depth 1, 2...). */
	private static StackTraceElement caller(int depth) {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		int i = 0;
		while (i < trace.length && trace[i].getClassName().equals(D.class.getName()))
			i++;
		return i + depth < trace.length ? trace[i + depth] : null;
	}

	private static String frame(StackTraceElement element) {
		String cls = element.getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + element.getMethodName() + "():" + element.getLineNumber();
	}
}
