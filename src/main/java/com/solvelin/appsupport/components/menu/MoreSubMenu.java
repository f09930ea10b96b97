/*
 * Preset SubMenu built from a fixed options string and a more-vert icon resource.
 */
package com.solvelin.appsupport.components.menu;

import com.solvelin.appsupport.R;

public class MoreSubMenu extends SubMenu
{
	public MoreSubMenu() {
		super(R.string.t_Options, R.drawable.baseline_more_vert_24);
	}
}
