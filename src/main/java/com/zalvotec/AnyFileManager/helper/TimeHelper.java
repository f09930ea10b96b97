package com.zalvotec.AnyFileManager.helper;

import java.util.Locale;

public class TimeHelper {
	/**
	 * A time in ms as "h:mm:ss" when showHours, otherwise as minutes and seconds with all the time
	 * counted in the minutes: "mm:ss", or "m:ss" when shortMinutes leaves the minutes unpadded.
	 */
	public static String getTime(int ms, boolean showHours, boolean shortMinutes) {
		int sec = ms / 1000;
		int minutes = showHours ? sec / 60 % 60 : sec / 60;
		String minSec = String.format(Locale.US, shortMinutes && !showHours ? "%d:%02d" : "%02d:%02d", minutes, sec % 60);
		return showHours ? (sec / 3600) + ":" + minSec : minSec;
	}
}
