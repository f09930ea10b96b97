/*
 * Interstitial ad that counts as loaded at once and is shown through DialogSelfAd, reporting load,
 * open and close to the listener.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;

public class SelfInterstitialAd implements Ad {

    /* Constructor */

    SelfInterstitialAd() {
    }


    /* Fields */

    private AdListener adListener;


    /* Implementations */

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(Context context) {
        // The listener must be set first, or this throws NullPointerException; loading is reported
        // synchronously.
        adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return true;
    }

    public void show(Activity activity) {
        DialogSelfAd.show(activity, new Runnable() {

            public void run() {
                adListener.onAdClosed();
            }
        });
        // Opened is reported after show returns, even when the dialog was skipped because the
        // activity is finishing.
        adListener.onAdOpened();
    }

    public String getAnalyticsAdInfo() {
        return "SI";
    }

    public String getAdUnitId() {
        return null;
    }

    public boolean isSlow() {
        return false;
    }
}
