/*
 * A plain stand-in for the app's in-app billing helper over Google Play Billing (no Maven registry
 * serves it), with only the members the app calls. No network and no store: nothing was bought, and
 * a purchase can't be made.
 */
package com.solvelin.appsupport.payment;

public class InAppBillingHelper {

    /** Whether the purchase of the "no ads" product is known: never here. */
    public static boolean knownPurchasedNoAds() {
        return false;
    }
}
