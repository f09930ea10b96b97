/*
 * Confirmation dialog that exits the app through the host activity when the user answers Yes.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.AnyFileManager.R;

public class DialogExitFragment extends DialogAbstractFragment {
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses beActivity, which is null unless the fragment is hosted by an AnyActivity.
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(beActivity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.t_dialog_exit_app_title);
		builder.setMessage(R.string.t_dialog_exit_app_message);
		builder.setPositiveButton(R.string.t_Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				beActivity.exit();
			}
		});
		builder.setNegativeButton(R.string.t_No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling only dismisses this dialog; the app keeps running.
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
