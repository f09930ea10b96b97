package com.solvelin.ads;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads resource strings from a given context by providing just a name
 */
public class Helper {

    /** @return the string value of a string resource requested by it's resource name
     * @throws Error when the key is null, the resource is missing or its value is empty
     */
    public static String getAdCodeString(Context context, String adCodeKey) {
        // a null key yields id 0, which is rejected below
        int adCodeResId = adCodeKey == null ? 0 : getStringResourceId(context, adCodeKey);
        // Resources.getIdentifier returns 0 when no resource has this name, so 0 here means a null
        // key or a missing resource.
        if (adCodeResId == 0) {
            throw new Error("Invalid adCodeResId=" + adCodeResId + " for adCodeKey=" + adCodeKey);
        }
        String adCode = context.getString(adCodeResId);
        // An empty resource string is rejected the same way as a missing one.
        if (adCode == null || adCode.length() == 0) {
            throw new Error("Invalid adCode=" + adCode);
        }
        return adCode;
    }

    /** @return id of a string resource or 0 */
    private static int getStringResourceId(Context context, String key) {
        return getResourceId(context, key, "string");
    }


    /** @return id of the named resource of the given type or 0 */
    private static int getResourceId(Context context, String resourceName, String resourceType) {
        // A null name counts as "not found" (0) instead of throwing, so callers need only one
        // check.
        if (resourceName == null) {
            return 0;
        }
        if (context == null) {
            throw new Error("invalid context=" + context);
        }
        if (resourceType == null) {
            throw new Error("invalid type=" + resourceType);
        }
        Resources r = context.getResources();
        if (r == null) {
            throw new Error("invalid resources=" + r);
        }
        // The lookup is limited to resources in the app's own package.
        return r.getIdentifier(resourceName, resourceType, context.getPackageName());
    }


}
