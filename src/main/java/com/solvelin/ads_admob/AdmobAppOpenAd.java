/*
 * Wraps one app open ad from the Google Mobile Ads SDK behind the Ad interface. loadAd starts an
 * asynchronous load. On success the callback stores the ad and its load time and routes
 * full-screen events to the AdListener, so the listener must be set before loading. isLoaded
 * accepts a stored ad only within four hours of loading, and showing clears the stored ad, so a
 * new loadAd is needed after each show.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AdmobAppOpenAd implements Ad {
    private AdListener adListener;
    private AppOpenAd ad = null;
    /**
     * Wall-clock milliseconds of the last successful load, or 0 before any; isLoaded also requires
     * ad to be non-null, so the 0 is never used on its own.
     */
    private long loadTime = 0;
    String adCode;

    AdmobAppOpenAd(Context context, String adCode) {
        this.adCode = adCode;
    }

    @Override
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd(Context context) {
        // A null code raises an Error here, before the SDK is called, rather than arriving as a
        // load-failure callback.
        if (adCode == null) {
            throw new Error("Invalid adCode=" + adCode);
        }
        // Requests portrait orientation only. The outcome arrives later on one of the two callback
        // methods below, not as a return value.
        AppOpenAd.load(context, adCode, AdmobAdsPlatform.getNewRequest(context),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(final AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        loadTime = (new Date()).getTime();
                        // loadTime is set first, so the age check in isLoaded measures this ad.
                        AdmobAppOpenAd.this.ad = ad;
                        AdmobAppOpenAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // A show failure is reported through onAdFailedToLoad, with the
                                // SDK code translated by getAdsPlatformErrorCode.
                                adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when an app open ad has been displayed.
                                AdmobAppOpenAd.this.ad = null;
                                // ad is cleared before the listener is notified, so isLoaded is
                                // already false when onAdOpened runs.
                                adListener.onAdOpened();
                            }
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when an app open ad has been dismissed.
                                adListener.onAdClosed();
                            }
                            @Override
                            public void onAdImpression() {
                                // Called when an app open ad has recorded an impression.
                            }
                            @Override
                            public void onAdClicked() {
                                // Clicks are forwarded as onAdLeftApplication.
                                adListener.onAdLeftApplication();
                            }
                        });
                        // Runs after the content callback is attached, so a show started from the
                        // listener already reports its events.
                        adListener.onAdLoaded();
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
                    }
                }
        );
    }

    /**
     * Check if ad been fetched && ad was loaded during the last n hours.
     */
    @Override
    public boolean isLoaded() {
        // With 4 hours the limit is 4 * 3600000 = 14400000 ms. An ad loaded 5 hours ago (18000000
        // ms) fails the check even though ad is still set.
        return ad != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    @Override
    public void show(Activity activity) {
        // Needs a stored ad; ad is null before the first successful load and again after each
        // show.
        ad.show(activity);
    }

    @Override
    public String getAnalyticsAdInfo() {
        String adCodePart = adCode;
        // Only codes longer than 32 characters are shortened, to the two characters at indexes 28
        // and 29. Shorter codes are appended whole, and a null code gives AAOnull.
        if (adCode != null && adCode.length() > 32)
            adCodePart = adCode.substring(28, 30);
        return "AAO" + adCodePart;
    }

    @Override
    public String getAdUnitId() {
        // Reads from the stored ad, so it needs an ad that has loaded and not yet been shown.
        return ad.getAdUnitId();
    }

    /**
     * Check if loadTime was less than n hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Uses the device clock, so if the clock moves backwards the difference turns negative and
        // the ad counts as fresh.
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    @Override
    public boolean isSlow() {
        // Returning false marks this format as fast to load; the interstitial and rewarded
        // wrappers return true.
        return false;
    }


}
