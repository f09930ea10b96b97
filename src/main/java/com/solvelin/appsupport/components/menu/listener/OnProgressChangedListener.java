package com.solvelin.appsupport.components.menu.listener;

import android.widget.SeekBar;

/**
 * A SeekBar listener that only reports the new progress, whether the user or the code changed it.
 */
public abstract class OnProgressChangedListener implements SeekBar.OnSeekBarChangeListener
{
	public abstract void onChanged(int progress);

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		onChanged(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
