/*
 * Shows a yes/no dialog with an optional checkbox below the message and reports the outcome once,
 * through a two-argument callback: whether the user confirmed, and whether the box was ticked. It
 * uses the builder's standard button listeners, so either button closes the dialog.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.runnables.Runnable2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

public class DialogConfirmWithCheckbox
{

	public static void show(Context context, CharSequence title, CharSequence message, CharSequence checkBoxLabel, CharSequence yes, CharSequence no, final Runnable2<Boolean, Boolean> onConfirmListener)
	{
		MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		final CheckBox checkBox;
		// With a null label no checkbox view is added and checkBox stays null, which each callback
		// reads as unchecked.
		if(checkBoxLabel != null)
		{
			LinearLayout linearLayout=new LinearLayout(context);
			int padding=DIM.px(10);
			linearLayout.setPadding(padding, padding, padding, padding);

			checkBox=new CheckBox(context);
			checkBox.setText(checkBoxLabel);

			linearLayout.addView(checkBox);

			builder.setView(linearLayout);
		}
		else
			checkBox=null;

		builder
				.setPositiveButton(yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onConfirmListener.run(true, checkBox != null && checkBox.isChecked());
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Negative and cancel both report false for confirmation but still pass
						// the checkbox state, so the caller gets the box value even when the user
						// declines.
						onConfirmListener.run(false, checkBox != null ? checkBox.isChecked() : false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						onConfirmListener.run(false, checkBox != null && checkBox.isChecked());
					}
				});

		AlertDialog dialog=builder.create();
		dialog.show();
	}
}
