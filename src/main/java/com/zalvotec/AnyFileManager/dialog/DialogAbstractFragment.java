/*
 * Base dialog fragment that picks up the hosting AnyActivity and applies the app's theme;
 * subclasses rely on beActivity being set.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalvotec.AnyFileManager.activity.AnyActivity;

public class DialogAbstractFragment extends DialogFragment {
	AnyActivity beActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!(getActivity() instanceof AnyActivity))
			return;
		beActivity = (AnyActivity) getActivity();
		setStyle(STYLE_NORMAL, beActivity.app.settThemeResid);
	}
	@Override
	public void onDestroyView(){
		// Clearing these stops a retained dialog from being dismissed when its view is torn down.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	protected String t(int resId) {
		return getResources().getString(resId);
	}

}
