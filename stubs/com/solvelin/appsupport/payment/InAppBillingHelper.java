/*
 * A plain stand-in for the app's in-app billing helper over Google Play Billing (no Maven registry
 * serves it), with only the members the app calls. No network and no store: nothing was bought, and
 * a purchase can't be made. Only a test may say otherwise, by its own call of setKnownPurchasedNoAds.
 */
package com.solvelin.appsupport.payment;

public class InAppBillingHelper {
    private static boolean knownPurchasedNoAds;

    /** Whether the purchase of the "no ads" product is known. */
    public static boolean knownPurchasedNoAds() {
        return knownPurchasedNoAds;
    }

    /** For tests only. */
    public static void setKnownPurchasedNoAds(boolean purchased) {
        knownPurchasedNoAds = purchased;
    }
}
