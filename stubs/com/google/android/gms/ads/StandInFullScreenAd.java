/*
 * Part of the plain stand-in for the Google Mobile Ads SDK (no Maven registry serves it), not an SDK
 * class: what the stand-in full-screen ads (interstitial, rewarded, rewarded interstitial, app open)
 * share. No network. A load completes on the main looper with an ad for any non-empty
 * ad unit id (unless a test says the network has none: setNoFill); show() reports the ad shown, the
 * reward of a rewarded ad, and the ad dismissed, as if the user had closed it at once.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private static boolean noFill;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    /** For tests only: the ad network has no ad to give (no fill), so every load fails. */
    public static void setNoFill(boolean noFill) {
        StandInFullScreenAd.noFill = noFill;
    }

    /** Completes a load of ad on the main looper: loaded, or an invalid request for an empty ad unit id, or no fill. */
    protected static <AdT extends StandInFullScreenAd> void postLoad(final AdT ad, final AdLoadCallback<? super AdT> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad.getAdUnitId() == null || ad.getAdUnitId().isEmpty())
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id"));
                else if (noFill)
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"));
                else
                    callback.onAdLoaded(ad);
            }
        });
    }

    /** Reports the ad shown, then earned (when rewardListener is given), then dismissed, on the main looper. */
    protected void postShow(final OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null)
                    callback.onAdShowedFullScreenContent();
                if (rewardListener != null)
                    rewardListener.onUserEarnedReward(new RewardItem() {});
                if (callback != null)
                    callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
