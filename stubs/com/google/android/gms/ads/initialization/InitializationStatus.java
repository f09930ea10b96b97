/*
 * A plain stand-in for the Google Mobile Ads SDK (no Maven registry serves it), with only the members
 * the app calls. No network: the state of the SDK's start, which the stand-in tells nothing about.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
