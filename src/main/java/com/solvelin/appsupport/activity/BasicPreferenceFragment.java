/*
 * Settings fragment that loads R.xml.settings and lets the host BasicPreferenceActivity adjust it.
 * It then wires the standard preferences: the ad toggle, the theme and language lists, the store
 * and bug-report links, the version entry with its about dialog, and the in-app ad-removal screen.
 * A theme or language change is not applied here. Instead the fragment sets an OK result carrying
 * a THEME_CHANGED or LANGUAGE_CHANGED flag and finishes the activity, leaving the caller to react.
 * While resumed, the fragment registers the host activity as the listener on the screen's shared
 * preferences.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.zalvotec.debug.D;

import java.util.Locale;

public class BasicPreferenceFragment extends PreferenceFragment {
	
	Context context;
	BasicPreferenceActivity activity;
    SharedPreferences sPrefs = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a BasicPreferenceActivity; any other activity fails
		// here with ClassCastException.
		this.activity = (BasicPreferenceActivity)activity;
		this.context = activity;
	}	
	
	/**
	 * Keys for the result Intent extras; each carries a boolean that tells whether the chosen
	 * value differs from the one in effect.
	 */
	public class RequestExtra{
		public static final String THEME_CHANGED = "THEME_CHANGED";
		public static final String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The subclass hook runs before the lookups below, so it can change preferences first. The
		// sett_theme, thanksto, more_apps, report and version entries are dereferenced without
		// null checks, so they must still exist after the hook.
		activity.onCreatePrefereces(BasicPreferenceFragment.this, sPrefs);
		
			// initTheme is captured once, when the screen is created, so reselecting the theme
			// that was active then yields THEME_CHANGED false.
			String initTheme = AH.getTheme(getActivity(), sPrefs);
		
			CheckBoxPreference cbPref = (CheckBoxPreference)findPreference("show_ads");
			if(cbPref != null){
				cbPref.setChecked(sPrefs.getBoolean("show_ads", false));
				// When the app_release string is Pro, the ad checkbox still shows its stored value
				// but cannot be toggled.
				if (context.getResources().getString(R.string.app_release).equals("Pro")){
					cbPref.setEnabled(false);
				}
			}
		
        ListPreference listPref = (ListPreference) findPreference("sett_theme");
        listPref.setEntries(ThemeInfo.themesNames);
        listPref.setEntryValues(ThemeInfo.themesResourceIds); 
        listPref.setDefaultValue(ThemeInfo.defaultThemeResourceId);
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent();
				// The flag is true only when the chosen value differs from initTheme, but the
				// activity finishes in either case; returning true lets the new value be stored.
				intent.putExtra(RequestExtra.THEME_CHANGED, !newValue.equals(initTheme));
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
				return true;
			}
		});
        
		ListPreference l_pref = (ListPreference)findPreference("sett_language");
        if (l_pref != null) {
	        Languages languages = new Languages(context);
	        l_pref.setEntries(languages.getLanguagesNames());
	        l_pref.setEntryValues(languages.getLanguagesCodes());
	        l_pref.setDefaultValue(Languages.getCurrentLanguage(context));
	        
	        l_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {					
					Intent intent = new Intent();
					// Unlike the theme listener, this compares against the current language at the
					// moment of the change, not against a value captured in onCreate.
					intent.putExtra(RequestExtra.LANGUAGE_CHANGED, !newValue.equals(Languages.getCurrentLanguage(context)));
					activity.setResult(Activity.RESULT_OK, intent);	
					activity.finish();
					return true;
				}
			});
        }

        PreferenceScreen p_screen = (PreferenceScreen)findPreference("thanksto");
        p_screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
                // Any Throwable from AH.launchMarketUrl for this package is caught, and its
                // message is shown in a long toast so the settings screen stays open.
                try {
					AH.launchMarketUrl(context, activity.getApplicationInfo().packageName);
				} catch (Throwable th) {
					Toast.makeText(activity.getApplicationContext(), th.getMessage(), Toast.LENGTH_LONG).show();
				}
        		return true;
        	}
        });
        
        PreferenceScreen more_apps = (PreferenceScreen)findPreference("more_apps");
        more_apps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
                try {
                	// The developer name comes from the market_developers_name_escaped resource
                	// through the activity's t helper.
                	AH.launchDeveloperMarketUrl(context, activity.t(R.string.market_developers_name_escaped));
				} catch (Throwable th) {
					Toast.makeText(context, th.getMessage(), Toast.LENGTH_LONG).show();
				}
        		return true;
        	}
        });
        
        PreferenceScreen report = (PreferenceScreen)findPreference("report");
        report.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		DialogBugReportFragment.show(activity);
        		return true;
        	}
        });
        
        
        Preference pref = findPreference("version");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// Opens the about dialog built in BasicPreferenceActivity.onCreateDialog.
        		activity.showDialog(activity.DIALOG_ABOUT_APP);
        		return true;
        	}
        });
        
        // If building the summary fails, for example when getPackageInfo cannot find the package,
        // the error is printed and the summary stays as defined in XML.
        try {
        	long free = Runtime.getRuntime().freeMemory();
        	PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
        	String summary = activity.t(R.string.app_name)+" "+getResources().getString(R.string.version)+" "+pi.versionName;
    		// When D.on is set, the summary also shows free heap in MB to one decimal, using long
    		// division: 5,500,000 free bytes gives 55,000,000 / 1,048,576 = 52, so 5.2MB.
    		if (D.on) summary += "\nFree:"+Math.ceil(free*10 / 1048576) / 10.0+"MB";
    		if (D.on) summary += ", Lang:"+Locale.getDefault().getDisplayLanguage();
    		if (D.on) summary += " ("+Locale.getDefault().getLanguage()+")";
    		if (D.on) summary += ", Ctry:"+Locale.getDefault().getDisplayCountry();
    		if (D.on) summary += " ("+Locale.getDefault().getCountry()+")";
	        pref.setSummary(summary);
        } catch (Throwable th) {
        	th.printStackTrace();
        }
        
        // handle category visibility and group options
        final PreferenceCategory generalGroup = (PreferenceCategory)findPreference("sett_group_general");
        final CheckBoxPreference show_ads = (CheckBoxPreference)findPreference("show_ads");
        final ListPreference sett_ad_type = (ListPreference)findPreference("sett_ad_type");
        // The in_app_purchases string resource must read exactly true to enable the purchase path.
        boolean settInAppPurchases = getString(R.string.in_app_purchases).equals("true");
        final PreferenceScreen screen_ad_removal = (PreferenceScreen)findPreference("ad_removal");
        // If ad_removal exists, there are three outcomes. With purchases disabled, only that
        // screen is removed. If canShowAds is false, all three ad entries are removed now.
        // Otherwise the entries stay and the screen starts the purchase flow.
        if (screen_ad_removal != null) {
	        if(settInAppPurchases) {
	        	Boolean canShowAds = InAppBillingHelper.canShowAds(activity);
	        	// A null from canShowAds is treated like true, so the purchase option stays
	        	// available when the result is unknown.
	        	if(canShowAds == null || canShowAds) {
	        		
	        		screen_ad_removal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	@Override
	                public boolean onPreferenceClick(Preference preference) {
	                    // launch Billing flow to purchase the "no_ads" In-app Product
	                    InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
	                            @Override 
	                            public void run() {
	                                   // Make UI changes here for when the billing response is received 
	                                   // asynchronously and removing adds is confirmed 
	
	                        		generalGroup.removePreference(show_ads);
	                        		generalGroup.removePreference(sett_ad_type);
	                        		generalGroup.removePreference(screen_ad_removal);
	                            }
	                    });    
	                  	return true;
	               }
	            });
	
	        	} else { // ads disabled due to purchase
	        		generalGroup.removePreference(show_ads);
	        		generalGroup.removePreference(sett_ad_type);
	        		generalGroup.removePreference(screen_ad_removal);
	        	} // if ads disabled
	        } else { // no in app purchases enabled
	        	generalGroup.removePreference(screen_ad_removal);
	        }
        } // if ad removal
	}
	
    @Override 
    public void onResume() { 
            super.onResume(); 
            // The activity, not this fragment, is the listener, so its onSharedPreferenceChanged
            // fires only between onResume and onPause. Each registration here is paired with the
            // unregister in onPause.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity); 
    } 

    @Override 
    public void onPause() { 
            super.onPause(); 
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(activity); 
    } 
}
