/*
 * Shows a dialog that collects the user's description of a problem and hands it, with device and
 * app details, to an email app chooser. The two shorter show overloads funnel into the callback
 * variant. The Throwable overload supplies a callback that adds the exception and its direct cause
 * to the report. The report body is assembled only when Send is pressed and the description passes
 * the length check.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DialogBugReportFragment
{


	public static void show(final BaseActivity activity) {
		DialogBugReportFragment.show(activity, (Runnable1<StringBuilder>)null);
	}



	/**
	 * A null throwable behaves like the no-argument show. Otherwise only the throwable and its
	 * first cause are added; deeper causes are not.
	 */
	public static void show(final BaseActivity activity, final Throwable e) {

		if(e==null)
			DialogBugReportFragment.show(activity, (Runnable1<StringBuilder>)null);
		else
			DialogBugReportFragment.show(activity, new Runnable1<StringBuilder>() {
				public void run(StringBuilder sb) {
					sb.append("\n");
					sb.append("Error");
					sb.append(": ");
					sb.append(D.getExceptionInfo(e));
					sb.append("\n");

					if(e.getCause() != null) {
						sb.append("\n");
						sb.append("Cause");
						sb.append(": ");
						sb.append(D.getExceptionInfo(e.getCause()));
						sb.append("\n");
					}
				}
			});
	}



	public static void show(final BaseActivity activity, final Runnable1<StringBuilder> bodyCallback) {

		final Resources r = activity.getResources();

		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_bugreport, null);
		final EditText description = view.findViewById(R.id.description);

		final AlertDialog.Builder b = new MaterialAlertDialogBuilder(activity);
		b.setTitle(R.string.t_settings_report_title);
		b.setView(view);
		b.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		// The positive listener is attached to the button after show() so that a click failing
		// validation leaves the dialog open. A listener given here would dismiss the dialog on
		// every click.
		b.setPositiveButton(R.string.t_Send_Email, null); // Leave null here, we override below
		final AlertDialog reportDialog = b.create();

		reportDialog.show();
		Button button = reportDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A description shorter than 20 characters keeps the dialog open with a message
				// and sends nothing.
				if(description.getText().length() < 20) {
					AH.showMessage(view, "Please describe your issue in more detail");
					return;
				}
				try {
					StringBuilder sb = new StringBuilder();

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

					// If the package lookup fails, the version line is omitted and the report
					// continues.
					try {
						PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						sb.append(r.getString(R.string.t_App_version) + ": " + r.getString(R.string.t_app_title) + " " + pinfo.versionName + "\n");
					} catch (PackageManager.NameNotFoundException e) {e.printStackTrace(); }


					// Values are in tenths of a MiB, and the long divisions truncate before ceil.
					// For example, 12,345,678 free bytes gives 123,456,780 / 1024 / 1024 = 117,
					// which becomes 11.7 MB. The total uses maxMemory, the heap limit, not the
					// current heap size.
					double memoryFreeMB = Math.ceil(Runtime.getRuntime().freeMemory() *10 / 1024 / 1024) / 10.0;
					double memoryTotalMB = Math.ceil(Runtime.getRuntime().maxMemory() *10 / 1024 / 1024) / 10.0;

					sb.append(r.getString(R.string.t_Android_version) + ": " + Build.VERSION.RELEASE +"/"+Build.VERSION.SDK_INT+"\n");
					sb.append(r.getString(R.string.t_Manufacturer) + ": " + Build.MANUFACTURER+"\n");
					sb.append(r.getString(R.string.t_Model) + ": " + Build.MODEL+"\n");
					sb.append(r.getString(R.string.t_Product) + ": " + Build.PRODUCT+"\n");
					sb.append(r.getString(R.string.t_Cores) + ": " + Runtime.getRuntime().availableProcessors()+"\n");
					sb.append(r.getString(R.string.t_Memory) + ": " + memoryFreeMB +"/"+ memoryTotalMB +"MB\n");
					sb.append(r.getString(R.string.t_Language) + ": " + Locale.getDefault().getDisplayLanguage()+" ("+Locale.getDefault().getLanguage()+")\n");
					sb.append(r.getString(R.string.t_Country) + ": " + Locale.getDefault().getDisplayCountry()+" ("+Locale.getDefault().getCountry()+")\n");
					sb.append(r.getString(R.string.t_Theme) + ": " + prefs.getString("sett_theme",ThemeInfo.defaultThemeResourceId)+"\n");

					// Caller-supplied text goes after the device details and before the separator,
					// so the user's description always ends the body.
					if(bodyCallback!=null)
						bodyCallback.run(sb);

					sb.append("\n_______________________\n\n");

					sb.append(description.getText());


					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:")); // only email apps should handle this
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreport@support.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.t_Bug_report) + ": " + r.getString(R.string.t_app_title));

					intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
					// The dialog is dismissed before the chooser starts, so it is gone when the
					// user comes back from the mail app.
					reportDialog.dismiss();
					activity.startActivity(Intent.createChooser(intent, r.getString(R.string.t_Send_Email)));
				} catch (Throwable e) {
					Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
