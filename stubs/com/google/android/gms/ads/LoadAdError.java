/*
 * A plain stand-in for the Google Mobile Ads SDK (no Maven registry serves it), with only the members
 * the app calls. No network: the error of a failed load.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
