/*
 * Shows a ColorPickerView inside a focusable PopupWindow sized DIM.px(context, 300f) by
 * DIM.px(context, 210f). The picker's initial color, title and change listener are set before it
 * becomes the content view.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.zalvotec.debug.DIM;

public class ColorPopupWindow extends PopupWindow {

	ColorPickerView content;

	public ColorPopupWindow(Context context, String title, int initColor, boolean withAlpha, boolean withColorHexChooser, boolean withReset, ColorPickerView.OnColorChangedListener onColorChangedListener) {

		super(context, null, R.attr.listPopupWindowStyle);

		ColorPickerView cpv = new ColorPickerView(context, withAlpha, withColorHexChooser, withReset);
		setWidth(DIM.px(context, 300f));
		setHeight(DIM.px(context, 210f));
		cpv.setColor(initColor);
		cpv.setOnColorChangedListener(onColorChangedListener);
		cpv.setTitle(title);
		this.content = cpv;
		setContentView(cpv);
		setFocusable(true);
	}

	/**
	 * Returns the picker view itself, the same object held in content.
	 */
	public View getListView() {
		return content;
	}


	/**
	 * Forwards to the picker. content is set in the constructor, so this can be called any time
	 * after construction.
	 */
	public void setPickerBitmap(Bitmap pickerBitmap) {
		content.setPickerBitmap(pickerBitmap);
	}
}
