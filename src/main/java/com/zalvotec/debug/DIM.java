/*
 * Converts between pixels and dp or sp units using display metrics: density for dp and
 * scaledDensity for sp. Conversions to pixels round to the nearest int, and conversions from
 * pixels return unrounded floats.
 */
package com.zalvotec.debug;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class DIM {
	/**
	 * Rounds dp times density. For example, 16 dp at density 2.625 gives 42 px.
	 */
	public static int px(Context context, float dimension) {
		return Math.round(dimension * context.getResources().getDisplayMetrics().density);
	}
	
	public static int px(View view, float dimension) {
		return Math.round(dimension * view.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Treats the value as dp but reads the system-wide metrics, not those of an app context.
	 */
	public static int px(float dimension) {
		return px(dimension, TypedValue.COMPLEX_UNIT_DIP);
	}
	
	public static int px(float dimension, int unit) {
		return Math.round(TypedValue.applyDimension(unit, dimension, Resources.getSystem().getDisplayMetrics()));
	}
	
	
	public static int pxFromDp(View view, float dp) {
		return Math.round(dp * view.getResources().getDisplayMetrics().density);
	}
	public static int pxFromDp(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Returns scaledDensity, which includes the user's font scale, rather than plain density.
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().scaledDensity;
	}
	
	public static int pxFromSp(Context context, int sp) {
		return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
	}

	
	public static float dpFromPx(View view, int px) {
		return px / view.getResources().getDisplayMetrics().density;
	}
	
	public static float dpFromPx(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
	
	public static float spFromPx(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}
	
	public static float pxToSp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}
	
	@Deprecated
	public static float dpToSp(Context context, float dp) {
		// Converts through pixels. For example, 10 dp at density 2 and scaledDensity 2.4 gives 20
		// / 2.4 ≈ 8.33 sp.
		return dp * context.getResources().getDisplayMetrics().density / context.getResources().getDisplayMetrics().scaledDensity;
	}
}
