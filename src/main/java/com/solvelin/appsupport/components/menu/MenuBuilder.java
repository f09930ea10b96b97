package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;

import java.util.ArrayList;

/**
 * The top level list of a MenuToolbar's menu. MenuToolbar sets maxItems from its width, moves
 * items in and out of submenus to fit it, then builds the Menu with addToMenu.
 */
public class MenuBuilder
{
	public int maxItems;
	public ArrayList<ButtonMenu> subitems = new ArrayList<>();
	/** The toolbar the menu was last added to; action views are shown in it. */
	public MenuToolbar toolbar;

	public int size() {
		return subitems.size();
	}

	public ButtonMenu get(int i) {
		return subitems.get(i);
	}

	public ButtonMenu remove(int i) {
		return subitems.remove(i);
	}

	public MenuBuilder add(ButtonMenu item) {
		subitems.add(item);
		return this;
	}

	public MenuBuilder add(int index, ButtonMenu item) {
		subitems.add(index, item);
		return this;
	}

	/**
	 * Out-of-range indexes return false, like SubMenu.isSeparator.
	 */
	public boolean isSeparator(int i) {
		return i >= 0 && i < subitems.size() && subitems.get(i) instanceof SeparatorMenu;
	}

	/**
	 * Shows a separator only between two visible items with no other visible separator between
	 * them, in this list and in each submenu. Call it after items were shown, hidden or moved.
	 */
	public void updateAfterItemsToggledVisibility() {
		updateSeparators(subitems);
		for (ButtonMenu bm : subitems)
			if (bm instanceof SubMenu)
				updateSeparators(((SubMenu) bm).subitems);
	}

	static void updateSeparators(ArrayList<ButtonMenu> items) {
		// a separator waits for the next visible item to decide if it is shown
		SeparatorMenu pending = null;
		boolean itemBefore = false;
		for (ButtonMenu bm : items) {
			if (bm instanceof SeparatorMenu) {
				bm.setVisible(false);
				if (itemBefore && pending == null)
					pending = (SeparatorMenu) bm;
			} else if (bm.isVisible) {
				if (pending != null)
					pending.setVisible(true);
				pending = null;
				itemBefore = true;
			}
		}
	}

	/**
	 * Adds every item to m, each one being its own top menu item; a submenu's items get the id of
	 * the submenu, so popups are anchored to the toolbar button that is shown.
	 */
	public void addToMenu(Context c, Menu m, MenuToolbar toolbar) {
		this.toolbar = toolbar;
		for (ButtonMenu bm : subitems) {
			bm.onBeforeAddToSubMenu(c, toolbar, bm.menuItemId, m);
			bm.addToSubMenu(c, this, m, toolbar, bm.menuItemId, m);
			bm.onAddedToSubMenu(c, toolbar, bm.menuItemId, m);
		}
	}
}
