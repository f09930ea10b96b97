package com.solvelin.appsupport.activity;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Preference fragment of PreferenceBaseActivity's layout (activity_settings). Its screen is
 * filled by the host activity's onCreatePreferences, with the app's settings.
 */
public class BasePreferenceFragment extends PreferenceFragmentCompat
{
	@Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		((PreferenceBaseActivity) getActivity()).onCreatePreferences(this, getPreferenceManager().getSharedPreferences());
	}
}
