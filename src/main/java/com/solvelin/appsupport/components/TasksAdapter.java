/*
 * Builds the tab list by rebuilding every row of listView on each notifyDataSetChanged call. Each
 * row is a TextView showing the tab's usable name, and a tap on it passes the tab's index to
 * onSelectListener. Nothing is built until setListView is called.
 */
package com.solvelin.appsupport.components;

import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseAdapter;

import java.util.List;

/**
 * The tab list of a multi-task main activity: one row per tab, a tap selects it (which starts its
 * task activity).
 */
public class TasksAdapter<T extends TabbedBaseActivityTab> implements TabbedBaseAdapter<T>
{
	public interface OnSelectListener
	{
		void onSelect(int position);
	}

	private final TabbedBaseActivity activity;
	private final List<T> tabs;
	private final OnSelectListener onSelectListener;
	private ListView<View> listView;

	public TasksAdapter(TabbedBaseActivity activity, List<T> tabs, OnSelectListener onSelectListener)
	{
		this.activity = activity;
		this.tabs = tabs;
		this.onSelectListener = onSelectListener;
	}

	public void setListView(ListView<View> listView)
	{
		this.listView = listView;
		// Builds the rows at once, since any notify calls made before attaching were ignored.
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged()
	{
		if (listView == null)
			return;
		// Clears the old rows first, so rebuilding never adds a second copy of a row.
		listView.removeAllItems();
		for (int i = 0; i < tabs.size(); i++)
		{
			// Each click listener captures the index the row had at build time; if tabs changes
			// without a notify, a tap reports a stale index.
			final int position = i;
			TextView row = new TextView(activity);
			row.setText(tabs.get(i).getUsableName());
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSelectListener.onSelect(position);
				}
			});
			listView.addItem(row);
		}
	}
}
