package com.zalvotec.debug;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solvelin.appsupport.helper.AH;

public class Helper {

	/** A Snackbar with the message, shown over the view. */
	public static void showMessage(View view, String message) {
		AH.showMessage(view, message);
	}

	/** Starts the launcher activity of the app packageName; an app without one is only logged. */
	public static void openApp(Activity activity, String packageName) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null)
			activity.startActivity(intent);
		else
			D.w("No launch intent for packageName=" + packageName);
	}
}
