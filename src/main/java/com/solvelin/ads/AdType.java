package com.solvelin.ads;

/**
 * The kinds of full-screen ads the platforms make (AdsPlatform.getNewRewardedAd,
 * getNewAppOpenAd, getNewInterstitialAd).
 */
public enum AdType {
    Rewarded,
    AppOpen,
    Interstitial
}
