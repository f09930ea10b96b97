/*
 * Shows a full-screen, non-cancellable start page that must be accepted before onFinishRunnable
 * runs. Its privacy-policy and terms buttons open web dialogs. The accept button records consent
 * with updatePPConsent(true) and, inside AH.runOnUI, either shows an install interstitial and
 * finishes when that ad ends, or finishes at once. If the activity is already finishing or
 * destroyed, nothing is shown.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogConsent
{

	public static void show(final BaseActivity activity, Runnable1<LinearLayout> onAdConsent, final Runnable onFinishRunnable)
	{
		// The start_screen layout must contain every id looked up below, since each findViewById
		// result is used directly.
		final ExtDialog dlg=new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);

		LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout=inflater.inflate(R.layout.start_screen, null);
		dlg.setContentView(dialogLayout);

		// set text
		TextView infoView=(TextView) dialogLayout.findViewById(R.id.dlgInfoView);
		// The app title is substituted into the thank-you string's format placeholder.
		infoView.setText(activity.getString(R.string.t_Thank_you_for_installing_X, activity.getString(R.string.t_app_title)));

		Button privacyPolicyButton=(Button) dialogLayout.findViewById(R.id.privacyPolicyButton);
		privacyPolicyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				A.sendBehaviorEvent("privacy_policy", "opened_from_button");
				DialogWebview.showPrivacyPolicy(activity, null);
			}
		});

		Button termsOfServiceButton=(Button) dialogLayout.findViewById(R.id.termsOfServiceButton);
		termsOfServiceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				A.sendBehaviorEvent("terms_of_service", "opened_from_button");
				DialogWebview.showTermsOfService(activity, null);
			}
		});

		// Long-pressing the terms button opens the debug dialog only when isDebugDialogEnabled
		// allows it. Returning false leaves the long press unconsumed.
		if (BaseActivity.isDebugDialogEnabled(activity))
			termsOfServiceButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					activity.showDebugDialog();
					return false;
				}
			});

		Button acceptButton=(Button) dialogLayout.findViewById(R.id.acceptButton);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Hiding the layout before the ad/finish step removes the buttons at once, so
					// the accept button cannot be tapped a second time while that step runs.
					dialogLayout.setVisibility(View.GONE);

					// consent accepted
					activity.app.updatePPConsent(true);
					A.sendBehaviorEvent("privacy_policy", "accepted");
					AH.runOnUI(new Runnable()
					{
						@Override
						public void run()
						{
							// install interstitial ad
							if(activity.app.hasInstallInterstitialAds)
							{
								// The one-shot listener is registered before the ad is requested,
								// so it is already in place when the interstitial finishes. The
								// dialog stays up behind the ad and is dismissed only then,
								// followed by onFinishRunnable and the open-ad preload.
								activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener()
								{
									@Override
									public void onBeforeInterstitialAdFinished()
									{
										// install ad finished
										dlg.dismiss();
										onFinishRunnable.run();

										// preload open ad
										activity.app.preloadAppOpenAd(activity);
									}
								});

								// The ad manager is initialized before its field is read on the
								// next line.
								activity.app.initAdManager();
								activity.app.adManager.showInterstitialAdWithProgressSafe(activity, activity.app.getNewAdInfo(AdType.Interstitial, true, false), activity.interstitialAdEventsListener);
							}
							else
							{
								dlg.dismiss();
								onFinishRunnable.run();
							}

						}
					});
				}
				catch(Throwable e)
				{
					// Any Throwable from the accept path is caught and logged here, so it does not
					// propagate out of the click handler.
					D.e("e=" + e);
					e.printStackTrace();
				}
			}
		});

		// show dialog
		dlg.setCancelable(false);
		// A finishing or destroyed activity cannot host the dialog. Instead an Error is passed to
		// A.sendNonFatalException, and onFinishRunnable is not run on this path.
		if (activity.isFinishingOrDestroyed())
			A.sendNonFatalException(new Error("consent skipped due to closed activity"));
		else {
			dlg.show();
			// Giving the accept button focus makes key navigation start there.
			acceptButton.requestFocus();
			A.sendBehaviorEvent("install_page", "show");
		}
	}

}
