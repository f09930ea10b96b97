package com.zalvotec.AnyFileManager.activity;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.activity.BasePreferenceFragment;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.runnables.Func;
import com.zalvotec.AnyFileManager.R;

/**
 * The settings screen AnyActivity opens (getPreferenceClass()): the settings AnyActivity reads in
 * _loadSettings, the theme and analytics, with About and Credits.
 */
public class AnyPreferenceActivity extends PreferenceBaseActivity {

    @Override
    public void onCreatePreferences(BasePreferenceFragment bpf, SharedPreferences sharedPrefs) {
        bpf.addPreferencesFromResource(R.xml.any_settings);

        ListPreference themePref = bpf.findPreference("sett_theme");
        themePref.setEntries(ThemeInfo.themesNames);
        themePref.setEntryValues(ThemeInfo.themesResourceIds);
        // the screen is recreated to show the chosen theme
        initListPreference(bpf, sharedPrefs, "sett_theme", ThemeInfo.defaultThemeResourceId, new OnChangedListener() {
            @Override
            public void onChanged() {
                recreate();
            }
        });

        listenShowView(bpf.findPreference("about"), R.string.sett_about_title, new Func<View>() {
            @Override
            public View call() {
                return getAboutAppDialogView();
            }
        });
        listenShowView(bpf.findPreference("credits"), R.string.sett_credits_title, new Func<View>() {
            @Override
            public View call() {
                return getCreditsDialogView();
            }
        });
    }

    /** A click on the preference shows the view, built at each click, in a dialog with that title. */
    void listenShowView(Preference pref, final int titleResId, final Func<View> viewGetter) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new MaterialAlertDialogBuilder(AnyPreferenceActivity.this)
                        .setTitle(titleResId)
                        .setView(viewGetter.call())
                        .setPositiveButton(R.string.t_Ok, null)
                        .show();
                return true;
            }
        });
    }
}
