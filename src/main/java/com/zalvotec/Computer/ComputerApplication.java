/*
 * Supplies ad unit codes to the inherited application framework: for Admob it appends a suffix
 * chosen by ad type to the Admob prefix, and for other platforms it returns null.
 */
package com.zalvotec.Computer;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;
import com.zalvotec.AnyFileManager.activity.AnyApplication;

public class ComputerApplication<S extends TabbedBaseApplicationState> extends AnyApplication {

	@Override
	public String getAdCodeString(BaseApplication.AdsPlatformType adsPlatformType, AdType adType, boolean alternate) {
		if (adsPlatformType == BaseApplication.AdsPlatformType.Admob) {
			String admobCodePref = getAdmobCodePref();
			// Interstitials pick their suffix by the alternate flag, and ad types other than the
			// three handled throw an Error.
			if (adType == AdType.Rewarded)
				return admobCodePref + "REWARDED_AD_UNIT_ID";
			else if (adType == AdType.AppOpen)
				return admobCodePref + "APP_OPEN_AD_UNIT_ID";
			else if (adType == AdType.Interstitial)
				return alternate ? admobCodePref + "INTERSTITIAL_ALT_AD_UNIT_ID" : admobCodePref + "INTERSTITIAL_AD_UNIT_ID";
			else
				throw new Error("Unsupported adType=" + adType);
		} else
			return null;
	}

}
