package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Provides interface for creating ads, enumerating supported formats and setting up ads code
 */
public interface AdsPlatform {
    /**
     * Platform-neutral error codes. AdmobAdsPlatform.getAdsPlatformErrorCode maps AdMob codes onto
     * these and passes any other code through unchanged.
     */
    int ERROR_CODE_INTERNAL_ERROR = 0;
    int ERROR_CODE_INVALID_REQUEST = 1;
    int ERROR_CODE_NETWORK_ERROR = 2;
    int ERROR_CODE_NO_FILL = 3;

    boolean DEBUG_ADS = false;

    /** true when ads service client library was successfully initialized */
    boolean initialize(Context context);

    /**
     * Each call builds a new, unloaded ad. Set its listener before calling loadAd().
     */
    Ad getNewInterstitialAd(Context context, String adCode);

    Ad getNewRewardedAd(Context context, String adCode);

    Ad getNewAppOpenAd(Context context, String adCode);

    /** Whether the platform supports the given type of ad */
    boolean hasAdType(AdType adType);

    /** @return resource key associated with the specified ad type and used in this platform */
    String getAdCodePlatformKey(AdType adType);

    /** the platform wants to show ads only when it's forced to */
    boolean onlyShowWhenForced();


    void onStart(Activity activity);

    void onStop(Activity activity);

}
