/*
 * Abstract MaterialAlertDialogBuilder for confirmation dialogs with two or three buttons, where
 * every button click and a cancel are routed to the single callback onButtonClick. Callers set
 * labels with buttons(...) and then call show(). show() fills in default Yes/No labels, builds and
 * shows the dialog, and only then attaches the click listeners. That order lets a subclass keep
 * the dialog open by returning true.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;

public abstract class DialogConfirmBuilder extends MaterialAlertDialogBuilder
{
	/**
	 * Labels stored by buttons(...). In show(), a null positive or negative label falls back to a
	 * resource string, and a null neutral label means no neutral button is added.
	 */
	protected CharSequence negativeText;
	protected CharSequence neutralText;
	protected CharSequence positiveText;

	public DialogConfirmBuilder(Context context, CharSequence title, CharSequence message)
	{
		super(context);

		setTitle(title);
		setMessage(message);
	}

	public DialogConfirmBuilder(Context context, CharSequence title, View view)
	{
		super(context);

		setTitle(title);
		setView(view);
	}

	/**
	 * The two-button form leaves neutralText as it was, which is null unless the three-argument
	 * form was called earlier. It returns this for chaining.
	 */
	public DialogConfirmBuilder buttons(CharSequence negativeText, CharSequence positiveText)
	{
		this.negativeText = negativeText;
		this.positiveText = positiveText;
		return this;
	}
	public DialogConfirmBuilder buttons(CharSequence negativeText, CharSequence neutralText, CharSequence positiveText)
	{
		this.negativeText = negativeText;
		this.neutralText = neutralText;
		this.positiveText = positiveText;
		return this;
	}

	/**
	 * Receives the clicked button's label text, or null on cancel. After a click, true keeps the
	 * dialog open and false dismisses it. The return value is ignored on cancel.
	 */
	public abstract boolean onButtonClick(CharSequence button);

	@Override
	public AlertDialog show()
	{
		// Listeners are null here. After show(), _setButtonEvent replaces each Button's own click
		// listener, which also replaces the default dismiss-on-click.
		setPositiveButton(positiveText != null ? positiveText : getString(R.string.t_Yes, "Yes"), null);
		if (neutralText != null)
			setNeutralButton(neutralText, null);
		setNegativeButton(negativeText != null ? negativeText : getString(R.string.t_No, "No"), null);

		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface di)
			{
				onButtonClick(null);
			}
		});

		// button listeners are set after show() so a click can keep the dialog open
		AlertDialog dialog = create();
		dialog.show();

		// getButton returns the button views only once the dialog has been shown, so this must
		// follow dialog.show(). The neutral button is only wired when it was added.
		_setButtonEvent(dialog, DialogInterface.BUTTON_NEGATIVE);
		if (neutralText != null)
			_setButtonEvent(dialog, DialogInterface.BUTTON_NEUTRAL);
		_setButtonEvent(dialog, DialogInterface.BUTTON_POSITIVE);

		return dialog;
	}

	/**
	 * Returns the resource string, or the literal fallback if the lookup throws NoSuchMethodError,
	 * after passing the error to A.sendNonFatalException. Any other exception propagates.
	 */
	protected String getString(int id, String fallback)
	{
		try
		{
			return getContext().getResources().getString(id);
		} catch(NoSuchMethodError e)
		{
			A.sendNonFatalException(e);
			return fallback;
		}
	}

	protected void _setButtonEvent(final AlertDialog dlg, int button)
	{
		dlg.getButton(button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button is identified only by its label text, so two buttons with equal
				// labels cannot be told apart in onButtonClick.
				boolean returnValue = onButtonClick(((Button) v).getText());
				if (returnValue)
					return;

				dlg.dismiss();
			}

		});
	}
}
