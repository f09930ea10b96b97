package com.solvelin.appsupport.components.actionbar;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.solvelin.appsupport.runnables.Runnable2;

/**
 * Callback of an action mode started by ActionModeCompat. Subclasses fill the menu in
 * onCreateActionMode.
 */
public abstract class ActionModeListener implements ActionMode.Callback, MenuItem.OnMenuItemClickListener
{

	protected ActionModeCompat actionModeCompat;
	/**
	 * The open action mode, null while this listener's mode is closed.
	 */
	public ActionMode actionMode;
	/**
	 * Set by ActionModeCompat.startActionMode: the selection stays when the mode closes.
	 */
	boolean keepSelection;
	private Runnable2<ActionModeListener, Boolean> onClosedActionModeListener;

	/**
	 * tag names the mode for the caller's reading only.
	 */
	public ActionModeListener(ActionModeCompat actionModeCompat, String tag)
	{
		this.actionModeCompat = actionModeCompat;
	}

	/**
	 * The listener runs when the mode is destroyed, with this listener and whether the selection
	 * was cleared.
	 */
	public void setOnClosedActionModeListener(Runnable2<ActionModeListener, Boolean> onClosedActionModeListener)
	{
		this.onClosedActionModeListener = onClosedActionModeListener;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		return false;
	}

	/**
	 * Items whose own click listener did not handle the click come here and go on to onMenuItemClick.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		return onMenuItemClick(item);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		return false;
	}

	/**
	 * The compat forgets the mode before the closed listener runs, so the listener sees no open
	 * mode and may start another.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		actionMode = null;
		if(actionModeCompat.actionModeListener == this)
			actionModeCompat.actionModeListener = null;
		if(onClosedActionModeListener != null)
			onClosedActionModeListener.run(this, !keepSelection);
	}
}
