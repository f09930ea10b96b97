/*
 * Shows the settings screen inflated from the computer_settings XML and keeps its checkboxes in
 * step with the shared preferences. onCreate looks up each checkbox by key, seeds its checked
 * state from the stored value with a per-key default, and registers this activity as its listener;
 * onPreferenceChange then writes each toggle back under the same key. Clicks on the thanks, report
 * and version entries come to onPreferenceClick. Thanks opens the app's store page, report offers
 * a device summary through a send chooser, and version shows the dialog built in onCreateDialog.
 * The more-apps entry has its own listener that tries the market scheme before the web store page.
 */
package com.zalvotec.Apps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.zalvotec.Common.Functions;

public class Computer_PreferenceActivity
    extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
  private static final String TAG = "Computer_PreferenceActivity";

  /**
   * Application context set in onCreate; the more-apps listener uses it to launch URLs and show
   * toasts.
   */
  Context context;

  private CheckBoxPreference check_showhidden;
  private CheckBoxPreference check_taskbaron;
  private CheckBoxPreference check_taskson;
  private CheckBoxPreference check_appson;
  private CheckBoxPreference check_datadisk_on;
  private CheckBoxPreference check_realhdd_on;
  private CheckBoxPreference check_toptaskbar;
  private CheckBoxPreference check_soundon;
  private CheckBoxPreference check_lowsounds;
  private CheckBoxPreference check_showads;

  private PreferenceScreen screen_more_apps;

  String key_thanksto;
  private PreferenceScreen screen_thanksto;
  private PreferenceScreen report;
  private Preference version;

  /**
   * Dialog id passed to showDialog when the version entry is clicked and matched in
   * onCreateDialog.
   */
  private final int DIALOG_THANKS_TO = 0;

  private CheckBoxPreference sett_enableanalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The XML must be inflated before any findPreference call below, since findPreference returns
    // null for keys not yet loaded and the listener calls that follow would then fail.
    this.addPreferencesFromResource(R.xml.computer_settings);
    // These are the same SharedPreferences that onPreferenceChange writes to, so each value read
    // here is the one stored by the last toggle.
    final SharedPreferences settings = getPreferenceManager().getSharedPreferences();
    context = getApplicationContext();

    // 1 check_showhidden
    check_showhidden = (CheckBoxPreference)findPreference("show_hidden");
    check_showhidden.setOnPreferenceChangeListener(this);
    // The default passed to getBoolean applies only when the key was never stored; show_hidden,
    // for example, starts unchecked while taskbar_on and tasks_on start checked.
    Boolean isshowhidden = settings.getBoolean("show_hidden", false);
    check_showhidden.setChecked(isshowhidden);

    // 1 check_taskbaron
    check_taskbaron = (CheckBoxPreference)findPreference("taskbar_on");
    check_taskbaron.setOnPreferenceChangeListener(this);
    Boolean istaskbaron = settings.getBoolean("taskbar_on", true);
    check_taskbaron.setChecked(istaskbaron);

    // 1 check_taskson
    check_taskson = (CheckBoxPreference)findPreference("tasks_on");
    check_taskson.setOnPreferenceChangeListener(this);
    Boolean istaskson = settings.getBoolean("tasks_on", true);
    check_taskson.setChecked(istaskson);

    // 1 check_appson
    check_appson = (CheckBoxPreference)findPreference("apps_on");
    check_appson.setOnPreferenceChangeListener(this);

    Boolean isappson = settings.getBoolean("apps_on", true);
    check_appson.setChecked(isappson);

    // 1 check_datadisk_on
    check_datadisk_on = (CheckBoxPreference)findPreference("datadisk_on");
    check_datadisk_on.setOnPreferenceChangeListener(this);
    Boolean is_datadisk_on = settings.getBoolean("datadisk_on", false);
    check_datadisk_on.setChecked(is_datadisk_on);

    // 1 check_realhdd_on
    check_realhdd_on = (CheckBoxPreference)findPreference("realhdd_on");
    check_realhdd_on.setOnPreferenceChangeListener(this);
    Boolean is_realhdd_on = settings.getBoolean("realhdd_on", false);
    check_realhdd_on.setChecked(is_realhdd_on);

    // 1 check_toptaskbar
    check_toptaskbar = (CheckBoxPreference)findPreference("top_taskbar");
    check_toptaskbar.setOnPreferenceChangeListener(this);
    Boolean istoptaskbar = settings.getBoolean("top_taskbar", false);
    check_toptaskbar.setChecked(istoptaskbar);

    // 1 check_soundon
    check_soundon = (CheckBoxPreference)findPreference("sound_on");
    check_soundon.setOnPreferenceChangeListener(this);
    Boolean issoundon = settings.getBoolean("sound_on", true);
    check_soundon.setChecked(issoundon);

    // low_sounds has no default entry in storage, so it starts unchecked.
    check_lowsounds = (CheckBoxPreference)findPreference("low_sounds");
    check_lowsounds.setOnPreferenceChangeListener(this);
    Boolean islowsounds = settings.getBoolean("low_sounds", false);
    check_lowsounds.setChecked(islowsounds);

    // 1 check_showads
    check_showads = (CheckBoxPreference)findPreference("show_ads");
    check_showads.setOnPreferenceChangeListener(this);
    Boolean isshowads = settings.getBoolean("show_ads", false);
    check_showads.setChecked(isshowads);

    // 2 thanks
    key_thanksto = this.getResources().getString(R.string.preference_thanks_key);
    screen_thanksto = (PreferenceScreen)findPreference(key_thanksto);
    screen_thanksto.setOnPreferenceClickListener(this);

    // 2.1 report
    report = (PreferenceScreen)findPreference("report");
    report.setOnPreferenceClickListener(this);

    // 2.2 version & dialog
    version = findPreference("version");
    version.setOnPreferenceClickListener(this);
    // The summary joins the app name, the localized version label and versionName with spaces; any
    // failure is only printed, leaving the summary from the XML in place.
    try {
      PackageInfo pi
          = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
      version.setSummary(t(R.string.app_name) + " "
          + this.getResources().getString(R.string.settings_version_summary) + " "
          + pi.versionName);
    } catch (Throwable e) {
      e.printStackTrace();
    }

    // 2.3 more apps
    screen_more_apps = (PreferenceScreen)findPreference("more_apps");

    // opens the developer page in the market app, falling back to the web store
    screen_more_apps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // The developer id uses a plus for the space, as URL query encoding expects, and is shared
        // by both URLs below.
        String developer = "Sample+Studio";
        try {
          // If launching the market scheme throws, the web store URL is tried next; if that also
          // throws, the second error's message is shown as a toast.
          Functions.launchUrl(context, "market://developer?id=" + developer);
        } catch (Throwable e) {
          try {
            Functions.launchUrl(context,
                "https://play.google.com/store/apps/developer?id=" + developer);
          } catch (Throwable e1) {
            Toast.makeText(context, e1.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
        return true;
      }
    });

    // sett_enableanalytics
    sett_enableanalytics = (CheckBoxPreference)findPreference("sett_enableanalytics");
    // Only the initial checked state is set for this checkbox, defaulting to true when nothing is
    // stored.
    boolean correntval = settings.getBoolean("sett_enableanalytics", true);
    sett_enableanalytics.setChecked(correntval);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Dispatches on the identity of the clicked preference against the fields set in onCreate,
   * returning true only for the thanks, report and version entries so that other clicks fall
   * through to the framework.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    Log.i(TAG, "onPreferenceClick");
    boolean isAll = false;
    if (preference == screen_thanksto) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + getApplicationInfo().packageName));
      // NO_HISTORY keeps the launched store screen out of the activity history once the user
      // leaves it.
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      startActivity(intent);
      isAll = true;
    } else if (preference == report) {
      // The email body is built from a placeholder line for the user's own description, followed
      // by the app version, API level, manufacturer, model and product, one per line.
      StringBuilder str = new StringBuilder();
      str.append("-" + t(R.string.describe_issue_here) + "- \n\n");

      try {
        PackageInfo pinfo =
            getPackageManager().getPackageInfo(this.getPackageName(), 0);
        str.append(t(R.string.App_version) + ": "
            + this.getResources().getString(R.string.app_name) + " " + pinfo.versionName + "\n");
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      str.append(t(R.string.Android_version) + ": " + android.os.Build.VERSION.SDK_INT + "\n");
      str.append(t(R.string.Manufacturer) + ": " + android.os.Build.MANUFACTURER + "\n");
      str.append(t(R.string.Model) + ": " + android.os.Build.MODEL + "\n");
      str.append(t(R.string.Product) + ": " + android.os.Build.PRODUCT + "\n");

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("plain/text");

      // EXTRA_EMAIL expects the recipients as a String array, even for a single address.
      String mailList[] = {"contact@samplestudio.example"};
      sendIntent.putExtra(Intent.EXTRA_EMAIL, mailList);
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, t(R.string.Bug_report));
      sendIntent.putExtra(Intent.EXTRA_TEXT, (str.toString()));
      // The chooser lets the user pick which app sends the message, under the localized Send Email
      // title.
      startActivity(
          Intent.createChooser(sendIntent, t(R.string.Send_Email))
          );
      isAll = true;
    } else if (preference == version) {
      // showDialog builds the dialog through onCreateDialog on first use, and the activity manages
      // and reuses it afterwards.
      showDialog(DIALOG_THANKS_TO);
      isAll = true;
    }

    return isAll;
  }

  // Stores the new checkbox value in the shared preferences.
  @Override
  public boolean onPreferenceChange(Preference aPreference, Object aNewValue) {
    // Each branch compares identity against one checkbox and casts the new value to Boolean, which
    // holds because only CheckBoxPreferences are registered here; all puts go through one editor.
    SharedPreferences settings = getPreferenceManager().getSharedPreferences();
    SharedPreferences.Editor edit = settings.edit();
    if (aPreference == check_showhidden) {
      edit.putBoolean("show_hidden", (Boolean) aNewValue);
    }
    if (aPreference == check_taskbaron) {
      edit.putBoolean("taskbar_on", (Boolean) aNewValue);
    }
    if (aPreference == check_taskson) {
      edit.putBoolean("tasks_on", (Boolean) aNewValue);
    }
    if (aPreference == check_appson) {
      edit.putBoolean("apps_on", (Boolean) aNewValue);
    }
    if (aPreference == check_datadisk_on) {
      edit.putBoolean("datadisk_on", (Boolean) aNewValue);
    }
    if (aPreference == check_realhdd_on) {
      edit.putBoolean("realhdd_on", (Boolean) aNewValue);
    }
    if (aPreference == check_toptaskbar) {
      edit.putBoolean("top_taskbar", (Boolean) aNewValue);
    }
    if (aPreference == check_soundon) {
      edit.putBoolean("sound_on", (Boolean) aNewValue);
    }
    if (aPreference == check_lowsounds) {
      edit.putBoolean("low_sounds", (Boolean) aNewValue);
    }
    if (aPreference == check_showads) {
      edit.putBoolean("show_ads", (Boolean) aNewValue);
    }
    // commit writes synchronously, so the stored value is already updated when true is returned
    // and the checkbox accepts its new state.
    edit.commit();
    return true;
  }

  /**
   * Builds an info dialog for DIALOG_THANKS_TO whose single button just cancels it; any other id
   * yields null here and is handed to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Log.i(TAG, "onCreateDialog");
    Dialog dialog;
    switch (id) {
      case DIALOG_THANKS_TO:
        AlertDialog.Builder mthankstoDialog = new AlertDialog.Builder(this);
        mthankstoDialog.setIcon(android.R.drawable.ic_dialog_info);
        mthankstoDialog.setTitle(R.string.dialog_thanks_to_title);
        mthankstoDialog.setMessage(R.string.dialog_thanks_to_message);
        mthankstoDialog.setPositiveButton(R.string.button_text_yes,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.cancel();
              }
            });
        dialog = mthankstoDialog.create();
        break;

      default:
        dialog = null;
        break;
    }
    return dialog != null ? dialog : super.onCreateDialog(id);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      super.onConfigurationChanged(newConfig);
      if( this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        int orientation = this.getResources().getConfiguration().orientation;
      }

    } catch (Exception ex) {
    }
  }

  /**
   * Shorthand for looking up a localized string by resource id, used in the version summary,
   * report lines and intent extras.
   */
  protected String t(int resId) {
    return this.getResources().getString(resId);
  }
}
