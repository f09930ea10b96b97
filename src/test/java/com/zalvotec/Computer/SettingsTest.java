package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyPreferenceActivity;

import java.io.File;
import java.nio.file.Files;

/** The settings screen, from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Settings from the menu opens the settings screen (the system starts it over the app's screen). */
	static PreferenceFragmentCompat openSettings(ComputerActivity activity) throws Exception {
		AppHost.chooseOption(activity, R.id.action_Settings);
		Intent intent = OpenTest.nextStartedActivity();
		assertEquals(AnyPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		AppHost.leave();
		AnyPreferenceActivity settings = Robolectric.buildActivity(AnyPreferenceActivity.class, intent).setup().get();
		AppHost.runUi();
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.frag);
	}

	/** Show hidden files, switched on in the settings: back in the app, the folder lists its hidden files. */
	@Test
	public void showHiddenChangesTheListing() throws Exception {
		File dir = OpenTest.makeDocs();
		Files.writeString(new File(dir, ".secret").toPath(), "x");
		ComputerActivity activity = OpenTest.startInDocs();
		assertFalse(StartTest.names(activity.getSelectedTab().items).contains(".secret"));

		openSettings(activity).findPreference("show_hidden").performClick();
		AppHost.comeBack();
		AppHost.position(activity, ".secret");
	}

	/** About shows the app's version. */
	@Test
	public void aboutShowsTheVersion() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		openSettings(activity).findPreference("about").performClick();
		AppHost.runUi();

		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.appMessage)).getText().toString();
		assertTrue(message, message.contains("Computer Version " + info.versionName));
	}
}
