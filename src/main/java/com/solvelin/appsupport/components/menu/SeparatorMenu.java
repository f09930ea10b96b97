package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.zalvotec.debug.DIM;

/**
 * A thin vertical line between groups of toolbar items; it can't be clicked.
 */
public class SeparatorMenu extends ButtonMenu
{
	public SeparatorMenu() {
		// an empty label, since a label resource 0 can't be read
		super("", 0, null);
	}

	@Override
	public void addToSubMenu(Context c, MenuBuilder mb, Menu m, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		addMenuItem(c, subMenu, 0);
		menuItem.setEnabled(false);

		View line = new View(c);
		line.setLayoutParams(new ViewGroup.LayoutParams(DIM.px(c, 1), DIM.px(c, 24)));
		TypedArray a = c.obtainStyledAttributes(new int[]{android.R.attr.dividerVertical});
		line.setBackground(a.getDrawable(0));
		a.recycle();
		menuItem.setActionView(line);
	}
}
