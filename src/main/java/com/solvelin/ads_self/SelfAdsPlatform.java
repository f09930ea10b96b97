/*
 * Ad platform adapter for in-house ads that needs no setup or lifecycle work and offers only an
 * interstitial. onlyShowWhenForced returns true.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;

public class SelfAdsPlatform implements AdsPlatform {

    public boolean initialize(Context context) {
        return true;
    }

    public void onStart(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    public boolean onlyShowWhenForced() {
        return true;
    }

    public String getAdCodePlatformKey(AdType type) {
        return null;
    }

    /**
     * Only Interstitial reports true; AppOpen, Rewarded and any other type fall through to false.
     */
    public boolean hasAdType(AdType adType) {
        if (adType == AdType.Interstitial)
            return true;
        if (adType == AdType.AppOpen)
            return false;
        if (adType == AdType.Rewarded)
            return false;
        return false;
    }

    public Ad getNewInterstitialAd(Context context, String adUnitId) {
        return new SelfInterstitialAd();
    }

    /**
     * Returns an interstitial even though hasAdType reports AppOpen as unsupported.
     */
    public Ad getNewAppOpenAd(Context context, String adUnitId) {
        return new SelfInterstitialAd();
    }

    public Ad getNewRewardedAd(Context context, String adUnitId) {
        // Callers asking for a rewarded ad get null and must check for it.
        return null;
    }
}
