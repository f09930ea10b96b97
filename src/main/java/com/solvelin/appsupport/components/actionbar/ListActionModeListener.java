package com.solvelin.appsupport.components.actionbar;

import android.view.Menu;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import com.solvelin.appsupport.adapter.item.Item;

import java.util.ArrayList;

/**
 * Action mode of a multi-select list (see ActionModeCompat.prepareListViewForMultiSelect). The
 * adapter's items are Items; their selected field holds the selection, and the title shows the
 * selected count.
 */
public abstract class ListActionModeListener extends ActionModeListener
{

	ListView listView;
	BaseAdapter adapter;
	/**
	 * Re-creates the menu on each selection change, for menus built from the selected items.
	 */
	boolean recreateMenu;

	public ListActionModeListener(ActionModeCompat actionModeCompat, String tag, ListView listView, BaseAdapter adapter)
	{
		this(actionModeCompat, tag, listView, adapter, false);
	}

	public ListActionModeListener(ActionModeCompat actionModeCompat, String tag, ListView listView, BaseAdapter adapter, boolean recreateMenu)
	{
		super(actionModeCompat, tag);
		this.listView = listView;
		this.adapter = adapter;
		this.recreateMenu = recreateMenu;
	}

	/**
	 * The selected items of class cls, in adapter order.
	 */
	public <T> ArrayList<T> getSelectedItems(Class<T> cls)
	{
		ArrayList<T> ret = new ArrayList<>();
		for(int i = 0; i < adapter.getCount(); ++i)
		{
			Object o = adapter.getItem(i);
			if(cls.isInstance(o) && ((Item)o).selected)
				ret.add(cls.cast(o));
		}
		return ret;
	}

	/**
	 * Closes this list's action mode if it is open.
	 */
	public void closeListActionMode()
	{
		if(actionMode != null)
			actionMode.finish();
	}

	public void selectAll()
	{
		setAllSelected(true);
		onSelectionChanged();
	}

	void toggleItem(Item item)
	{
		item.selected = !item.selected;
		onSelectionChanged();
	}

	/**
	 * An empty selection closes the mode.
	 */
	void onSelectionChanged()
	{
		if(getSelectedItems(Item.class).isEmpty())
			closeListActionMode();
		else
		{
			updateSelection();
			if(recreateMenu && actionMode != null)
			{
				Menu menu = actionMode.getMenu();
				menu.clear();
				onCreateActionMode(actionMode, menu);
			}
		}
	}

	/**
	 * Redraws the list and sets the title to the selected count.
	 */
	void updateSelection()
	{
		adapter.notifyDataSetChanged();
		if(actionMode != null)
			actionMode.setTitle(String.valueOf(getSelectedItems(Item.class).size()));
	}

	void setAllSelected(boolean selected)
	{
		for(int i = 0; i < adapter.getCount(); ++i)
			((Item)adapter.getItem(i)).selected = selected;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		if(!keepSelection)
			setAllSelected(false);
		super.onDestroyActionMode(mode);
	}
}
