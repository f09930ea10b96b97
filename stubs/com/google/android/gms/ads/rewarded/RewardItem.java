/*
 * A plain stand-in for the Google Mobile Ads SDK (no Maven registry serves it), with only the members
 * the app calls. No network: the reward of a rewarded ad, whose type and amount the app doesn't read.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
