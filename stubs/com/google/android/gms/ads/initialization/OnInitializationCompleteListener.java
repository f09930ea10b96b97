/*
 * A plain stand-in for the Google Mobile Ads SDK (no Maven registry serves it), with only the members
 * the app calls. No network: the end of MobileAds.initialize().
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
