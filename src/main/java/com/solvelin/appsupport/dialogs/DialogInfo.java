/*
 * Shows a Material alert dialog with a title, a message and one button; the shorter overloads pass
 * no listener and the app's "Ok" text down to the full method, which builds and shows the dialog.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows a message with a single button that closes it.
 */
public class DialogInfo {

	public static void show(BaseActivity activity, String title, String message) {
		show(activity, title, message, (CompletionListener) null);
	}

	public static void show(BaseActivity activity, String title, String message, CompletionListener onClosedListener) {
		show(activity, title, message, activity.getString(R.string.t_Ok), onClosedListener);
	}

	/**
	 * onClosedListener, if given, gets onComplete(true) once the dialog is closed by its button or
	 * cancelled.
	 */
	public static void show(BaseActivity activity, String title, String message, String buttonText, final CompletionListener onClosedListener) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null click listener is enough, because the dialog dismisses itself after a button
		// click, and that dismissal reaches the listener below.
		builder.setPositiveButton(buttonText, null);
		if (onClosedListener != null)
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onClosedListener.onComplete(true);
				}
			});
		// This returns at once, so code meant to run after the user closes the dialog belongs in
		// onClosedListener.
		builder.show();
	}
}
