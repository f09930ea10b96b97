/*
 * Builds a single-field input dialog from the dialog_input layout. Every convenience overload
 * funnels into the full eleven-argument show. The full form sets the EditText's initial text, hint
 * and input type, and optionally adds message text above and below the field. After showing, it
 * replaces the OK button's listener so the dialog closes only when onConfirm returns true. Both
 * the cancel button and a cancel (back press or outside tap) call the optional onCancelListener.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.MH;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

public class DialogPrompt
{
	public interface OnConfirmListener
	{
		/**
		 * Receives the field's text with surrounding whitespace trimmed. Return true to accept and
		 * close; return false to keep the dialog open so the user can correct the value.
		 */
		public boolean onConfirm(String value);
	}

	@Deprecated
	public static void show(Context context, String title, String ini_value, boolean isNumberOnly, OnConfirmListener onConfirmListener)
	{
		// isNumberOnly=false passes inputType 0, which the full show skips, so the layout's own
		// input type stays in effect.
		show(context, title, ini_value, isNumberOnly ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : 0, onConfirmListener);
	}
	public static void showNumber(Context context, String title, String ini_value, OnConfirmListener onConfirmListener)
	{
		// A signed decimal number field, which accepts values such as -3.5.
		show(context, title, ini_value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, onConfirmListener);
	}
	public static void showCapitalised(Context context, String title, String ini_value, OnConfirmListener onConfirmListener)
	{
		// Passes the cap-sentences flag alone, without a class bit, so setInputType receives
		// exactly that value.
		show(context, title, ini_value, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, onConfirmListener);
	}

	public static void show(Context context, String title, String ini_value, int inputType, OnConfirmListener onConfirmListener)
	{
		// Defaults: no hint, no top or bottom message, OK/Cancel labels from resources, and no
		// cancel callback.
		show(context, title, null, ini_value, inputType, null, null, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), onConfirmListener, null);
	}
	public static void show(Context context, String title, String hint, String ini_value, int inputType, OnConfirmListener onConfirmListener)
	{
		show(context, title, hint, ini_value, inputType, null, null, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), onConfirmListener, null);
	}

	public static void show(Context context, String title, String hint, String ini_value, int inputType, String topMsg, String bottomMsg, String okBtnLabel, String cancelBtnLabel, OnConfirmListener onConfirmListener, final Runnable onCancelListener)
	{
		// Fails at once, because the OK handler calls onConfirmListener unconditionally on every
		// click.
		if(onConfirmListener == null)
			throw new Error("onConfirmListener=" + onConfirmListener);

		MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(context);

		LayoutInflater inflater=LayoutInflater.from(context);
		LinearLayout dialogLayout=(LinearLayout) inflater.inflate(R.layout.dialog_input, null);
		final EditText value_editText=dialogLayout.findViewById(R.id.input_value);

		builder.setTitle(title);
		if(ini_value != null)
			value_editText.setText(ini_value);
		if(hint != null)
			value_editText.setHint(hint);
		// Only positive input types are applied. With 0 the inflated layout's input type is kept.
		if(inputType > 0)
		{
			value_editText.setInputType(inputType);
			// a multi-line input type needs single line turned off explicitly
			if(MH.containsBit(inputType, InputType.TYPE_TEXT_FLAG_MULTI_LINE))
				value_editText.setSingleLine(false);    // not singleLine
		}

		// prepare padding
		int padding_horizontal=DIM.px(8);
		int padding_vertical=DIM.px(4);

		if(topMsg != null)
		{
			TextView topMsg_TV=new TextView(context);
			topMsg_TV.setText(topMsg);
			topMsg_TV.setPadding(padding_horizontal, padding_vertical, padding_horizontal, padding_vertical);
			// Index 0 puts the top message above the input field. The bottom message below is
			// appended after the field.
			dialogLayout.addView(topMsg_TV, 0);
		}
		if(bottomMsg != null)
		{
			TextView bottomMsg_TV=new TextView(context);
			bottomMsg_TV.setText(bottomMsg);
			bottomMsg_TV.setPadding(padding_horizontal, padding_vertical, padding_horizontal, padding_vertical);
			dialogLayout.addView(bottomMsg_TV);
		}

		builder.setView(dialogLayout);

		// No listener here; the real OK handler is installed after show().
		builder.setPositiveButton(okBtnLabel, null);
		builder.setNegativeButton(cancelBtnLabel,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The cancel button and a cancel both end in onCancelListener, so the
						// caller sees one callback for either.
						if(onCancelListener != null)
							onCancelListener.run();
					}

				});
		if(onCancelListener != null)
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(onCancelListener != null)
						onCancelListener.run();
				}
			});

		AlertDialog dlg=builder.create();
		dlg.show();
		// getButton needs the dialog to be shown first. Replacing the button's own listener
		// removes the default dismiss-on-click.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// close the dialog only if onConfirmListener accepts the value
				boolean accepted=onConfirmListener.onConfirm(value_editText.getText().toString().trim());
				if(accepted)
					dlg.dismiss();
			}
		});
	}
}
