/*
 * Tests the Applications view of the Computer root. Each test registers fake packages with
 * AppHost.installApp, then opens the view through startInApplications, and acts on the Notes entry
 * with taps and long presses. Results are checked through the next started Intent (via
 * OpenTest.nextStartedActivity), the tab count, or the latest toast. Packages that must answer the
 * app's intents are installed before startInApplications runs.
 */
package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.zalvotec.AnyFileManager.R;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	/** Starts the app and opens the Computer root's Applications entry, as the user does. */
	static ComputerActivity startInApplications() throws Exception {
		AppHost.installApp("org.example.notes", "Notes", new IntentFilter(Intent.ACTION_MAIN));
		ComputerActivity activity = AppHost.startAccepted(null);
		AppHost.tap(activity, "Applications");
		AppHost.position(activity, "Notes");
		return activity;
	}

	/** The Applications view lists installed apps; tapping one starts it, tapping this app opens a new tab. */
	@Test
	public void listsAndSwitchesToApps() throws Exception {
		ComputerActivity activity = startInApplications();

		AppHost.tap(activity, "Notes");
		Intent launch = OpenTest.nextStartedActivity();
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), launch.getComponent());

		// Tapping the entry titled with this app's own name must add a tab rather than start an
		// activity: 1 tab before gives 2 after.
		int tabs = activity.getTabs().size();
		AppHost.tap(activity, activity.getString(R.string.t_app_title));
		assertEquals(tabs + 1, activity.getTabs().size());
	}

	/** App Details and Uninstall of an app send the system's intents for its package. */
	@Test
	public void appDetailsAndUninstall() throws Exception {
		// Both filters declare the "package" scheme so that the package:org.example.notes intents
		// sent below resolve to these packages.
		IntentFilter details = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
		details.addDataScheme("package");
		AppHost.installApp("com.android.settings", "Settings", details);
		IntentFilter uninstall = new IntentFilter(Intent.ACTION_UNINSTALL_PACKAGE);
		uninstall.addDataScheme("package");
		AppHost.installApp("com.android.packageinstaller", "Package installer", uninstall);
		ComputerActivity activity = startInApplications();

		AppHost.longPress(activity, "Notes");
		// action_ProcessProperties is the menu item that sends the App Details intent.
		AppHost.chooseAction(activity, R.id.action_ProcessProperties);
		Intent intent = OpenTest.nextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
		assertEquals(Uri.parse("package:org.example.notes"), intent.getData());

		AppHost.longPress(activity, "Notes");
		AppHost.chooseAction(activity, R.id.action_Uninstal);
		intent = OpenTest.nextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
		assertEquals(Uri.parse("package:org.example.notes"), intent.getData());
	}

	/** With no package installer on the device, Uninstall tells the user it failed. */
	@Test
	public void uninstallWithNoInstaller() throws Exception {
		// No installer package is registered in this test, so the uninstall intent has nothing to
		// resolve to.
		ComputerActivity activity = startInApplications();

		AppHost.longPress(activity, "Notes");
		AppHost.chooseAction(activity, R.id.action_Uninstal);
		// The toast text doubles as the failure message; only the prefix is fixed, since the rest
		// carries the error's detail.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error uninstalling: "));
		// Nothing may have been started after the failed uninstall.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
