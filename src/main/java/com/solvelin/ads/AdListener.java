package com.solvelin.ads;

/**
 * Events of one ad, sent by its Ad implementation. Override the ones you need; the others do
 * nothing.
 */
public abstract class AdListener {
    public void onAdLoaded() {}

    /** @param errorCode one of AdsPlatform.ERROR_CODE_*, or the platform's own code; also sent when a loaded ad fails to show */
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdClosed() {}

    /** The user clicked the ad, which takes him out of the app */
    public void onAdLeftApplication() {}

    /** The user earned the reward of a rewarded ad */
    public void onRewarded() {}
}
