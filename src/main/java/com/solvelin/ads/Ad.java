package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

public interface Ad {
    /** Sets listener; should be called before loadAd() */
    void setAdListener(AdListener adListener);

    /** Load ad producer method. It is using already set listener. */
    void loadAd(Context context);

    /** Useful for checking if we should show an ad without trying to load it again */
    boolean isLoaded();

    /**
     * Callers should check isLoaded() first, because the AdMob implementations call the loaded ad
     * without a null check.
     */
    void show(Activity activity);

    String getAnalyticsAdInfo();

    String getAdUnitId();

    boolean isSlow();
}
