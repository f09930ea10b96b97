/*
 * Hides or shows the soft keyboard through the InputMethodManager service. Hiding uses a view's
 * window token. Showing focuses the view first, then falls back to a toggle when the show request
 * is refused.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KB {
	
	public static void hideKeyboard(Activity activity) {
		// The decor view's root supplies the window token of the whole activity window.
		hideKeyboard(activity, activity.getWindow().getDecorView().getRootView());
	}
	
	public static void hideKeyboard(View view) {
		hideKeyboard(view.getContext(), view);
	}
	
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when the service or the view is null.
		if(imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	
	
	
	public static void showKeyboardIfNotShown(View view) {
		showKeyboardIfNotShown(view.getContext(), view);
	}
	
	public static void showKeyboardIfNotShown(Context context, View view){
		// Focuses the view first so the input method has a target to show for.
		view.requestFocusFromTouch();
		
		// показать Input Method так, чтобы по системным правилам верно
		// попытаться переключить состояние
		boolean shown = showKeyboard(context, view);
		D.w("shown="+shown);
		if(!shown)
			// смена состояния без учёта правил, чтобы лучше быть уверенным
			toggleKeyboard(context);
	}
	
	
	@Deprecated
	public static boolean showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}
	
	public static void toggleKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null) {
			// Flips the current keyboard state rather than forcing it on.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}
}
