package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.zalvotec.Computer.AppHost;

import example.translations.TranslationServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The translation screen, started by the host as the manifest allows; its server is the stand-in TranslationServer. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

	TranslationServer server;
	ActivityController<TranslationActivity> controller;

	/** Started in the sandbox, whose TLS provider (the device's) it then uses. */
	@Before
	public void startServer() throws Exception {
		server = TranslationServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Dialog top() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** The screen's dialog on top, once the consent screen's install ad has gone. */
	static AlertDialog dialog() throws InterruptedException {
		AppHost.waitUntil(() -> top() instanceof AlertDialog);
		return (AlertDialog) top();
	}

	static void press(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		AppHost.runUi();
	}

	/** Taps the menu item titled title, also in a submenu, as the toolbar does. */
	static boolean tap(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
				return ((MenuBuilder) menu).performItemAction(item, 0);
			if (item.hasSubMenu() && tap(item.getSubMenu(), title))
				return true;
		}
		return false;
	}

	/** The user searches the list for query: the row of string name, shown then. */
	static EditText row(TranslationActivity activity, String query, String name) {
		SearchView searchView = (SearchView) activity.optionsMenu.getItem(0).getActionView();
		searchView.setQuery(query, true);
		AppHost.runUi();
		ListView list = activity.findViewById(R.id.language_strings);
		for (int i = 0; i < list.getChildCount(); i++) {
			EditText text = list.getChildAt(i).findViewById(R.id.foreign_string);
			if (((TranslationItem) text.getTag()).name.equals(name))
				return text;
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * The host (a device with its Android ID) starts the screen; the user accepts the consent screen, closes the notice
	 * of the translations' folder and declines the import offered while nothing is translated.
	 */
	TranslationActivity open() throws Exception {
		AppHost.grantAllFilesAccess();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c41d07e9a36");
		controller = Robolectric.buildActivity(TranslationActivity.class).setup();
		AppHost.runUi();
		AppHost.acceptConsent();
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_NEGATIVE);
		return controller.get();
	}

	/** Picks the language code in the choose-locale dialog; gives the dialog's region spinner. */
	static Spinner choose(String code) throws InterruptedException {
		AlertDialog dialog = dialog();
		Spinner languages = dialog.findViewById(R.id.languagesSpinner);
		for (int i = 0; i < languages.getCount(); i++)
			if (code.equals(((LanguageItem) languages.getItemAtPosition(i)).code))
				languages.setSelection(i);
		AppHost.runUi();
		return dialog.findViewById(R.id.countriesSpinner);
	}

	/** English: Save asks for the language; English refused, German taken; the restart shows the German screen. */
	TranslationActivity saveAsGerman(TranslationActivity activity) throws InterruptedException {
		tap(activity.optionsMenu, "Save");
		AlertDialog chooser = dialog();
		choose("en");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(chooser.isShowing());
		assertEquals("en", activity.app.settLanguage);

		Spinner regions = choose("de");
		assertEquals(View.VISIBLE, regions.getVisibility());
		assertTrue(regions.getCount() > 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("de", activity.app.settLanguage);
		press(DialogInterface.BUTTON_POSITIVE); // Restart
		press(DialogInterface.BUTTON_POSITIVE); // the folder's notice
		return controller.get();
	}

	@Test
	public void savesSendsAndShowsTheUsersTranslation() throws Exception {
		TranslationActivity activity = open();
		assertEquals("ENGLISH", ((TextView) activity.findViewById(R.id.to_language_column_name)).getText());
		EditText cancel = row(activity, "cancel", "t_Cancel");
		assertEquals("Cancel", ((TextView) ((View) cancel.getParent()).findViewById(R.id.english_string)).getText());
		cancel.setText("Abbrechen");
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(); // the device turns: the edit stays
		assertEquals("Abbrechen", row(controller.get(), "cancel", "t_Cancel").getText().toString());

		activity = saveAsGerman(activity);
		assertEquals("DEUTSCH", ((TextView) activity.findViewById(R.id.from_language_column_name)).getText());
		assertEquals("Abbrechen", row(activity, "cancel", "t_Cancel").getText().toString());
		assertEquals("Abbrechen", activity.getString(R.string.t_Cancel));
		String appPackage = activity.getPackageName();
		AppHost.waitUntil(() -> "Abbrechen".equals(server.getTranslations(appPackage, "de").get("t_Cancel")));
	}

	@Test
	public void undoAndImportsBringBackTheSavedTranslation() throws Exception {
		TranslationActivity activity = open();
		row(activity, "cancel", "t_Cancel").setText("Abbrechen");
		activity = saveAsGerman(activity);
		File[] exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Computer/Translations").listFiles();
		assertTrue(new String(Files.readAllBytes(exported[0].toPath())).contains("\"Abbrechen\""));

		row(activity, "cancel", "t_Cancel").setText("Abbrechn");
		tap(activity.optionsMenu, "Undo");
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // Restart
		press(DialogInterface.BUTTON_POSITIVE);
		activity = controller.get();
		assertEquals("Abbrechen", row(activity, "cancel", "t_Cancel").getText().toString());

		EditText cancel = row(activity, "cancel", "t_Cancel");
		cancel.setText("Abbrechn");
		tap(activity.optionsMenu, "...sent to developers");
		AppHost.waitUntil(() -> "Abbrechen".equals(cancel.getText().toString()));

		cancel.setText("Abbrechn");
		tap(activity.optionsMenu, "...saved to local file");
		AppHost.runUi();
		assertEquals("Abbrechen", row(activity, "cancel", "t_Cancel").getText().toString());
	}
}
