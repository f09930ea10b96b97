package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows a web page of the developer's site in a dialog.
 */
public class DialogWebview {

	public static void showPrivacyPolicy(BaseActivity activity, Runnable onClosedListener) {
		show(activity, activity.getString(R.string.t_Privacy_Policy), activity.getString(R.string.privacy_policy_url), onClosedListener);
	}

	public static void showTermsOfService(BaseActivity activity, Runnable onClosedListener) {
		show(activity, activity.getString(R.string.t_Terms_of_Service), activity.getString(R.string.terms_of_service_url), onClosedListener);
	}

	/**
	 * onClosedListener, if given, runs once the dialog is closed.
	 */
	private static void show(BaseActivity activity, String title, String url, final Runnable onClosedListener) {
		WebView webView = new WebView(activity);
		// links open inside the dialog rather than in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(title);
		builder.setView(webView);
		builder.setPositiveButton(R.string.t_Ok, null);
		if (onClosedListener != null)
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onClosedListener.run();
				}
			});
		builder.show();
	}
}
