/*
 * Base for settings screens: it uses a fixed settings layout without a drawer, sets the title,
 * takes its background from the theme and closes on the home action. Subclasses fill the
 * preference screen through onCreatePreferences. It also builds the about and credits dialog
 * views. The about text gathers package, build, locale, memory and device details into one string,
 * and the credits view adds one link-enabled TextView per entry of the credits array. Static
 * helpers bind a ListPreference so the chosen value is written to SharedPreferences and its
 * summary shows the matching entry.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ARH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.TH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.lang.reflect.Field;
import java.util.Locale;

public abstract class PreferenceBaseActivity
        extends BaseActivity<BaseApplication, BaseActivityState>
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public PreferenceBaseActivity()
    {
		super();
        D.w();
	}
    /**
     * Subclasses populate the given preference fragment here, reading current values from the
     * shared preferences.
     */
    public abstract void onCreatePreferences(BasePreferenceFragment bpf, SharedPreferences sharedPrefs);

    @Override public void loadAndApplySettings()
	{
        super.loadAndApplySettings();
        setTitle(R.string.t_More);
    }

	@Override protected boolean hasDrawer() {
		return false;
	}

	/*************************************************************************************
	 * Activity code
	 ************************************************************************************/
	@Override protected int getLayoutId() {
        D.w("setContentView R.layout.activity_settings");
        return R.layout.activity_settings;
	}

	/*************************************************************************************
	 * (On the fly) theming
	 ************************************************************************************/
    @Override void updateBackgroundColor() {
        // The colour comes from the current theme's colorBackground attribute rather than a fixed
        // resource, so the root layout follows whichever theme is active when this runs.
        int bc = ATR.getColor(this, android.R.attr.colorBackground);
        rootLayout.setBackgroundColor(bc);
    }

    @Override public Class<?> getPreferenceClass() {
		return PreferenceBaseActivity.class;
	}

    @Override public boolean onOptionsItemSelected(MenuItem item)
	{
        final int itemId = item.getItemId();
        switch (itemId)
        {
            // The home/up action just finishes this activity and consumes the event.
            case android.R.id.home:
                finish();
                return true;
        }

		return super.onOptionsItemSelected(item);
	}

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

    }

    public String t(int id)
	{
		return getResources().getString(id);
	}

	/**
	 * The layout is inflated without a parent; if getAboutAppMessage returns null the message view
	 * is given null text.
	 */
	protected View getAboutAppDialogView()
	{
		ScrollView sv = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_about_app, null);
		TextView tv = ((TextView) sv.findViewById(R.id.appMessage));
		tv.setText(getAboutAppMessage());
		return sv;
	}

    protected String getAboutAppMessage()
	{
		try
		{
            String pn = getApplicationInfo().packageName;
			PackageInfo pi = getPackageManager().getPackageInfo(pn, 0);
			D.w("pi=" + pi);
			
			// Version name
			String version = t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pi.versionName;
            int versionCode = pi.versionCode;
            // Example: versionCode 42 with versionName "1.3b42" shows no extra code, while "1.3"
            // becomes "1.3 / 42"; a null versionName always gets the code appended.
            if (pi.versionName == null  ||  !pi.versionName.endsWith("b" + versionCode))
			{
				// append versionCode unless versionName already ends with it
				version += " / " + versionCode;
			}

			DisplayMetrics dm = getResources().getDisplayMetrics();

			// Locale
			Locale defaultLocale = Locale.getDefault();

            Size dpSize = AH.getDeviceDPSize(this);

            // A failure to read ApplicationInfo is only logged, and the API-level line below is
            // then left out.
            ApplicationInfo appInfo = null;
            try {
                appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // App
			String appInfoView = version
					+ "\nPackage: "+getPackageName()
					+ "\nBuild type: "+(D.isDebugBuild ? "debug" : "release")
                    + "\nRec.: R"+ARH.getApkResolutionVersion(this)
                    ;
            if (appInfo != null)
            {
                // minSdkVersion is only read on API 24 and above; older systems show just the
                // target SDK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)        // API 24
                    appInfoView += "\nAndroid versions: API "+appInfo.minSdkVersion+" - API "+appInfo.targetSdkVersion;
                else
                    appInfoView += "\nMax supported Android version: API "+appInfo.targetSdkVersion;
            }

            appInfoView += "\nLanguage: " + defaultLocale.getDisplayLanguage() + " (" + defaultLocale.getLanguage() + ")"
                    + "\nCountry: " + defaultLocale.getDisplayCountry() + " (" + defaultLocale.getCountry() + ")"
                    + "\nLast updated: " + TH.getReadableTimeDuration(this, AH.getLastAppUpdateElapsedMs(this)) + " ago"
					+ "\nApp free memory: "+Math.ceil(10*Runtime.getRuntime().freeMemory()/(1024f*1024))/10+"MB"
                    + "\nApp max memory: "+Math.ceil(10*Runtime.getRuntime().maxMemory()/(1024f*1024))/10+"MB"
                    + "\nApp total memory: "+Math.ceil(10*Runtime.getRuntime().totalMemory()/(1024f*1024))/10+"MB"
                    + "\nAvailable processors: "+Runtime.getRuntime().availableProcessors();

			if (D.DEBUG)
				appInfoView += "\nDebug output: enabled";
			if (!A.isOn())
				appInfoView += "\nAnalytics: disabled";
			appInfoView += "\n";
			
			// Device
			String deviceInfoView = appInfoView + "\n";
			deviceInfoView += "\nDevice";			
			deviceInfoView += "\n";
			deviceInfoView += "\n" + A.getDevice(", ");
            deviceInfoView += "\nBoard: " + Build.BOARD;
            deviceInfoView += "\nSupported ABIs: " + Str.join(", ", Build.SUPPORTED_ABIS, "", "");
            deviceInfoView += "\nByte order: " + AH.getByteOrderName();
            deviceInfoView += "\nAndroid v.: " + getOsName() + " / " + Build.VERSION.RELEASE +" / API "+Build.VERSION.SDK_INT;
            // Build.VERSION.SECURITY_PATCH exists only from API 23, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)        // API 23
                deviceInfoView += "\nSecurity patch: " + Build.VERSION.SECURITY_PATCH;
            deviceInfoView += "\nScreen size: "+ARH.getConfigurationScreenSizeName(this)
            	+ "\nScr. res.: " + dm.widthPixels + "x" + dm.heightPixels + " px / "+dpSize.width+"x"+dpSize.height+" dp"
            	+ "\nDensity: " + dm.density;
            if (D.isDebugDevice)
            	deviceInfoView += "\nDebug device: true";
            // The Android ID and its hash are added only on debug devices or when debug output is
            // on.
            if (D.isDebugDevice || D.DEBUG)
            {
                String md5AndroidId = D.getMd5AndroidId(this);
                D.w("md5AndroidId="+md5AndroidId);
                deviceInfoView += "\nAndroidId: " + D.getAndroidId(this) + " (md5: " + md5AndroidId + ")";
            }
			return deviceInfoView;

		} catch (Throwable t)
		{
			// Any failure while collecting details is logged and null is returned instead of a
			// partial text.
			t.printStackTrace();
			return null;
		}
	}

    /**
     * Returns the name of the first public Build.VERSION_CODES field, in getFields order, whose
     * int value equals the running SDK level, with underscores turned into spaces, e.g.
     * ICE_CREAM_SANDWICH becomes "ICE CREAM SANDWICH"; "N/A" if none matches.
     */
    private String getOsName() {
        for (Field field : Build.VERSION_CODES.class.getFields())
        {
            String fieldName = field.getName();
            int fieldValue = -1;

            // The fields are static, so the object argument is ignored; a non-int or unreadable
            // field keeps -1, which never equals a real SDK level.
            try { fieldValue = field.getInt(new Object()); }
            catch (IllegalArgumentException e) { e.printStackTrace(); }
            catch (IllegalAccessException e) { e.printStackTrace(); }
            catch (NullPointerException e) { e.printStackTrace(); }

            if (fieldValue == Build.VERSION.SDK_INT)
                return fieldName.replace("_", " ");
        }
        return "N/A";
    }

    protected View getCreditsDialogView()
	{
		ScrollView sv = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_credits, null);
		TextView devTitle = (TextView) sv.findViewById(R.id.devMessage);
		// The developer message template has its $1 placeholder replaced by the developer title
		// through t(id, args).
		devTitle.setText(t(R.string.t_dialog_about_developer_message, t(R.string.developer_title)));
		CharSequence[] credits = getResources().getTextArray(R.array.credits);
		// With an empty credits array the licenses container is hidden rather than left empty.
		if (credits.length > 0)
		{
			LinearLayout licenses = (LinearLayout) sv.findViewById(R.id.licenses);

			// The top padding from DIM.pxFromDp(this, 8) is computed once and reused for every
			// credit entry.
			int padding = DIM.pxFromDp(this, 8);
			for (int i = 0; i < credits.length; i++)
			{
				TextView tv = new TextView(this);
				tv.setPadding(0, padding, 0, 0);
				tv.setText(credits[i]);
				// LinkMovementMethod makes links inside each credit text clickable.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				licenses.addView(tv);
			}
		}
		else
			sv.findViewById(R.id.licenses).setVisibility(View.GONE);

		return sv;
	}

	// replaces $1, $2, ... in the resource string with the given args
	protected String t(int id, String... args)
	{
		// Example: "By $1 for $2" with arguments "A" and "B" becomes "By A for B"; a placeholder
		// with no matching argument stays as written.
		String s = getResources().getString(id);
		if (args.length > 0)
			for (int i = 0; i < args.length; i++)
				s = s.replace("$" + (i + 1), args[i]);
		return s;
	}

	/*************************************************************************************
	 * Helper methods
	 ************************************************************************************/
	public interface OnChangedListener
	{
		void onChanged();
	}

	/**
	 * Overload for callers that need no change callback.
	 */
	protected static void initListPreference(final PreferenceFragmentCompat pf, final SharedPreferences sharedPrefs, final String key, final String defaultValue)
	{
		initListPreference(pf, sharedPrefs, key, defaultValue, null);
	}
	protected static void initListPreference(final PreferenceFragmentCompat pf, final SharedPreferences sharedPrefs, final String key, final String defaultValue, final OnChangedListener changeListener)
	{
		// A key that is not on the fragment's screen is skipped without error.
		final ListPreference lp = (ListPreference) pf.findPreference(key);
		if (lp == null)
			return;
		updateListPreference(sharedPrefs, lp, key, defaultValue);
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The listener stores the value itself and returns false, so the preference does
				// not persist it again; updateListPreference then sets the value and summary
				// before the optional callback runs.
				sharedPrefs.edit().putString(key, newValue.toString()).apply();
				updateListPreference(sharedPrefs, lp, key, defaultValue);
				if (changeListener != null)
					changeListener.onChanged();
				return false;
			}
		});
	}

	protected static void updateListPreference(SharedPreferences sharedPrefs, ListPreference lp, String key,
	                                            String defaultValue)
	{
		// Falls back to defaultValue when the key has no stored string, so the summary still shows
		// an entry on first launch.
		String value = sharedPrefs.getString(key, defaultValue);
		// The summary shows the display entry of the stored value.
		lp.setValue(value);
		lp.setSummary(lp.getEntry());
	}
}
