/*
 * Provides a toolbar menu entry that edits a numeric value through a SeekEdit control. Every
 * constructor chains into the last one, filling in defaults on the way: AUTO_TINT for the tint,
 * true for big and true for showEdit. That last constructor sets the SeekEdit's percent mode,
 * range, change listener and starting value. Clicking the item opens a SeekbarsPopupWindow holding
 * this entry, dropped below the toolbar item's view. Inside a submenu it appears only as an icon
 * item, and its value is stored under dbName as a decimal string.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

public class SeekbarMenu extends ButtonMenu {

	/**
	 * Single source of the value, range and change listener; getView hands this same instance to
	 * whoever shows the control.
	 */
	private SeekEdit seekEdit;
	private PopupWindow.OnDismissListener onPopupDismissListener;
	public boolean big;

	public SeekbarMenu(final String dbName, String labelS, int iconRes, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String unit, OnChangedListener onChangedListener) {
		this(dbName, labelS, iconRes, AUTO_TINT, activity, value, minValue, maxValue, showAsPercent, digits, unit, onChangedListener);
	}

	public SeekbarMenu(final String dbName, boolean big, String labelS, int iconRes, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String unit, OnChangedListener onChangedListener) {
		this(dbName, big, labelS, iconRes, AUTO_TINT, activity, value, minValue, maxValue, showAsPercent, digits, unit, onChangedListener);
	}

	public SeekbarMenu(final String dbName, String labelS, int iconRes, int tintColor, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String unit, OnChangedListener onChangedListener) {
		this(dbName, true, labelS, iconRes, tintColor, activity, value, minValue, maxValue, showAsPercent, digits, unit, onChangedListener);
	}

	public SeekbarMenu(final String dbName, boolean big, String labelS, int iconRes, int tintColor, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String unit, OnChangedListener onChangedListener) {
		this(dbName, big, labelS, iconRes, tintColor, activity, value, minValue, maxValue, showAsPercent, digits, unit, true, onChangedListener);
	}

	public SeekbarMenu(final String dbName, boolean big, String labelS, int iconRes, int tintColor, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String unit, boolean showEdit, OnChangedListener onChangedListener) {
		// showEdit is passed twice, so along this chain the reset-button flag always equals
		// showEdit.
		this(dbName, big, labelS, iconRes, tintColor, activity, value, minValue, maxValue, showAsPercent, digits, unit, showEdit, showEdit, onChangedListener);
	}

	public SeekbarMenu(final String dbName, String labelS, int iconRes, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String unit, boolean showEdit, OnChangedListener onChangedListener) {
		this(dbName, labelS, iconRes, AUTO_TINT, activity, value, minValue, maxValue, showAsPercent, digits, unit, showEdit, onChangedListener);
	}

	public SeekbarMenu(final String dbName, String labelS, int iconRes, int tintColor, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String unit, boolean showEdit, OnChangedListener onChangedListener) {
		this(dbName, true, labelS, iconRes, tintColor, activity, value, minValue, maxValue, showAsPercent, digits, unit, showEdit, onChangedListener);
	}

	public SeekbarMenu(final String dbName, boolean big, String labelS, int iconRes, int tintColor, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int digits, String suffix, boolean showEdit, boolean showResetButton, OnChangedListener onChangedListener) {
		super(labelS, iconRes, null, null);
		this.dbName = dbName;
		this.tint = tintColor;
		this.big = big;
		seekEdit = new SeekEdit(activity, big);
		// set percent mode
		seekEdit.setShowAsPercent(showAsPercent);
		// set range
		seekEdit.setMinValue(minValue);
		seekEdit.setMaxValue(maxValue);
		// bind onChangedListener
		setOnChangedListener(onChangedListener);
		// set value
		seekEdit.setData(labelS != null ? labelS : activity.getString(labelRes), iconRes, value, 0, suffix, true, true);
		// A new popup is built on every click, so settings made on this entry after one popup
		// closes apply to the next one.
		onMenuItemClickListener =
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						// Resetting the change count before each opening makes isFirstChange refer
						// to the first move within this popup session.
						seekEdit.resetValueChangedCount();
						ArrayList<SeekbarMenu> ll = new ArrayList<SeekbarMenu>();
						ll.add(SeekbarMenu.this);
						// The popup gets a one-element list containing only this entry, and it is
						// anchored below the view found in toolbar by topMenuItemId, with zero
						// offsets and gravity 0.
						SeekbarsPopupWindow height =
								new SeekbarsPopupWindow(activity, ll);
						PopupWindowCompat.showAsDropDown(height, toolbar.
										findViewById(topMenuItemId),
								0, 0,
								0);
						// The dismiss listener is read at click time, so one set after a popup is
						// already showing only reaches later popups.
						if (onPopupDismissListener != null)
							height.setOnDismissListener(onPopupDismissListener);
						// Returning true tells the menu framework the click was handled.
						return true;
					}

				};
	}

	@Override
	public void addToSubMenu(Context context, MenuBuilder mb, Menu m, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		// Only an icon item is added to the submenu; the seekbar itself is not placed there.
		addMenuItem(context, subMenu, iconRes);
	}

	public double getValue() {
		return seekEdit.getValue();
	}

	public void setValue(double v) {
		seekEdit.setValue(v, true);
	}

	public double getMinValue() {
		return seekEdit.getMinValue();
	}

	public double getMaxValue() {
		return seekEdit.getMaxValue();
	}

	/**
	 * bind
	 * @param onChangedListener
	 */
	public void setOnChangedListener(SeekEdit.OnChangedListener onChangedListener) {
		seekEdit.setOnChangedListener(onChangedListener);
	}

	public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener) {
		this.onPopupDismissListener = onPopupDismissListener;
	}

	public SeekbarMenu setGeometricSeekbar(boolean flag) {
		seekEdit.setGeometricSeekbar(flag);
		return this;
	}

	@Override
	public View getView() {
		return seekEdit;
	}

	/** User just moved seekbar for the first time for this ui thread instance */
	public boolean isFirstChange() {
		return seekEdit.isFirstChange();
	}

	@Override
	protected String getDbValue() {
		// Double's decimal form is stored, for example 0.5 becomes "0.5", which setDbValue parses
		// back.
		return String.valueOf(getValue());
	}

	@Override
	protected void setDbValue(String s) {
		// A malformed stored string makes parseDouble throw NumberFormatException before anything
		// changes; otherwise the value is set first and only then is onValueChanged called on the
		// SeekEdit.
		setValue(Double.parseDouble(s));
		seekEdit.onValueChanged();
	}

	/**
	 * Narrows SeekEdit.OnChangedListener so constructors take this nested type, while
	 * setOnChangedListener still accepts the base type.
	 */
	public interface OnChangedListener extends SeekEdit.OnChangedListener {
		@Override
		public void onChanged(double value);
	}

}
