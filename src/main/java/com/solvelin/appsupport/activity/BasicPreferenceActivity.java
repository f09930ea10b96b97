/*
 * Base activity for a settings screen: it applies the theme, shows the up arrow, inflates a layout
 * holding a PreferenceFragment with id frag, and keeps a reference to that fragment. The fragment
 * calls back into onCreatePrefereces so subclasses can adjust preferences. While the fragment is
 * resumed, it registers this activity as the shared-preference listener, so changes to show_ads
 * and sett_ad_type are passed on to A.sendEvent. The activity also builds the about dialog
 * requested with DIALOG_ABOUT_APP and offers t helpers that fill $1, $2 placeholders in resource
 * strings.
 */
package com.solvelin.appsupport.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.WidgetMapper;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;

public abstract class BasicPreferenceActivity extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected PreferenceFragment frag;
	Context context;
	public final int DIALOG_ABOUT_APP = 0;
	ActionBar actionBar;
	
	SharedPreferences sPrefs;
	
	/**
	 * AH.prepareActivity runs in the constructor, before onCreate, with the initialiser returned
	 * by getThemesInitialiser, which subclasses may override.
	 */
	public BasicPreferenceActivity() {
		super();
		AH.prepareActivity(this, getThemesInitialiser());
	}
	
	protected Runnable1<Context> getThemesInitialiser() {
		return ThemeInfo.themesListInitialiser; 
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the views inflated
		// below use it.
		AH.setTheme(this);
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		// actionBar must be non-null here, since it is dereferenced directly; context holds its
		// themed context.
		context = actionBar.getThemedContext();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		WidgetMapper.mapViewsGlobally(this);
		
		setContentView(R.layout.activity_settings);
		
		// frag is looked up by id, so R.layout.activity_settings must declare the fragment
		// statically with id frag.
		frag = (PreferenceFragment)getSupportFragmentManager().findFragmentById(R.id.frag);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sPrefs, String key) {
		// Only these two keys are reported: show_ads as an enabled or disabled label, and
		// sett_ad_type as its raw string, which is null if the key is no longer set.
		if (key.equals("show_ads")) {
			A.sendEvent("behaviour", "show_ads changed", sPrefs.getBoolean("show_ads", false) ? "enabled ads" : "disabled ads", 0L);
		}
		if (key.equals("sett_ad_type")) {
			String adType = sPrefs.getString("sett_ad_type", null);
			A.sendEvent("behaviour", "sett_ad_type changed", adType, 0L);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate just finishes this activity.
		case android.R.id.home:
			finish();
			rv = true;
			break;
		default:
			rv = super.onOptionsItemSelected(item);
			break;
		}
		return rv;
	}
	
	/**
	 * BasicPreferenceFragment.onCreate calls this right after R.xml.settings is loaded and before
	 * it wires its own listeners, passing the default shared preferences.
	 */
	public abstract void onCreatePrefereces(PreferenceFragment frag, SharedPreferences sPrefs);

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public String t(int resId) {
		String text = getResources().getString(resId);
		return text;
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id) {
		// DIALOG_ABOUT_APP is 0; BasicPreferenceFragment requests it through showDialog when the
		// version preference is clicked.
		case DIALOG_ABOUT_APP:
			AlertDialog.Builder mthankstoDialog = new AlertDialog.Builder(this);
	    	mthankstoDialog.setIcon(android.R.drawable.ic_dialog_info);
	    	mthankstoDialog.setTitle(R.string.settings_about_app_title);
	    	ScrollView sv=(ScrollView)getLayoutInflater().inflate(R.layout.dialog_about_app, null);
			sv.setBackgroundColor(AH.getCurrentThemeAttrColor(BasicPreferenceActivity.this, R.attr.dialogBackgroundColor));
			mthankstoDialog.setView(sv);
			
			TextView tv = (TextView)sv.findViewById(R.id.devMessage);
			tv.setText(t(R.string.dialog_about_developer_message, "Sample Apps Studio"));
			
	    	CharSequence[] credits = getResources().getTextArray(R.array.credits);
	    	LinearLayout licenses = (LinearLayout)sv.findViewById(R.id.licenses);
	    	int spacing = AH.pxFromDp(BasicPreferenceActivity.this, 8);
	        // Each entry of R.array.credits becomes its own TextView with top padding spacing, and
	        // LinkMovementMethod makes links in the text tappable.
	        for(int i=0; i<credits.length; i++) {
            	TextView license = new TextView(this);
            	license.setPadding(0, spacing, 0, 0);
            	license.setText(credits[i]);
            	license.setMovementMethod(LinkMovementMethod.getInstance());
            	licenses.addView(license);
	        }
			
	    	mthankstoDialog.setPositiveButton(R.string.button_text_close, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
        	dialog = mthankstoDialog.create();
        	break;
		default:
			dialog = super.onCreateDialog(id);
		} 
	    return dialog;
	}
	
	/**
	 * Replaces $1 with vars[0], $2 with vars[1] and so on, in order; for example "By $1" with vars
	 * "X" becomes "By X". With no vars the resource string is returned unchanged.
	 */
	protected String t(int resId, String ...vars) {
		String text = getResources().getString(resId);
		if (vars.length > 0) {
			for (int i=0; i<vars.length; i++) {
				String patern = "$"+(i+1);
				text = text.replace(patern, vars[i]);
			}
			return text;
		}else{
			return text;
		}
		
	}
	
    @Override 
    public void onConfigurationChanged(Configuration newConfig){ 
		try{
			super.onConfigurationChanged(newConfig);
		}catch(Exception e){
			// exceptions from the superclass are ignored
		}
    } 
}
