package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalvotec.debug.D;

/**
 * Wraps one AdMob interstitial ad. It is cleared once shown, and unlike the app-open ad it never
 * expires.
 */
public class AdmobInterstitialAd implements Ad {
	String adCode;
	private AdListener adListener;

	private InterstitialAd ad;

    AdmobInterstitialAd(Context context, String adCode) {
		this.adCode = adCode;
    }


	@Override
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}


	@Override
	public void loadAd(Context context) {
		// adCode is passed to the SDK unchecked. The listener must be set before loading, since
		// every callback calls it.
		InterstitialAd.load(context, adCode, AdmobAdsPlatform.getNewRequest(context), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				// The ad reference will be null until
				// an ad is loaded.
				ad = interstitialAd;

				// The content callback is attached before the listener learns of the load, so a
				// show started from onAdLoaded still reports its events.
				ad.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// Called when fullscreen content failed to show.
						adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Called when fullscreen content is shown.
						// Make sure to set your reference to null so you don't
						// show it a second time.
						ad = null;
						// The ad is already null at this point, so isLoaded() returns false inside
						// onAdOpened.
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
				// Handle the error
				D.w("Err: #" + loadAdError.getCode() + ", " + loadAdError.getMessage());
				// A failed load also discards any ad loaded earlier by this object.
				ad = null;
				adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
			}
		});
	}

	
	@Override
	public boolean isLoaded() {
		// Stays true indefinitely until the ad is shown or a later load fails.
		return ad != null;
	}
	
	
	@Override
	public void show(Activity activity) {
        // Throws NullPointerException unless isLoaded() is true.
        ad.show(activity);
	}


	@Override
	public String getAnalyticsAdInfo() {
		String adCodePart = adCode;
		// Long ad codes are cut to the two characters at index 28–29 for analytics.
		if (adCode != null && adCode.length() > 32)
			adCodePart = adCode.substring(28, 30);
		return "AIN" + adCodePart;
	}

	@Override
	public String getAdUnitId() {
		// Throws once the ad has been shown or a load has failed.
		return ad.getAdUnitId();
	}

	@Override
	public boolean isSlow() {
		return true;
	}
}
