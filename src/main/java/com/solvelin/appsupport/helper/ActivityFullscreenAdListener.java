/*
 * Passes each interstitial callback from FullscreenAd on to the BaseActivity it holds. It also
 * lets a caller register a one-shot hook that runs just before the activity is told the ad
 * finished.
 */
package com.solvelin.appsupport.helper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ads.FullscreenAd;

public class ActivityFullscreenAdListener implements FullscreenAd.FullscreenAdListener {

    /**
     * Every callback dereferences this field, so it must be non-null before the ad reports any
     * event; setActivity can swap it later.
     */
    private BaseActivity activity;

    private OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener;

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    // constructor
    public ActivityFullscreenAdListener(BaseActivity activity) {
        this.activity = activity;
    }

    // region ...INTERSTITIAL LISTENER
    @Override
    public boolean onInterstitialAdBeforeOpened() {
        return activity.onInterstitialAdBeforeOpened();
    }
    @Override
    public void onInterstitialAdOpened() {
        activity.onInterstitialAdOpened();
    }
    @Override
    public void onInterstitialAdLeftApplication(String reason, int count) {
        activity.onInterstitialAdLeftApplication(reason, count);
    }
    @Override
    public void onInterstitialAdFinished(int count) {
        // The hook runs before the activity's finish handler and is cleared afterward, so a later
        // finish does not run it again.
        if (onBeforeInterstitialAdFinishedListener != null) {
            onBeforeInterstitialAdFinishedListener.onBeforeInterstitialAdFinished();
            onBeforeInterstitialAdFinishedListener = null;
        }
        activity.onInterstitialAdFinished(count);
    }

    @Override
    public void onInterstitialAdRewarded() {
        activity.onInterstitialAdRewarded();
    }
    // endregion

    public void runOnceOnBeforeInterstitialAdFinishedListener(OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener) {
        // Registering again before the ad finishes replaces the earlier hook, so only the latest
        // one runs.
        this.onBeforeInterstitialAdFinishedListener = onBeforeInterstitialAdFinishedListener;
    }

    public interface OnBeforeInterstitialAdFinishedListener {
        void onBeforeInterstitialAdFinished();
    }
}
