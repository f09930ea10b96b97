/*
 * Binds the ads abstraction to the Google Mobile Ads SDK. It starts the SDK, hands out ad objects
 * of three formats, chooses the string resource names that hold ad unit codes, and translates SDK
 * error codes into the AdsPlatform constants. initialize should run before any ad is requested,
 * because it also installs the test-device request configuration that later requests use. The ad
 * classes in this package call back into getNewRequest and getAdsPlatformErrorCode while loading.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Arrays;

public class AdmobAdsPlatform implements AdsPlatform {
    /**
     * Static, so it is shared by every instance; it is written only by initialize and stays false
     * until then.
     */
    private static boolean requestAsTestDevice;

    // Option to enable testing on test devices
    boolean REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES = true;

    @Override
    public boolean initialize(Context context) {
        try {
            // The completion listener is empty, so initialize returns true as soon as the call is
            // issued, without waiting for the SDK to report readiness.
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            // Mutes ad audio app-wide for ads shown after this call.
            MobileAds.setAppMuted(true);

            // Both conditions must hold: the instance flag can turn the test-device path off even
            // when D.isDebugDevice is true.
            requestAsTestDevice = D.isDebugDevice && REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES;
            if (requestAsTestDevice) {
                // register this device as a test device by its hashed Android id
                String DEVICE_ID = D.getMd5AndroidId(context);
                RequestConfiguration.Builder requestConfiguration =
                        new RequestConfiguration.Builder();
                // A one-element list, so only this device is registered; setRequestConfiguration
                // replaces any configuration set earlier through MobileAds.
                requestConfiguration.setTestDeviceIds(Arrays.asList(DEVICE_ID));
                MobileAds.setRequestConfiguration(requestConfiguration.build());
            }

            return true;

        } catch (Throwable ex) {
            // Any throwable from SDK setup, Errors included, is caught, so a failed start returns
            // false instead of crashing; the exception is also passed to A.sendNonFatalException.
            ex.printStackTrace();
            A.sendNonFatalException(ex);
            return false;
        }
    }

    @Override
    public Ad getNewInterstitialAd(Context context, String adCode) {
        return new AdmobInterstitialAd(context, adCode);
    }

    @Override
    public Ad getNewRewardedAd(Context context, String adCode) {
        return new AdmobRewardedAd(context, adCode);
    }

    @Override
    public Ad getNewAppOpenAd(Context context, String adCode) {
        return new AdmobAppOpenAd(context, adCode);
    }

    @Override
    public String getAdCodePlatformKey(AdType adType) {
        // Maps each named type to a string resource name that Helper.getAdCodeString can resolve
        // to the ad unit code. Because useGoogleTestIds returns true, the test names are chosen;
        // for example Interstitial yields admobTestFsCode rather than ad_fs_code.
        if (adType == AdType.Rewarded)
            return useGoogleTestIds() ? "admobTestRwCode" : "adRwCode";
        else if (adType == AdType.Interstitial)
            return useGoogleTestIds() ? "admobTestFsCode" : "ad_fs_code";
        else if (adType == AdType.AppOpen)
            return useGoogleTestIds() ? "admobTestApOpCode" : "adApOpCode";
        // Reached for any other AdType, and for null, since null matches none of the comparisons.
        throw new Error("Unsupported adType=" + adType);
    }

    @Override
    public boolean hasAdType(AdType adType) {
        // Answers true for every AdType, null included.
        return true;
    }

    public static AdRequest getNewRequest(Context context) {
        AdRequest ad = new AdRequest.Builder().build();
        ad.isTestDevice(context);
        return ad;
    }

    /**
     * Tests each AdRequest error constant in turn and returns the matching AdsPlatform constant,
     * so AdRequest.ERROR_CODE_NO_FILL becomes ERROR_CODE_NO_FILL (3). A code that matches none of
     * the four is returned unchanged, so callers may see values outside 0 to 3.
     */
    public static int getAdsPlatformErrorCode(int admobErrorCode) {
        return
                (admobErrorCode == AdRequest.ERROR_CODE_NO_FILL) ? ERROR_CODE_NO_FILL :
                        (admobErrorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) ? ERROR_CODE_NETWORK_ERROR :
                                (admobErrorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) ? ERROR_CODE_INVALID_REQUEST :
                                        (admobErrorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) ? ERROR_CODE_INTERNAL_ERROR :
                                                admobErrorCode;
    }

    /**
     * The lifecycle hooks required by AdsPlatform do nothing for this SDK.
     */
    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onStop(Activity activity) {}

    @Override
    public boolean onlyShowWhenForced() {
        // Returning false lets callers show these ads without being forced.
        return false;
    }

    /**
     * Returns true if we should always use the google test ad codes.
     */
    private boolean useGoogleTestIds() {
        return true;
    }
}
