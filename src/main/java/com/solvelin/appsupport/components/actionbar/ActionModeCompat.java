package com.solvelin.appsupport.components.actionbar;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvelin.appsupport.adapter.item.Item;

/**
 * Opens the support action modes of an AppCompatActivity, one at a time, and remembers the
 * listener of the open one.
 */
public class ActionModeCompat
{

	protected AppCompatActivity activity;
	/**
	 * Listener of the open action mode, null while none is open. Its onDestroyActionMode clears it.
	 */
	ActionModeListener actionModeListener;

	public ActionModeCompat(Activity activity)
	{
		this.activity = (AppCompatActivity)activity;
	}

	public boolean isActionModeOpened()
	{
		return actionModeListener != null;
	}

	public ActionModeListener getActionModeListener()
	{
		return actionModeListener;
	}

	/**
	 * Finishes the open action mode, if any. Its listener's onDestroyActionMode then runs.
	 */
	public void closeActionMode()
	{
		if(actionModeListener != null)
			actionModeListener.actionMode.finish();
	}

	/**
	 * Starts the listener's action mode.
	 * @param keepSelection when the mode closes, its selection is kept instead of cleared (a list
	 *                      mode leaves its items selected); the closed listener is told which
	 * @param closeOpened   an action mode already open is finished first; with false it stays open
	 *                      and nothing is started
	 */
	public void startActionMode(ActionModeListener listener, boolean keepSelection, boolean closeOpened)
	{
		if(isActionModeOpened())
		{
			if(!closeOpened)
				return;
			closeActionMode();
		}
		listener.keepSelection = keepSelection;
		// null when the listener's onCreateActionMode refused the mode
		listener.actionMode = activity.startSupportActionMode(listener);
		if(listener.actionMode != null)
			actionModeListener = listener;
	}

	/**
	 * Sets up the list of listListener for multi-select. A long press selects the item and starts
	 * the list's action mode. While that mode is open, taps and long presses toggle items;
	 * otherwise a tap goes to clickListener with the tapped item.
	 */
	public <T> void prepareListViewForMultiSelect(final OnListItemClickListener<T> clickListener, final ListActionModeListener listListener)
	{
		listListener.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(actionModeListener == listListener)
					listListener.toggleItem((Item)parent.getItemAtPosition(position));
				else
					clickListener.onListItemClick((T)parent.getItemAtPosition(position));
			}
		});
		listListener.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(actionModeListener == listListener)
					listListener.toggleItem((Item)parent.getItemAtPosition(position));
				else
				{
					// selected before the start, so onCreateActionMode finds it
					((Item)parent.getItemAtPosition(position)).selected = true;
					startActionMode(listListener, false, true);
					listListener.updateSelection();
				}
				return true;
			}
		});
	}

	public interface OnListItemClickListener<T>
	{
		void onListItemClick(T item);
	}
}
