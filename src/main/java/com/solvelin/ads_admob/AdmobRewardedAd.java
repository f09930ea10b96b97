/*
 * Adapts a Google Mobile Ads rewarded ad to the Ad interface. loadAd requests an ad
 * asynchronously. On success the ad is stored and its full-screen events are forwarded to the
 * AdListener; on failure the stored ad is cleared and the error code is translated. show attaches
 * a reward listener that turns the SDK's earned-reward event into onRewarded, and the ad reference
 * is dropped once the ad is displayed, so each loaded ad serves one show.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobRewardedAd implements Ad {
	String adCode;
	/**
	 * Must be set through setAdListener before loadAd, because every callback calls it without a
	 * null check.
	 */
	AdListener adListener;

	private RewardedAd ad;

    AdmobRewardedAd(Context context, String adCode) {
		this.adCode = adCode;
    }


	@Override
	public void setAdListener(final AdListener adListener) {
		this.adListener = adListener;
	}


	@Override
	public void loadAd(Context context) {
		// The result arrives later on one of the callbacks below. If loadAd is called again before
		// then, the last successful result overwrites ad.
		RewardedAd.load(context,
				adCode, AdmobAdsPlatform.getNewRequest(context),
				new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd rewardedAd) {
						ad = rewardedAd;

						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							// A failure to display is reported as onAdFailedToLoad, with the
							// translated code.
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when fullscreen content failed to show.
								adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
							}

							// ad is cleared before onAdOpened, so isLoaded returns false from then
							// on and a new loadAd is needed.
							@Override
							public void onAdShowedFullScreenContent() {
								// Called when fullscreen content is shown.
								// Make sure to set your reference to null so you don't
								// show it a second time.
								ad = null;
								adListener.onAdOpened();
							}

							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when fullscreen content is dismissed.
								adListener.onAdClosed();
							}
							@Override
							public void onAdClicked() {
								adListener.onAdLeftApplication();
							}
							@Override
							public void onAdImpression() {
								// Called when an impression is recorded for an ad.
							}
						});
						adListener.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						D.w("loadAdError=" + loadAdError);
						// Clearing ad makes isLoaded false even if an earlier load had succeeded.
						ad = null;
						adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
					}
				});
	}

	
	@Override
	public boolean isLoaded() {
		return ad != null;
	}

	@Override
	public void show(Activity activity) {
		// Requires isLoaded to be true. onRewarded fires only when the SDK reports the reward,
		// separately from onAdOpened and onAdClosed.
		ad.show(activity, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem rewardItem) {
				adListener.onRewarded();
			}
		});
	}


	@Override
	public String getAnalyticsAdInfo() {
		String adCodePart = adCode;
		// For a 40-character code the result is ARW plus the characters at indexes 28 and 29;
		// codes of 32 characters or fewer are appended whole.
		if (adCode != null && adCode.length() > 32)
			adCodePart = adCode.substring(28, 30);
		return "ARW" + adCodePart;
	}

	@Override
	public String getAdUnitId() {
		return ad.getAdUnitId();
	}

	@Override
	public boolean isSlow() {
		// Returning true marks rewarded ads as slow to load.
		return true;
	}
}
