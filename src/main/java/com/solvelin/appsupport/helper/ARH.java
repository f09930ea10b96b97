package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Helper for the screen configuration that the app's resources are chosen for.
 */
public class ARH {

    /**
     * The screen density (dpi) whose resources the APK gives this device, e.g. 320 for xhdpi.
     */
    public static int getApkResolutionVersion(Context context) {
        return context.getResources().getConfiguration().densityDpi;
    }

    /**
     * The screen size class: "small", "normal", "large", "xlarge" or "undefined".
     */
    public static String getConfigurationScreenSizeName(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }
}
