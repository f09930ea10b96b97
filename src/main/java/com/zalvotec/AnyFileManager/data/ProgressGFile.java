/*
 * Holds the state of one running operation and turns its progress and total byte counts into a
 * status text with the remaining bytes, the speed and a time estimate. calcEstimatedTime samples
 * the clock and the progress on each call. The first call after creation or resetETA only stores a
 * sample and clears comment. Later calls derive speed from the difference to the previous sample.
 * The static helpers format a count of seconds as hours, minutes and seconds with coarse rounding.
 */
package com.zalvotec.AnyFileManager.data;

import android.content.Context;

import com.solvelin.appsupport.helper.IS;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.debug.D;

public class ProgressGFile extends GFile {
	public String comment = null;
	public long lastTimeMs = 0;
	long lastProgress = 0;

	public ProgressGFile() {
	}

	public ProgressGFile(String fullPath, ConnectionHolder connection) {
		super(fullPath, false, connection);
	}

	public void calcEstimatedTime(Context ct) {
		long ms = System.currentTimeMillis();
		if (lastTimeMs > 0) {
			// Bytes since the last sample divided by elapsed seconds; for example, 5,000,000 new
			// bytes over 2000 ms gives 2,500,000 bytes per second.
			long bytes_per_sec = (long) ((double) (progress - lastProgress) / ((ms - lastTimeMs) / 1000f));

			// calculate the estimated time by dividing the estimated remaining bytes by bytes_per_sec
			// assume no data inrush during estimation
			long estimated_remaining_sec = 0;
			// A zero or negative speed leaves the estimate at 0 seconds, which getEstimatedTime
			// formats as an empty string.
			if (bytes_per_sec > 0) {
				long estimated_remaining_bytes = total - progress;
				estimated_remaining_sec = estimated_remaining_bytes / bytes_per_sec;
			}

			comment = F.t(ct, R.string.t_X_remaining_of_Y, IS.fileSize(total - progress), IS.fileSize(total))
					+ "\n"
					+ (connHolder.isPaused() ? "paused" : IS.fileSize(bytes_per_sec) + "/s")
					+ "; " + getEstimatedTime(estimated_remaining_sec) + " left";
			D.w("comment=" + comment);

		} else comment = null;

		// The current sample becomes the baseline for the next call, so the speed reflects only
		// the latest interval.
		lastTimeMs = ms;
		lastProgress = progress;
	}

	@Override
	GFile createNewInstance() {
		return new ProgressGFile();
	}

	public void resetETA() {
		lastTimeMs = 0;
		lastProgress = 0;
		comment = null;
	}

	/*---------------------------- STATIC ---------------------------*/

	public static String getEstimatedTime(long estimatedSeconds) {
		// Example 95 s: sec 35 and min 1, so sec rounds to 40, giving "1 min and 40 sec". Example
		// 3725 s: 1 hour and 2 min, so min rounds to 0 and seconds are dropped, giving "1 hour".
		long estimated_remaining_sec = estimatedSeconds;

		long remaining_sec = estimated_remaining_sec % 60;
		long remaining_min = (estimated_remaining_sec / 60) % 60;
		long remaining_hours = estimated_remaining_sec / 3600;
		if (remaining_hours > 0) remaining_min = round(remaining_min, 10);
		if (remaining_min > 0) remaining_sec = round(remaining_sec, 10);
		// Seconds are rounded only when minutes are positive, so a value of 60 carries into
		// minutes; for example, 176 s becomes 2 min 56 s, then 2 min 60 s, then "3 min".
		if (remaining_hours == 0 && remaining_sec == 60) {
			remaining_min++;
			remaining_sec = 0;
		}
		// Minutes rounded up to 60 carry into hours; for example, 6960 s is 1 hour 56 min, which
		// rounds to 2 hours.
		if (remaining_min == 60) {
			remaining_hours++;
			remaining_min = 0;
		}

		String comment = "";
		if (remaining_hours > 0) {
			comment = getPlural(remaining_hours, "hour");
		}
		if (remaining_min > 0) {
			comment = concat(comment, " and ", remaining_min + " min");
		}
		if (remaining_hours == 0 && remaining_sec > 0) {
			comment = concat(comment, " and ", remaining_sec + " sec");
		}
		return comment;
	}

	/**
	 * Rounds num to the nearest multiple of "to". For example, 37 with to 10 gives 40.
	 */
	public static long round(long num, int to) {
		// Math.round rounds halves up, so 35 with to 10 gives 40.
		return Math.round((double) num / to) * to;
	}

	public static String concat(String left, String sep, String right) {
		// The separator is added only when both sides are non-empty, so leading empty parts leave
		// no dangling " and ".
		return left + (left.length() > 0 && right.length() > 0 ? sep : "") + right;
	}

	public static String getPlural(long num, String item) {
		return num + " " + item + (num != 1 ? "s" : "");
	}

}
