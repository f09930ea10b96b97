/*
 * Numeric keypad in a focusable popup placed over a target EditText, optionally with hex keys A–F.
 * init inflates one of two layouts and wires each key to edit curET directly. Digit, dot and minus
 * keys append text, delete removes the last character, clear empties the field, and OK dismisses
 * the popup and notifies the target's onEditTextChangedListener. setTarget must run before any key
 * is pressed, because the handlers read curET and close reads etp. show calls setTarget, then
 * positions the popup with one of two methods depending on the API level.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class NumpadPopupWindow extends PopupWindow
{
	/**
	 * Shared state: etp and curET are set together by setTarget and stay null until its first call
	 * with a non-null target.
	 */
	Context context;
	LinearLayout layout;
	EditTextParams etp=null;
	EditText curET=null;
	/**
	 * Fixed at construction. It selects the hex layout, wires keys A–F, and leaves the clear key
	 * unwired.
	 */
	boolean hexKeys;

	public NumpadPopupWindow(Context c, AttributeSet set, int defStyleAttr, boolean hexKeys)
	{
		super(c, set, defStyleAttr);

		this.hexKeys=hexKeys;
		D.wc("hexKeys="+hexKeys);

		init(c);
	}

	void init(Context c)
	{
		D.w("");
		context=c;
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		setFocusable(true);

		// The chosen layout must contain num_0..num_9, num_ok, num_del, num_dot and num_minus. The
		// hex layout must also contain num_A..num_F, and the other layout num_clear.
		layout=(LinearLayout) LayoutInflater.from(c).inflate(hexKeys ? R.layout.dialog_numpad_hex : R.layout.dialog_numpad, null);
		prepareNumButton((Button) layout.findViewById(R.id.num_0));
		prepareNumButton((Button) layout.findViewById(R.id.num_1));
		prepareNumButton((Button) layout.findViewById(R.id.num_2));
		prepareNumButton((Button) layout.findViewById(R.id.num_3));
		prepareNumButton((Button) layout.findViewById(R.id.num_4));
		prepareNumButton((Button) layout.findViewById(R.id.num_5));
		prepareNumButton((Button) layout.findViewById(R.id.num_6));
		prepareNumButton((Button) layout.findViewById(R.id.num_7));
		prepareNumButton((Button) layout.findViewById(R.id.num_8));
		prepareNumButton((Button) layout.findViewById(R.id.num_9));

		if(hexKeys)
		{
			prepareNumButton((Button) layout.findViewById(R.id.num_A));
			prepareNumButton((Button) layout.findViewById(R.id.num_B));
			prepareNumButton((Button) layout.findViewById(R.id.num_C));
			prepareNumButton((Button) layout.findViewById(R.id.num_D));
			prepareNumButton((Button) layout.findViewById(R.id.num_E));
			prepareNumButton((Button) layout.findViewById(R.id.num_F));
		}

		layout.findViewById(R.id.num_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});

		if(hexKeys==false)
			layout.findViewById(R.id.num_clear).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					curET.setText("");
				}
			});
		layout.findViewById(R.id.num_del).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();

				// Removes the last character, so "12.5" becomes "12.", then moves the caret to the
				// end; empty text is left alone. num_delSelected runs first, so with a selection
				// the field is cleared and nothing more is removed.
				Editable v_text=curET.getText();
				if(v_text.length() > 0)
				{
					CharSequence final_text=v_text.subSequence(0, v_text.length() - 1);
					curET.setText(final_text);
					curET.setSelection(curET.getText().length());
				}
			}
		});
		layout.findViewById(R.id.num_dot).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				curET.append(".");
			}
		});
		layout.findViewById(R.id.num_minus).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				curET.append("-");
			}
		});

		D.w("v="+layout);
		setContentView(layout);
	}

	/**
	 * Dismisses the popup first, then calls onTextChanged(true) on the target's listener.
	 */
	private void close()
	{
		D.i("");
		dismiss();
		etp.onEditTextChangedListener.onTextChanged(true);
	}

	void prepareNumButton(Button button)
	{
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				num_delSelected();
				// Appends the button's own label, so the layout's key texts decide what is typed.
				// The caret is then moved to the end.
				curET.append(((Button) v).getText());
				curET.setSelection(curET.getText().length());
			}
		});
	}

	/**
	 * When a range is selected (end greater than start), the whole field is cleared, not just the
	 * selection, so the next key replaces all the text. A plain caret leaves the text unchanged.
	 */
	void num_delSelected()
	{
		if(curET.getSelectionEnd() > curET.getSelectionStart())
			curET.setText("");
	}

	public void setTarget(EditTextParams target_etp)
	{
		// A null target is ignored and the previous target is kept.
		if(target_etp == null)
			return;

		boolean isNumber, isSigned, isDecimal;

		etp=target_etp;
		curET=target_etp.et;
		// The class bits and number flags of the target's input type decide which keys are
		// enabled.
		isNumber=(curET.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
		isSigned=(curET.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
		isDecimal=(curET.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
		// Minus is enabled for any non-number field and for signed number fields.
		layout.findViewById(R.id.num_minus).setEnabled(!isNumber || isSigned);
		// Dot is disabled only for number fields without the decimal flag. For example,
		// TYPE_CLASS_NUMBER alone disables it, while adding TYPE_NUMBER_FLAG_DECIMAL enables it.
		layout.findViewById(R.id.num_dot).setEnabled(isNumber && !isDecimal ? false : true);
	}

	public void show(EditTextParams p_etp)
	{
		// A null argument shows nothing. setTarget below always sets curET from p_etp.et, so the
		// Error fires exactly when that EditText is null.
		if(p_etp == null)
			return;

		setTarget(p_etp);

		if(curET == null)
			throw new Error("invalid curET=" + curET);

		View thisView=p_etp.et;

		// From Android O the popup is anchored to the field with showAsDropDown and shifted up by
		// the field height plus a fixed dp amount. Older versions compute an absolute screen
		// position instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			D.w("#showAsDropDown");
			showAsDropDown(thisView, 0, -(thisView.getHeight()+DIM.pxFromDp(context, 240)));
		}
		else
		{
			D.w("#showAtLocation");
			int[] location=new int[2];

			curET.getLocationOnScreen(location);
			// x is the field's right edge minus a fixed dp width, so the popup ends at the field's
			// right side. y is the field's top moved up by a fixed dp amount, and by a further
			// amount in hex mode.
			int tempX=location[0] + thisView.getWidth() - DIM.pxFromDp(context, 224);
			int tempY=location[1] - DIM.pxFromDp(context, 230);/* calculated from the top*/
			if(hexKeys)
				tempY=tempY-DIM.pxFromDp(context, 112);
			// The context must be an Activity, since its decor view is the parent for
			// showAtLocation.
			showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, tempX, tempY);
		}
	}
}
