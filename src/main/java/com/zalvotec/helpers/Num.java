package com.zalvotec.helpers;

public class Num {
	/** The value rounded half up to the given count of decimal digits. */
	public static float round(float value, int digits) {
		float scale = (float) Math.pow(10, digits);
		return Math.round((double) value * scale) / scale;
	}
}
