/*
 * Adapts the Google Mobile Ads banner view to the app's own AdView interface, so callers deal only
 * with that interface. Each method forwards to the wrapped view. loadAd builds a fresh request
 * with test devices applied by AdmobAdsPlatform, and setAdListener wraps the app listener through
 * AdmobAdsPlatform.
 */
package com.solvelin.ads_admob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewParent;

import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdSize;
import com.solvelin.ads.AdView;
import com.google.android.gms.ads.AdRequest;

public class AdmobAdView implements AdView {
	private com.google.android.gms.ads.AdView adView;

	/**
	 * Package-private, so instances are created from within this package; the wrapped view exists
	 * from construction onward, so no method needs a null check.
	 */
	AdmobAdView(Context ct) {
		adView = new com.google.android.gms.ads.AdView(ct);
	}

	@Override
	public void destroy() {
		adView.destroy();
	}

	@Override
	public ViewParent getParent() {
		return adView.getParent();
	}

	@Override
	public View getView() {
		return adView;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void loadAd(@NonNull Context ct) {
		AdRequest.Builder builder = new AdRequest.Builder();
		// Test devices must be registered on the builder before build() produces the request.
		AdmobAdsPlatform.updateAdTestDevice(ct, builder);
		AdRequest adRequest = builder.build();
		adView.loadAd(adRequest);
	}

	@Override
	public void pause() {
		adView.pause();
	}

	@Override
	public void removeAllViews() {
		adView.removeAllViews();
	}

	@Override
	public void resume() {
		adView.resume();
	}

	@Override
	public void setAdListener(AdListener adListener) {
		adView.setAdListener(AdmobAdsPlatform.getNewAdmobAdListener(adListener));
	}

	@Override
	public void setAdSize(AdSize adSize) {
		// Only BANNER is mapped; any other size, including null, throws an Error.
		if (adSize == AdSize.BANNER)
			adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		else
			throw new Error("Invalid adSize=" + adSize);
	}

	@Override
	public void setAdUnitId(String adUnitId) {
		adView.setAdUnitId(adUnitId);
	}

	@Override
	public void setVisibility(int visibility) {
		adView.setVisibility(visibility);
	}
}
