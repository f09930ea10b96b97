/*
 * Shows a two-button confirmation dialog and reports the answer through LIS.OnFinishedListener:
 * true for the positive button, false for the negative button or a cancel. The shorter overloads
 * fill in button labels from resources and end in the seven-argument show. The Runnable variants
 * run their Runnable only on true.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.LIS;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Show a confirmation dialog
 */
public class DialogConfirm {

	public static void showYesNo(Context context, CharSequence title, CharSequence message, final Runnable onOkListener) {
		show(context, title, message, onOkListener);
	}

	/** Show dialog */
	@Deprecated
	public static void show(Context context, CharSequence title, CharSequence message, final Runnable onOkListener) {

		// Uses Yes/No labels; nothing runs on No or on cancel.
		show(context, title, message,context.getResources().getString(R.string.t_Yes),context.getResources().getString(R.string.t_No), new LIS.OnFinishedListener(){

			@Override
			public void onFinished(boolean result) {

				if(result) onOkListener.run();
			}
		});
	}


	public static void showOkCancel(Context context, CharSequence title, CharSequence message, final Runnable onOkListener) {

		show(context, title, message, context.getResources().getString(R.string.t_Ok), context.getResources().getString(R.string.t_Cancel),
				new LIS.OnFinishedListener() {
					@Override
					public void onFinished(boolean okPressed) {
						if(okPressed)
							onOkListener.run();
					}
				});
	}


	public static void showActionAndCancel(Context context, CharSequence title, CharSequence message, final Runnable onOkListener) {

		// The arguments shift here: the dialog has no title, the title argument is shown as the
		// message, and the message argument becomes the positive button's label next to Cancel.
		show(context, null, title, message, context.getResources().getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean okPressed) {
				if(okPressed)
					onOkListener.run();
			}
		});
	}


	public static void show(Context context, CharSequence title, CharSequence message, LIS.OnFinishedListener onConfirmListener) {

		show(context, title, message,context.getResources().getString(R.string.t_Yes),context.getResources().getString(R.string.t_No), onConfirmListener);
	}



	public static void show(Context context, CharSequence title, CharSequence message, CharSequence approveButtonText, CharSequence negativeButtonText, LIS.OnFinishedListener onConfirmListener) {

		show(context, title, message, approveButtonText, negativeButtonText, false, onConfirmListener);
	}

	public static void show(Context context, CharSequence title, CharSequence message, CharSequence approveButtonText, CharSequence negativeButtonText, boolean taskScreen, final LIS.OnFinishedListener onConfirmListener) {

		// A null context is rejected with an Error here rather than failing later inside the
		// builder.
		if(context == null)
			throw new Error("Invalid context="+context);

		// A finishing activity gets no dialog, and the listener is never called.
		if(context instanceof Activity && ((Activity)context).isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
		if(title != null)
			builder.setTitle(title);
		if(message != null)
			builder.setMessage(message);
		// With taskScreen true, back and outside touches cannot cancel the dialog, so only a
		// button ends it.
		if(taskScreen)
			builder.setCancelable(false);
		
		builder.setPositiveButton(approveButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				onConfirmListener.onFinished(true);
			}
		});
		builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onConfirmListener.onFinished(false);
			}
		});
		
		// A cancel, such as back or an outside touch when allowed, is reported the same way as the
		// negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onConfirmListener.onFinished(false);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
