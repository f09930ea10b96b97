/*
 * Shows the in-house ad in a full-screen dialog, putting a SelfAdView into the layout's dlgView
 * container, or an all-apps link button if building that view throws. The accept button cancels
 * the dialog, and cancelling runs the caller's closed callback. The static selfAdView field is
 * shared by every call: each show replaces it, and a dialog's dismissal clears it only if no later
 * show has replaced it.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.helpers.AMH;
import com.solvelin.selfadview.SelfAdView;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

@SuppressWarnings("WeakerAccess")
public class DialogSelfAd {
	public static final boolean SHOW_SELF_AD = true;

	/**
	 * Holds the ad view built by the latest show call and stays null until the first one; the
	 * dismiss listener clears it only when it still holds that dialog's view.
	 */
	static SelfAdView selfAdView;

	public static void show(final Activity activity, final Runnable adClosedRunnable) {
		// Returning here shows nothing and never runs adClosedRunnable, so a caller waiting for
		// the close callback gets none.
		if (activity.isFinishing())
			return;

		final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.ads_self_interstitial, null);
		dlg.setContentView(view);

		LinearLayout layout = view.findViewById(R.id.dlgView);
		if (SHOW_SELF_AD)
			try {
				int paddingX = DIM.px(activity, 0f);
				selfAdView = new SelfAdView(activity);
				selfAdView.setPadding(paddingX, 0, paddingX, 0);
				AMH.PlayCampaignParameters playCampaignParameters =
						new AMH.PlayCampaignParameters(activity, "WhatsNew SelfAd");

				selfAdView.addJavascriptInterface(selfAdView.new JsInterface(activity, layout, playCampaignParameters));

				TextView tv = new TextView(activity);
				selfAdView.appendThemeFontColor(tv.getCurrentTextColor());
				selfAdView.appendPurchasedAdRemoval(InAppBillingHelper.knownPurchasedNoAds());

				selfAdView.showExtraContentIfError(true);
				selfAdView.appendTo(layout, false, paddingX);
			} catch (Throwable e) {
				// Any Throwable while building the ad view, including an Error, falls back to a
				// plain link button in the same container.
				SelfAdView.addAllAppsLinkButton(layout);
			}
		// Captured so the dismiss listener can tell whether a later show has replaced the static
		// field in the meantime.
		final SelfAdView shownSelfAdView = selfAdView;

		Button button = view.findViewById(R.id.acceptButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		if (BaseActivity.isDebugDialogEnabled(activity))
			button.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					((BaseActivity) activity).showDebugDialog();
					return false;
				}
			});

		// Only a cancel (button or back) runs the callback; calling dismiss directly closes the
		// dialog without it.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				adClosedRunnable.run();
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (selfAdView == shownSelfAdView)
					selfAdView = null;
			}
		});

		try {
			dlg.show();
			button.requestFocus();
		} catch (Throwable e) {
			D.e("e=" + e);
			// Rethrown after logging, so a failed show reaches the caller and the callback is
			// never run.
			throw e;
		}
	}
}
