/*
 * Drives a BeBrowser built on a started ComputerActivity, without a real WebView provider. One
 * test loads a local file page, stars it and checks that the start page lists it as a favourite.
 * The other types an address and sends a hardware Enter, expecting a single load. Both hand the
 * browser the activity's actionModeCompat right after building it.
 */
package com.zalvotec.components.bebrowser;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.zalvotec.Computer.AppHost;
import com.zalvotec.Computer.ComputerActivity;
import com.zalvotec.components.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The shadow is registered for every test here, so any WebIconDatabase.getInstance call gets the
 * do-nothing object below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeBrowserTest.ShadowWebIconDatabase.class)
public class BeBrowserTest {

	/** The device's WebView provider has an icon database (Robolectric has no provider); it keeps no icons here. */
	@Implements(WebIconDatabase.class)
	public static class ShadowWebIconDatabase {
		@Implementation
		protected static WebIconDatabase getInstance() {
			// Each overridden method is empty, so opening, requesting, retaining or releasing
			// icons has no effect.
			return new WebIconDatabase() {
				@Override public void open(String path) {}
				@Override public void close() {}
				@Override public void removeAllIcons() {}
				@Override public void requestIconForPageUrl(String url, IconListener listener) {}
				@Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
				@Override public void retainIconForPageUrl(String url) {}
				@Override public void releaseIconForPageUrl(String url) {}
			};
		}
	}

	/** A local page opens with its URL in the address bar; the star adds it to the favourites listed on the start page. */
	@Test
	public void opensPageAndListsItsFavorite() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		File page = new File(AppHost.storage(), "page.html");
		Files.writeString(page.toPath(), "<html><head><title>Page</title></head><body>Hello</body></html>");
		// Uri.fromFile yields a file: URL; the test expects this exact string back from the
		// address bar and from the favourite.
		String url = Uri.fromFile(page).toString();

		BeBrowser browser = new BeBrowser(activity);
		browser.setActionModeCompat(activity.actionModeCompat);
		browser.goTo(url);
		assertEquals(url, browser.getText());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_web).getVisibility());

		browser.findViewById(R.id.browser_favorite).performClick();
		assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_favorite_on).getVisibility());

		// An empty address is expected to show the start page, where the favourites list is read.
		browser.goTo("");
		assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_startpage).getVisibility());
		ListView favorites = browser.findViewById(R.id.favoritesListView);
		// Exactly one favourite is expected: the starred page, read back as a BeBrowser.Favorite
		// by its url field.
		assertEquals(1, favorites.getAdapter().getCount());
		assertEquals(url, ((BeBrowser.Favorite) favorites.getAdapter().getItem(0)).url);
	}

	/** A hardware Enter in the address bar, pressed and released, opens the typed address once. */
	@Test
	public void enterInAddressBarLoadsOnce() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		BeBrowser browser = new BeBrowser(activity);
		browser.setActionModeCompat(activity.actionModeCompat);
		List<String> loaded = new ArrayList<>();
		// Each URL the listener reports is appended, so the list counts loads.
		browser.setOnUrlChangedListener(loaded::add);

		EditText address = browser.findViewById(R.id.browser_address);
		address.setText("example.com");
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(List.of("http://example.com"), loaded);
	}
}
