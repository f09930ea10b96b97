package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.ads.StandInFullScreenAd;
import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.zalvotec.AnyFileManager.activity.AnyPreferenceActivity;
import com.zalvotec.AnyFileManager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The ads after the consent screen, through the ad stand-ins, and the analytics events on the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@After
	public void adNetworkHasAdsAgain() {
		StandInFullScreenAd.setNoFill(false);
	}

	/** The events the Firebase stand-in has logged. */
	static List<String> analyticsEvents() {
		List<String> events = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
			events.add(item.msg);
		return events;
	}

	static void assertLogged(String name) {
		for (String event : analyticsEvents())
			if (event.contains("name=" + name + "}"))
				return;
		throw new AssertionError(name + " not in " + analyticsEvents());
	}

	/** The button with the text in the view's tree, or null. */
	static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = button(((ViewGroup) view).getChildAt(i), text);
				if (button != null)
					return button;
			}
		return null;
	}

	/** The self ad's dialog, once it shows. */
	static Dialog selfAd() throws InterruptedException {
		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(com.solvelin.appsupport.R.id.dlgView) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Consent accepted: the install interstitial (AdMob) shows and closes, then the Device view lists; each step is
	 * logged; an app-open ad is then loaded for later.
	 */
	@Test
	public void installAdAfterConsent() throws Exception {
		ComputerActivity activity = AppHost.start(null);
		assertLogged("install_page_show");
		Dialog consent = ShadowDialog.getLatestDialog();

		AppHost.acceptConsent();
		AppHost.position(activity, "Storage");
		assertFalse(consent.isShowing());
		assertLogged("privacy_policy_accepted");
		assertLogged("interstitial_opened");
		assertLogged("interstitial_finished__1");
		Map<AdType, Ad> preloaded = ReflectionHelpers.getField(activity.app.adManager, "preloadedAds");
		AppHost.waitUntil(() -> preloaded.get(AdType.AppOpen).isLoaded());
	}

	/**
	 * Leaving the app and coming back: no ad before consent; after it, the app-open ad loaded for later shows, but not
	 * on the return from the app's own settings screen.
	 */
	@Test
	public void appOpenAdWhenComingBack() throws Exception {
		ComputerActivity activity = AppHost.start(null);
		AppHost.leave();
		AppHost.comeBack();
		assertFalse(analyticsEvents().toString().contains("interstitial_opened"));

		AppHost.acceptConsent();
		AppHost.position(activity, "Storage");
		Map<AdType, Ad> preloaded = ReflectionHelpers.getField(activity.app.adManager, "preloadedAds");
		AppHost.waitUntil(() -> preloaded.get(AdType.AppOpen).isLoaded());
		// Settings, then Back, in Android's order of the two activities
		AppHost.chooseOption(activity, R.id.action_Settings);
		AppHost.controller.pause();
		ActivityController<AnyPreferenceActivity> settings = Robolectric.buildActivity(AnyPreferenceActivity.class,
				OpenTest.nextStartedActivity()).setup();
		AppHost.controller.stop();
		settings.pause();
		AppHost.comeBack();
		settings.stop();
		AppHost.runUi();
		assertNotNull(preloaded.get(AdType.AppOpen));

		AppHost.leave();
		AppHost.comeBack();
		assertNull(preloaded.get(AdType.AppOpen));
		assertLogged("interstitial_finished__2");
	}

	/** AdMob has no ad: the app's own ad shows instead; its More apps opens the developer's page, Ok closes it. */
	@Test
	public void selfAdWhenAdMobHasNone() throws Exception {
		StandInFullScreenAd.setNoFill(true);
		ComputerActivity activity = AppHost.start(null);
		AppHost.acceptConsent();
		Dialog selfAd = selfAd();

		button(selfAd.getWindow().getDecorView(), "More apps").performClick();
		Intent page = OpenTest.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Zalvotec"), page.getData());

		selfAd.findViewById(R.id.acceptButton).performClick();
		AppHost.position(activity, "Storage");
		assertFalse(selfAd.isShowing());
		assertLogged("interstitial_finished__1");
	}

	/** With no browser on the device, More apps opens the developer's page in the store app. */
	@Test
	public void moreAppsWithNoBrowser() throws Exception {
		IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		AppHost.installApp("com.android.vending", "Store", store);
		StandInFullScreenAd.setNoFill(true);
		AppHost.start(null);
		AppHost.acceptConsent();

		button(selfAd().getWindow().getDecorView(), "More apps").performClick();
		assertEquals(Uri.parse("market://search?q=pub:Zalvotec"), OpenTest.nextStartedActivity().getData());
	}
}
