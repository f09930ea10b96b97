package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.GFileRecycledItem;
import com.zalvotec.AnyFileManager.document.AnyDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import javax.imageio.ImageIO;

/** Browsing folders: open, refresh, up, cancel; the views, sorting and grouping; hidden files; thumbnails; drives. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/** A file of the given size in the folder (made with its parents). */
	static File file(File dir, String name, int size) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	/** Waits until the selected tab has listed its folder. */
	static void waitListed(AnyActivity activity) throws InterruptedException {
		// the grid is laid out too: its children show the listed items
		AppHost.waitUntil(() -> !activity.isInProgress && activity.getSelectedTab().items.size() > 0
				&& !activity.getSelectedTab().gridView.isLayoutRequested());
	}

	/** Starts the app and opens Storage, then the named folders in it, each listed in turn. */
	static ComputerActivity open(String... names) throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		waitListed(activity);
		AppHost.tap(activity, "Storage");
		waitListed(activity);
		for (String name : names) {
			AppHost.tap(activity, name);
			waitListed(activity);
		}
		return activity;
	}

	static List<String> listed(AnyActivity activity) {
		return StartTest.names(activity.getSelectedTab().items);
	}

	/** The view the selected tab's grid shows for the named item. */
	static View itemView(AnyActivity activity, String name) {
		ViewGroup grid = activity.getSelectedTab().gridView;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i).findViewById(R.id.item);
			if (item != null && name.contentEquals(((TextView) item.findViewById(R.id.filename)).getText()))
				return item;
		}
		throw new AssertionError(name + " is not shown");
	}

	/** A tap opens a folder, listed by name with its folders first; Refresh shows a new file; Back goes up. */
	@Test
	public void opensFolderRefreshesAndGoesUp() throws Exception {
		File dir = new File(AppHost.storage(), "browse");
		file(dir, "b.txt", 3000);
		file(dir, "a.txt", 10);
		file(new File(dir, "sub"), "c.txt", 1);
		ComputerActivity activity = open("browse");
		AnyDocument tab = activity.getSelectedTab();
		assertEquals(dir.getPath() + "/", tab.getDir().path);
		assertEquals(List.of("sub", "a.txt", "b.txt"), listed(activity));

		file(dir, "0.txt", 5);
		AppHost.chooseOption(activity, R.id.action_Refresh);
		waitListed(activity);
		assertEquals(List.of("sub", "0.txt", "a.txt", "b.txt"), listed(activity));

		activity.getOnBackPressedDispatcher().onBackPressed();
		waitListed(activity);
		assertEquals(AppHost.storage().getPath() + "/", tab.getDir().path);
		assertTrue(listed(activity).contains("browse"));
	}

	/**
	 * Without "All files access", Storage asks for it; while the user is in the system's settings, the app's state is
	 * parcelled, as the system does, and the app restored from it lists its drives again.
	 */
	@Test
	public void stateKeepsWhileAllFilesAccessIsAsked() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		waitListed(activity);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				Binder.getCallingUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		AppHost.tap(activity, "Storage");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.leave();
		Bundle saved = new Bundle();
		AppHost.controller.saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ComputerActivity restored = Robolectric.buildActivity(ComputerActivity.class).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
		waitListed(restored);
		assertTrue(listed(restored).contains("Storage"));
	}

	static boolean shown(AnyActivity activity, int id) {
		return activity.menu_2.findItem(id).isVisible();
	}

	/** Cancel takes the place of Search while a folder loads for more than a second; tapping it gives it back. */
	@Test
	public void cancelShowsWhileAFolderLoads() throws Exception {
		file(new File(AppHost.storage(), "browse"), "a.txt", 1);
		ComputerActivity activity = open();
		AnyDocument tab = activity.getSelectedTab();
		// a slow disk: the listing waits while the test holds the tab's items
		synchronized (tab.items) {
			AppHost.tap(activity, "browse");
			Thread.sleep(1500);
			AppHost.runUi();
			assertTrue(shown(activity, R.id.action_Cancel));
			assertFalse(shown(activity, R.id.action_Search));

			AppHost.chooseOption(activity, R.id.action_Cancel);
			assertFalse(shown(activity, R.id.action_Cancel));
			assertTrue(shown(activity, R.id.action_Search));
		}
		waitListed(activity);
		assertEquals(List.of("a.txt"), listed(activity));
	}

	/** A folder listed while the screen was busy leaves Search shown, not a Cancel timed for a longer load. */
	@Test
	public void cancelDoesNotOutliveTheLoading() throws Exception {
		file(new File(AppHost.storage(), "browse"), "a.txt", 1);
		ComputerActivity activity = open();
		activity.getSelectedTab().gridView.performItemClick(null, AppHost.position(activity, "browse"), 0);
		Thread.sleep(1500);
		waitListed(activity);
		assertFalse(shown(activity, R.id.action_Cancel));
		assertTrue(shown(activity, R.id.action_Search));
	}

	static String shownAs(AnyActivity activity, String name) {
		return ((GFileRecycledItem<?>) itemView(activity, name).getTag()).viewType;
	}

	/** View List / Tiles / Thumbs change the layout of the grid's items and its column width. */
	@Test
	public void viewItemsChangeTheLayout() throws Exception {
		file(new File(AppHost.storage(), "browse"), "a.txt", 10);
		ComputerActivity activity = open("browse");
		AnyDocument tab = activity.getSelectedTab();

		AppHost.chooseOption(activity, R.id.action_ViewList);
		assertEquals("list", shownAs(activity, "a.txt"));
		AppHost.chooseOption(activity, R.id.action_ViewThumbs);
		assertEquals("thumb", shownAs(activity, "a.txt"));
		assertEquals(activity.getColumnWith("thumb"), tab.gridView.getRequestedColumnWidth());
		AppHost.chooseOption(activity, R.id.action_ViewTiles);
		assertEquals("tile", shownAs(activity, "a.txt"));
		assertEquals(activity.getColumnWith("tile"), tab.gridView.getRequestedColumnWidth());
	}

	/** The sort items order the listing by size (largest first), type and name; the group items group it. */
	@Test
	public void sortsAndGroups() throws Exception {
		File dir = new File(AppHost.storage(), "browse");
		file(dir, "a.txt", 10);
		file(dir, "b.log", 3000);
		file(dir, "c.txt", 200);
		ComputerActivity activity = open("browse");

		AppHost.chooseOption(activity, R.id.action_SortSize);
		assertEquals(List.of("b.log", "c.txt", "a.txt"), listed(activity));
		AppHost.chooseOption(activity, R.id.action_SortType);
		assertEquals("b.log", listed(activity).get(0));
		AppHost.chooseOption(activity, R.id.action_SortName);
		assertEquals(List.of("a.txt", "b.log", "c.txt"), listed(activity));
		AppHost.chooseOption(activity, R.id.action_GroupType);
		assertEquals(List.of("b.log", "a.txt", "c.txt"), listed(activity));
		AppHost.chooseOption(activity, R.id.action_GroupSize);
		assertEquals(List.of("a.txt", "c.txt", "b.log"), listed(activity));
	}

	/** The user turns a setting on or off in the settings screen and comes back (the activity pauses and resumes). */
	static void setting(AnyActivity activity, String key, boolean on) {
		activity.getSettings().edit().putBoolean(key, on).commit();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		AppHost.runUi();
	}

	/** Hidden files are listed only while the show_hidden preference is on. */
	@Test
	public void hiddenFilesFollowThePreference() throws Exception {
		File dir = new File(AppHost.storage(), "browse");
		file(dir, "a.txt", 10);
		file(dir, ".hidden", 10);
		ComputerActivity activity = open("browse");
		assertEquals(List.of("a.txt"), listed(activity));

		setting(activity, "show_hidden", true);
		AppHost.chooseOption(activity, R.id.action_Refresh);
		waitListed(activity);
		assertEquals(List.of(".hidden", "a.txt"), listed(activity));

		setting(activity, "show_hidden", false);
		AppHost.chooseOption(activity, R.id.action_Refresh);
		waitListed(activity);
		assertEquals(List.of("a.txt"), listed(activity));
	}

	/** In the thumb view an image file shows its picture, scaled down from the file on a worker thread. */
	@Test
	public void thumbViewShowsImages() throws Exception {
		File dir = new File(AppHost.storage(), "pics");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "photo.png"));
		ComputerActivity activity = open("pics");

		AppHost.chooseOption(activity, R.id.action_ViewThumbs);
		GFileRecycledItem<?> shown = (GFileRecycledItem<?>) itemView(activity, "photo.png").getTag();
		AppHost.waitUntil(() -> shown.thumbnailBitmap != null);
		assertTrue(shown.thumbnailBitmap.getWidth() <= 200);
		Drawable icon = shown.iconImageView.getDrawable();
		assertTrue(icon instanceof BitmapDrawable);
		assertSame(shown.thumbnailBitmap, ((BitmapDrawable) icon).getBitmap());
	}

	/** The drives of the Computer root show their used and total space, with a bar at the used share. */
	@Test
	public void drivesShowTheirSpace() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		waitListed(activity);
		GFileRecycledItem<?> storage = (GFileRecycledItem<?>) itemView(activity, "Storage").getTag();
		// the host's storage: 10000 blocks of 4 KiB, 4000 of them free
		assertEquals(6000L * 4096, storage.item.progress);
		assertEquals(10000L * 4096, storage.item.total);
		assertEquals(View.VISIBLE, storage.progressBar.getVisibility());
		assertEquals(600, storage.progressBar.getProgress());
		assertEquals(1000, storage.progressBar.getMax());
		assertTrue(storage.descrTextView.getText().toString().contains("/"));
	}

	/** Two selected files of 1.5 GiB each: the action mode's title shows their 3 GiB. */
	@Test
	public void selectionTitleShowsTheTotalSize() throws Exception {
		File dir = new File(AppHost.storage(), "big");
		dir.mkdirs();
		for (String name : List.of("a.bin", "b.bin"))
			try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
				f.setLength(3L << 29);
			}
		ComputerActivity activity = open("big");

		AppHost.longPress(activity, "a.bin");
		AppHost.tap(activity, "b.bin");
		assertTrue(String.valueOf(activity.actionModeCompat.getActionModeListener().actionMode.getTitle()).endsWith(", 3.00 G"));
	}
}
