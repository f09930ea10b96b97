/*
 * A plain stand-in for the Google Mobile Ads SDK (no Maven registry serves it), with only the members
 * the app calls. No network: a request carries nothing; its error codes are the SDK's.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.zalvotec.debug.D;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Whether the device is among the test devices of MobileAds' request configuration, which names
     * a device by the upper-case MD5 hex of its Android id.
     */
    public boolean isTestDevice(Context context) {
        String md5 = D.getMd5AndroidId(context);
        return md5 != null && MobileAds.getRequestConfiguration().getTestDeviceIds().contains(md5);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
