/*
 * A control that keeps a double value in sync between a SeekBar and an EditText with a unit label.
 * setMinValue, setMaxValue and setShowAsPercent take effect only if called before setData. setData
 * finds the inflated views, derives the decimal precision and progress range, and wires both
 * listeners. A move of the seek bar goes through onValueChanged(int) and a text edit through the
 * OnEditTextChangedListener; both end in onValueChanged(), which counts the change and calls
 * onChangedListener, so that listener must be set before the first change. ignoreChangeEvents is
 * raised around updates made in code, so a write from one widget into the other doesn't trigger a
 * second update.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.components.helper.EditTextParams.OnEditTextChangedListener;
import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

public class SeekEdit extends LinearLayout
{
	static final int percentProgressAccuracy = 4; // decimals used when showing as percent
	double currentValue, minValue, maxValue;
	/**
	 * valueChangedCount counts notifications since the last resetValueChangedCount, for
	 * isFirstChange.
	 */
	int decimalsCount, valueChangedCount, maxProgress;
	SeekBar sb;
	EditText et;
	TextView unit;
	public OnChangedListener onChangedListener;
	/**
	 * System.nanoTime of the last numpad opening; 0 until the first touch.
	 */
	long lastTimeShownNumpad = 0;
	boolean showAsPercent, ignoreChangeEvents = false, geometricSeekbar = false;
	Activity activity;

	public SeekEdit(Context context, boolean layoutHorizontal)
	{
		super(context);
		init(context, layoutHorizontal);
	}

	protected static CharSequence getTextValue(double value, int decimalsCount, boolean showAsPercent)
	{
		// Percent values are truncated, not rounded: 0.256 gives (int)25.6 = "25".
		return String.valueOf(showAsPercent ? (int)(value * 100d) : MH.toString(value));
	}

	protected void init(Context context, boolean layoutHorizontal)
	{
		// An Activity is required for keyboard handling and the numpad popup; any other context
		// throws an Error.
		if(context instanceof Activity)
			activity = (Activity)context;
		else
			throw new Error("Context must be an activity: context=" + context);
		addView(LayoutInflater.from(context).inflate(layoutHorizontal ? R.layout.seek_edit_big : R.layout.seek_edit, null));
	}

	public double getValue()
	{
		return currentValue;
	}

	public void setValue(double value, boolean showInEditField)
	{
		// Before setData has run, sb is null and the call does nothing, not even storing the
		// value.
		if(sb != null)
		{
			currentValue = value;
			// changing progress triggers valueChanges, so we should ignore any even at this moment
			ignoreChangeEvents = true;
			sb.setProgress(getProgressFromValue(value));
			if(showInEditField)
				et.setText(getTextValue(value, decimalsCount, showAsPercent));
			// Cleared only after both writes, because setText calls the text watcher at once and
			// would otherwise re-parse the value.
			ignoreChangeEvents = false;
		}
	}

	public void setData(String text, int iconId, final double defaultValue,
	                    int inputType, String unit,
	                    final boolean useNumpadPopup, final boolean hideKeyboard)
	{
		sb = (SeekBar)findViewById(R.id.menu_action_seek);
		et = (EditText)findViewById(R.id.menu_action_edit);
		this.unit = (TextView)findViewById(R.id.menu_action_unit);
		if(inputType == 0)
			inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL + InputType.TYPE_NUMBER_FLAG_SIGNED;
		et.setInputType(inputType);

		((TextView)findViewById(R.id.menu_action_text)).setText(text);
		((ImageView)findViewById(R.id.icon)).setImageResource(iconId);
		// In percent mode the range is always 1 (0 to 100 %), whatever min and max are set.
		double range = (showAsPercent ? 1 : maxValue - minValue);
		decimalsCount = showAsPercent ? percentProgressAccuracy : MH.getDecimalsCount(range);
		// In percent mode: 4 decimals gives maxProgress = 1 * 10^4 = 10000, so each step is
		// 0.0001, which is 0.01 %.
		maxProgress = (int)(range * (int)Math.pow(10, decimalsCount));
		sb.setMax(maxProgress);
		// The default is rounded to the same precision as the seek bar steps, so progress and text
		// agree.
		currentValue = MH.round(defaultValue, decimalsCount);
		sb.setProgress(getProgressFromValue(currentValue));
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		this.unit.setText(unit != null ? unit : (showAsPercent ? "%" : "p"));

		sb.setOnSeekBarChangeListener(new OnProgressChangedListener()
		{
			@Override
			public void onChanged(int progress)
			{
				if(!ignoreChangeEvents)
					onValueChanged(progress);
			}
		});
		prepareEditText(activity, et, useNumpadPopup, hideKeyboard, new OnEditTextChangedListener()
		{
			@Override
			public void onTextChanged(boolean doubleClicked)
			{
				if(!ignoreChangeEvents)
				{
					try
					{
						// In percent mode the typed number is divided by 100: typing 25 stores
						// 0.25.
						currentValue = showAsPercent ? MH.round(AH.parseEditFloat(et) / 100d, decimalsCount) :
								MH.round(AH.parseEditFloat(et), decimalsCount);
					}
					catch(Throwable ex)
					{
						if(useNumpadPopup)
							AH.showMessage(et, "Value must be between " + getTextValue(minValue, decimalsCount, showAsPercent) + " and " + getTextValue(maxValue, decimalsCount, showAsPercent));
						// reset old value if can't parse
						currentValue = defaultValue;
					}
					// The field is rewritten only when doubleClicked is true (focus loss in numpad
					// mode), so typing with the keyboard isn't overwritten while the user types.
					setValue(currentValue, doubleClicked);
					onValueChanged();
				}
			}
		});
	}

	public void onValueChanged()
	{
		++valueChangedCount;
		onChangedListener.onChanged(currentValue);
	}

	public void prepareEditText(final Context context, final EditText et,
	                            final boolean useNumpadPopup, final boolean hideKeyboard,
	                            final OnEditTextChangedListener onEditTextChangedListener)
	{

		if(useNumpadPopup)
		{
			// In numpad mode the soft keyboard is hidden, and every touch is consumed below so the
			// numpad is the only input.
			KB.hideKeyboard(context, et);

			final EditTextParams etp = new EditTextParams(et, onEditTextChangedListener);
			et.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// don't reopen the numpad if it was shown less than a second ago
					if(System.nanoTime() - lastTimeShownNumpad > 1000000000f)
					{
						EditText et = (EditText)v;
						lastTimeShownNumpad = System.nanoTime();
						if(hideKeyboard)
							// show only the numpad, not the keyboard
							AH.requestFocusWithoutKeyboard(context, et);
						else
							et.requestFocus();
						et.selectAll();
						new NumpadPopupWindow(context,
								null, R.attr.listPopupWindowStyle, false).show(etp);
					}
					return true;
				}
			});
			et.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					EditText et = (EditText)v;
					// check if edit field is still focused
					if(v.isFocused())
					{
						et.selectAll();
						if(hideKeyboard)
							// show only the numpad, not the keyboard
							KB.hideKeyboard(context, v);
					}
					else
					{
						// Losing focus commits the value with doubleClicked true, so the field is
						// reformatted from the parsed value.
						onEditTextChangedListener.onTextChanged(true);
					}
				}
			});
		}
		else
		{
			et.setSelectAllOnFocus(true);
			et.addTextChangedListener(new TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// just to notify field changes
					onEditTextChangedListener.onTextChanged(false);
				}

				public void afterTextChanged(Editable s)
				{
				}
			});
		}
	}

	/**
	 * Converts the progress to a value, rewrites the text with change events suppressed, then
	 * notifies the listener.
	 */
	public void onValueChanged(int progress)
	{
		currentValue = getValueFromProgress(progress);
		ignoreChangeEvents = true;
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		ignoreChangeEvents = false;
		onValueChanged();
	}

	public void setOnChangedListener(OnChangedListener onChangedListener)
	{
		this.onChangedListener = onChangedListener;
	}

	public void setShowAsPercent(boolean showAsPercent)
	{
		this.showAsPercent = showAsPercent;
	}

	public double getMinValue()
	{
		return minValue;
	}

	public void setMinValue(double minValue)
	{
		this.minValue = minValue;
	}

	public double getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(double maxValue)
	{
		this.maxValue = maxValue;
	}

	public void setGeometricSeekbar(boolean geometricSeekbar)
	{
		this.geometricSeekbar = geometricSeekbar;
		// Needs setData to have run first, since sb is null until then.
		sb.setProgress(getProgressFromValue(currentValue));
	}

	private double getValueFromProgress(int progress)
	{
		// p runs from 0 to 1 across the seek bar.
		double p = (double)progress / maxProgress;
		if(geometricSeekbar)
			return MH.round(geometricMix(minValue, maxValue, p), decimalsCount);
		else
			return MH.round(MH.getPercentValue(p, minValue, maxValue), decimalsCount);
	}

	private int getProgressFromValue(double value)
	{
		double p;
		if(geometricSeekbar)
		{
			if(minValue <= 0 || maxValue <= 0)
				D.e("Invalid geometric range: " + minValue + " - " + maxValue);
			p = geometricUnmix(minValue, maxValue, value);
		}
		else
			p = MH.getValuePercent(value, minValue, maxValue);
		// Geometric: value 10 in 1..100 gives p 0.5, and with maxProgress 10000 the progress is
		// 5000.
		return (int)Math.round(p * maxProgress);
	}

	private double geometricMix(double min, double max, double mix)
	{
		double logMin = Math.log(min);
		// Interpolates linearly between the logarithms of min and max; Math.pow(Math.E, x) is e^x.
		double y = Math.pow(Math.E, logMin + mix * (Math.log(max) - logMin));
		return y;
	}

	private double geometricUnmix(double min, double max, double y)
	{
		double logMin = Math.log(min);
		// Inverse of geometricMix: y = min gives 0 and y = max gives 1.
		double mix = (Math.log(y) - logMin) / (Math.log(max) - logMin);
		return mix;
	}

	public interface OnChangedListener
	{
		public void onChanged(double currentValue);
	}

	public boolean isFirstChange()
	{
		// True only when exactly one change has been notified since the last reset.
		return valueChangedCount == 1;
	}

	public void resetValueChangedCount()
	{
		valueChangedCount = 0;
	}
}
