/*
 * A plain stand-in for the Google Mobile Ads SDK (no Maven registry serves it), with only the members
 * the app calls. No network: the reward of a shown rewarded ad.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
