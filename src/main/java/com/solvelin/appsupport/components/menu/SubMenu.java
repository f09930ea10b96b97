/*
 * A menu button that turns into a native Android submenu and fills it from an ordered list of
 * child ButtonMenu items. addToSubMenu stores the builder and parent menu, creates the submenu
 * entry, then calls updateSubMenuItem. That method clears the submenu and rebuilds it, running
 * each child's before, add and after hooks in order. Edits made through add and remove reach the
 * native menu only on the next updateSubMenuItem, and visibility changes pass down to every child.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

public class SubMenu extends ButtonMenu
{
	/**
	 * Children in display order; indexed add, get and remove throw IndexOutOfBoundsException for
	 * bad indices.
	 */
	public ArrayList<ButtonMenu> subitems = new ArrayList<>();
	/**
	 * Stored by addToSubMenu and passed to every child during updateSubMenuItem.
	 */
	Menu menu;
	MenuBuilder mb;
	android.view.SubMenu subMenuItem;
	public boolean expandable = true;

	public SubMenu(int labelRes, int iconRes) {
		super(labelRes, iconRes, null, null);
	}

	public SubMenu(String label, int iconRes) {
		super(label, iconRes, null, null);
	}

	public SubMenu add(ButtonMenu item) {
		this.subitems.add(item);
		return this;
	}

	public SubMenu add(int index, ButtonMenu item) {
		this.subitems.add(index, item);
		return this;
	}


	@Override
	public void addToSubMenu(Context context, MenuBuilder mb, Menu parentMenu, MenuToolbar mt, int topMenuItemId, Menu subMenu) {

		// These must be set before updateSubMenuItem runs, because it hands them to each child.
		this.mb = mb;
		this.menu = parentMenu;

		this.subMenuItem = addSubMenuToSubMenu(context, subMenu);
		// The submenu's own item becomes this button's menuItem, so inherited item handling works
		// on it.
		this.menuItem = this.subMenuItem.getItem();

		this.updateSubMenuItem();
	}

	public void updateSubMenuItem() {
		// Requires a prior addToSubMenu, otherwise subMenuItem is null; clearing first means a
		// second call replaces the children instead of duplicating them.
		this.subMenuItem.clear();
		if (this.subitems != null)
			for (int j = 0; j < this.subitems.size(); j++) {
				ButtonMenu br = this.subitems.get(j);
				// Children get subMenuItem as their parent menu, so a child SubMenu nests one more
				// level.
				br.onBeforeAddToSubMenu(context, toolbar, topMenuItemId, subMenuItem);
				br.addToSubMenu(context, mb, menu, toolbar, topMenuItemId, subMenuItem);
				br.onAddedToSubMenu(context, toolbar, topMenuItemId, subMenuItem);
			}
	}

	public int size() {
		return this.subitems.size();
	}

	public ButtonMenu get(int i) {
		return subitems.get(i);
	}

	public ButtonMenu remove(int i) {
		return subitems.remove(i);
	}

	public boolean remove(ButtonMenu i) {
		return subitems.remove(i);
	}

	/**
	 * Range-checked, so -1 or size() return false instead of throwing.
	 */
	public boolean isSeparator(int ii) {
		return ii >= 0 && ii < this.subitems.size() && this.subitems.get(ii) instanceof SeparatorMenu;
	}

	public android.view.SubMenu addSubMenuToSubMenu(Context context, Menu subMenu) {
		android.view.SubMenu submen;
		submen = buildMenuItem(subMenu).getSubMenu();

		MenuItem menuItem = submen.getItem();
		// The submenu item is forced to show as an action, and an iconRes of 0 leaves it without
		// an icon.
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		if (iconRes > 0)
			menuItem.setIcon(iconRes);

		return submen;
	}

	/**
	 * A non-null string label takes precedence over labelRes; the submenu uses menuItemId with no
	 * group or order.
	 */
	@Override
	protected android.view.MenuItem buildMenuItem(Menu menu) {
		android.view.SubMenu submenu;
		if (this.label != null)
			submenu = menu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, label);
		else
			submenu = menu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, labelRes);
		android.view.MenuItem rc = submenu.getItem();
		return rc;
	}

	@Override
	public void setVisible(boolean visible) {
		// Children are shown or hidden with the parent, which overwrites any visibility they had
		// set.
		super.setVisible(visible);
		for (ButtonMenu br : subitems)
			br.setVisible(visible);
	}

	protected Drawable getSuperMenuItemIcon(Context context, int iconRes) {
		return ButtonMenu.getMenuItemIcon(context, iconRes, tint, getTintAttr());
	}

	/**
	 * An iconRes of 0 or below returns null without a lookup.
	 */
	protected Drawable getMenuItemIcon(Context context, int iconRes) {
		return iconRes > 0 ? getSuperMenuItemIcon(context, iconRes) : null;
	}

	@Override
	ArrayList<ButtonMenu> getDbSubItems()
	{
		return subitems;
	}
	/**
	 * Always true, even for an empty list.
	 */
	@Override
	protected boolean hasDbSubItems()
	{
		return true;
	}
}
