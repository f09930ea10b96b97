package com.zalvotec.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads.Helper;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.components.ExtDialog;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's ad manager (BaseApplication.adManager): loads a full-screen ad through the ad platforms
 * in order - AdMob first, then the self ads, which take part only in forced requests - shows it over
 * the activity and reports it to a FullscreenAdListener.
 */
public class FullscreenAd {

	/** Events of a request to show a full-screen ad. */
	public interface FullscreenAdListener {
		/** @return false to not show the loaded ad; the request then finishes */
		boolean onInterstitialAdBeforeOpened();
		void onInterstitialAdOpened();
		/** The user clicked the ad; reason names the ad, count is the number of ads shown so far */
		void onInterstitialAdLeftApplication(String reason, int count);
		/** The request ended: the ad was closed, or none could be shown */
		void onInterstitialAdFinished(int count);
		void onInterstitialAdRewarded();
	}

	/** What to show (BaseApplication.getNewAdInfo). */
	public static class AdInfo {
		public final AdType adType;
		/** Platforms that show ads only when forced (the self ads) take part too */
		public final boolean forced;
		/** The app's string resource name of the AdMob ad code, or null for the platform's own */
		public final String admobAdCodeKey;

		public AdInfo(AdType adType, boolean forced, String admobAdCodeKey) {
			this.adType = adType;
			this.forced = forced;
			this.admobAdCodeKey = admobAdCodeKey;
		}
	}

	private final ArrayList<AdsPlatform> platforms = new ArrayList<>();
	/** Ads loaded ahead (preloadAdSafe), taken by the next request of their type */
	private final HashMap<AdType, Ad> preloadedAds = new HashMap<>();
	/** Ads shown since the start */
	private int count;

	public FullscreenAd(Context context) {
		for (AdsPlatform platform : new AdsPlatform[]{new AdmobAdsPlatform(), new SelfAdsPlatform()})
			if (platform.initialize(context))
				platforms.add(platform);
	}

	/**
	 * Loads an ad of adInfo (a preloaded one if it is loaded), with a progress indicator while a slow
	 * ad loads, and shows it. The listener always hears onInterstitialAdFinished at the end, also when
	 * no platform had an ad; nothing is thrown to the caller.
	 */
	public void showInterstitialAdWithProgressSafe(Activity activity, AdInfo adInfo, FullscreenAdListener listener) {
		Request request = new Request(activity, adInfo, listener);
		try {
			Ad ad = preloadedAds.remove(adInfo.adType);
			if (ad != null && ad.isLoaded()) {
				request.ad = ad;
				ad.setAdListener(request);
				request.onAdLoaded();
			} else
				request.loadNext();
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			request.finish();
		}
	}

	/** Starts loading an ad of adInfo from the first platform that has one, for a later request. */
	public void preloadAdSafe(Context context, AdInfo adInfo) {
		try {
			for (AdsPlatform platform : platforms)
				if (takesPart(platform, adInfo)) {
					Ad ad = getNewAd(context, platform, adInfo);
					ad.setAdListener(new AdListener() {});
					preloadedAds.put(adInfo.adType, ad);
					ad.loadAd(context);
					return;
				}
		} catch (Throwable e) {
			A.sendNonFatalException(e);
		}
	}

	private static boolean takesPart(AdsPlatform platform, AdInfo adInfo) {
		return platform.hasAdType(adInfo.adType) && (adInfo.forced || !platform.onlyShowWhenForced());
	}

	/** A new ad of the platform, with its ad code read from the string resource that names it (none for a platform without codes). */
	private static Ad getNewAd(Context context, AdsPlatform platform, AdInfo adInfo) {
		String adCodeKey = platform instanceof AdmobAdsPlatform && adInfo.admobAdCodeKey != null ? adInfo.admobAdCodeKey : platform.getAdCodePlatformKey(adInfo.adType);
		String adCode = adCodeKey == null ? null : Helper.getAdCodeString(context, adCodeKey);
		switch (adInfo.adType) {
			case Rewarded:
				return platform.getNewRewardedAd(context, adCode);
			case AppOpen:
				return platform.getNewAppOpenAd(context, adCode);
			default:
				return platform.getNewInterstitialAd(context, adCode);
		}
	}

	/** One request: tries the platforms in turn until one shows an ad. */
	private class Request extends AdListener {
		final Activity activity;
		final AdInfo adInfo;
		final FullscreenAdListener listener;
		int platformIndex;
		Ad ad;
		ExtDialog progress;
		boolean opened, finished;

		Request(Activity activity, AdInfo adInfo, FullscreenAdListener listener) {
			this.activity = activity;
			this.adInfo = adInfo;
			this.listener = listener;
		}

		/** Loads the ad of the next platform that takes part, or finishes when none is left. */
		void loadNext() {
			while (platformIndex < platforms.size()) {
				AdsPlatform platform = platforms.get(platformIndex++);
				if (!takesPart(platform, adInfo))
					continue;
				try {
					ad = getNewAd(activity, platform, adInfo);
					ad.setAdListener(this);
					if (ad.isSlow())
						showProgress();
					ad.loadAd(activity);
					return;
				} catch (Throwable e) {
					A.sendNonFatalException(e);
				}
			}
			finish();
		}

		void showProgress() {
			if (progress != null)
				return;
			progress = new ExtDialog(activity);
			progress.setContentView(new ProgressBar(activity));
			progress.setCancelable(false);
			progress.show();
		}

		void finish() {
			if (progress != null)
				progress.dismiss();
			progress = null;
			if (finished)
				return;
			finished = true;
			listener.onInterstitialAdFinished(count);
		}

		@Override
		public void onAdLoaded() {
			if (progress != null)
				progress.dismiss();
			progress = null;
			try {
				if (listener.onInterstitialAdBeforeOpened()) {
					ad.show(activity);
					return;
				}
			} catch (Throwable e) {
				A.sendNonFatalException(e);
			}
			finish();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			D.w("errorCode=" + errorCode + " ad=" + ad.getAnalyticsAdInfo());
			if (!opened)
				loadNext();
		}

		@Override
		public void onAdOpened() {
			opened = true;
			count++;
			listener.onInterstitialAdOpened();
		}

		@Override
		public void onAdClosed() {
			finish();
		}

		@Override
		public void onAdLeftApplication() {
			listener.onInterstitialAdLeftApplication(ad.getAnalyticsAdInfo(), count);
		}

		@Override
		public void onRewarded() {
			listener.onInterstitialAdRewarded();
		}
	}
}
