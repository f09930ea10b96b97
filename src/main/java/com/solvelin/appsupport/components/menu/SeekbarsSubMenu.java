/*
 * A menu button that opens a drop-down popup of seekbar items when clicked, instead of showing a
 * native submenu. Items are collected through add before the popup is shown, and an optional
 * listener can cancel each show. The popup is anchored to the toolbar view for topMenuItemId, so
 * context and toolbar must be set before show runs.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;
import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;

public class SeekbarsSubMenu extends ButtonMenu {

	public ArrayList<SeekbarMenu> subitems = new ArrayList<>();
	OnBeforeShownListener onBeforeShownListener;

	public SeekbarsSubMenu(String label, int iconRes) {
		this(label, iconRes, null);
	}
	public SeekbarsSubMenu(String label, int iconRes, OnBeforeShownListener onBeforeShownListener) {
		super(label, iconRes, null, null);
		this.onBeforeShownListener = onBeforeShownListener;

		// Replaces the null click listener passed to super, so every click opens the popup and the
		// event is reported as consumed.
		this.onMenuItemClickListener = new android.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {

				show();
				return true;
			}
		};
	}

	public void show() {
		// Fails with an Error, not an exception, when no context has been assigned.
		if (context == null)
			throw new Error("Invalid context=" + context);
		// A listener that returns false cancels this show; with no listener the popup always
		// opens.
		if (onBeforeShownListener != null && !onBeforeShownListener.onBeforeShown())
			return;

		// A new popup is created on every show, built from the current subitems.
		SeekbarsPopupWindow seekbarsPopupWindow = new SeekbarsPopupWindow(context, subitems);
		seekbarsPopupWindow.showAsDropDown(toolbar.findViewById(topMenuItemId));
	}

	public SeekbarsSubMenu add(SeekbarMenu item) {
		this.subitems.add(item);
		return this;
	}

	public SeekbarsSubMenu add(int index, SeekbarMenu item) {
		this.subitems.add(index, item);
		return this;
	}

	/**
	 * Passes the tinted base icon through DH.getSubmenuDrawable, with the same tint and tint
	 * attribute applied at both steps.
	 */
	@Override
	protected Drawable getMenuItemIcon(Context context) {
		return DH.getSubmenuDrawable(context, ButtonMenu.getMenuItemIcon(context, iconRes, tint, getTintAttr()), tint, getTintAttr());
	}

	/**
	 * Exposes the seekbar items as this button's sub-items.
	 */
	@Override
	ArrayList<SeekbarMenu> getDbSubItems()
	{
		return subitems;
	}
	/**
	 * Always true, even when no seekbar has been added.
	 */
	@Override
	protected boolean hasDbSubItems()
	{
		return true;
	}

	public interface OnBeforeShownListener
	{
		/**
		 * Return false if you do not want to show the popup
		 * @return
         */
		boolean onBeforeShown();
	}
}
