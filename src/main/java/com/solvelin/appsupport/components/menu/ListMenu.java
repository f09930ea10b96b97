package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.solvelin.appsupport.dialogs.ListPopupWindow;

/**
 * A toolbar item that opens a list in a popup below the toolbar button. The list's adapter is
 * made by onListCreateListener each time the popup opens.
 */
public class ListMenu extends ButtonMenu
{
	public OnCreateListListener onListCreateListener;

	public ListMenu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
		super(label, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
	}

	@Override
	protected void setOnMenuItemClickListener(Context c, int topMenuItemId) {
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ListPopupWindow popup = new ListPopupWindow(context);
				popup.getListView().setAdapter(onListCreateListener.getAdapter(popup));
				popup.showAsDropDown(toolbar.findViewById(topMenuItemId));
				// the supplied listener is told of the click too
				if (onMenuItemClickListener != null)
					onMenuItemClickListener.onMenuItemClick(item);
				return true;
			}
		});
	}

	public interface OnCreateListListener {
		/** @param listPopupWindow the popup that will show the list, e.g. to dismiss it on a choice */
		ArrayAdapter<?> getAdapter(ListPopupWindow listPopupWindow);
	}
}
