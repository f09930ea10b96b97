package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import com.solvelin.appsupport.R;

/**
 * A checkable image button that shows its color as a background tint
 * and a selection mark as its image when checked
 */
public class ColorButton extends AppCompatImageButton implements Checkable {
	
	private boolean checked;
	
	public ColorButton(Context context) {
		super(context);
	}
	
	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		updateChecked();
	}
	
	private void updateChecked() {
		// Resource 0 clears the image, so an unchecked button shows only the tinted background.
		setImageResource(checked ? R.drawable.anybkgr_selected_24 : 0);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}
	
	@Override
	public void toggle() {
		// Goes through setChecked so the selection image follows the state.
		setChecked(!checked);
	}
	
	/**
	 * Tint the background of this button with the given color
	 *
	 * @param color Color to be set on this button
	 */
	public void setColor(int color) {
		// Both entries get the same color, so checking the button does not change its tint.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, // enabled, checked
				new int[]{android.R.attr.state_enabled}                         // enabled
		};
		
		int[] colors = new int[]{
				color, color   // the default color
		};
		
		ColorStateList myList = new ColorStateList(states, colors);
		
		setBackgroundTintList(myList);
	}
}
