package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A checkable menu item; the check mark is kept while the menu is rebuilt.
 */
public class CheckMenu extends ButtonMenu
{
	boolean checked;

	public CheckMenu(String dbName, String label, int iconRes, int tint, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
		super(label, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
		this.dbName = dbName;
		this.tint = tint;
		this.checked = checked;
	}

	@Override
	public void addToSubMenu(Context c, MenuBuilder mb, Menu m, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		addMenuItem(c, subMenu, iconRes);
		menuItem.setCheckable(true);
		menuItem.setChecked(checked);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (menuItem != null)
			menuItem.setChecked(checked);
	}

	/** Also replaces the icon of an item already built. */
	public void setIcon(int iconRes) {
		this.iconRes = iconRes;
		if (menuItem != null)
			setMenuItemIcon(context);
	}
}
