package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Add to Favorites / Add to Library, the sidebar's entries, New SubLibrary, library:// URIs. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((GFile) list.getItemAtPosition(i)).name);
		return names;
	}

	static ListView sidebar(ComputerActivity activity) {
		return activity.findViewById(R.id.sidebar);
	}

	/** The user taps the named entry of a list (the sidebar, a list dialog). */
	static void tap(ListView list, String name) {
		list.performItemClick(null, names(list).indexOf(name), 0);
		AppHost.runUi();
	}

	/** A folder added to Favorites shows in the sidebar; added to Pictures, library://Pictures lists its files, and the rest once it is gone. */
	@Test
	public void addToFavoritesAndLibrary() throws Exception {
		CopyPasteTest.write(new File(AppHost.storage(), "trip/beach.jpg"), "jpeg");
		ComputerActivity activity = BrowseTest.open();

		AppHost.longPress(activity, "trip");
		AppHost.chooseAction(activity, R.id.action_AddToFavorites);
		assertEquals("Shortcut added to favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(names(sidebar(activity)).contains("trip"));

		AppHost.longPress(activity, "trip");
		AppHost.chooseAction(activity, R.id.action_AddToLibrary);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.openwith_apps), "Pictures");

		AppHost.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("library://Pictures")));
		AppHost.position(activity, "beach.jpg");
		assertEquals("Pictures", activity.getSelectedTab().getDir().name);

		// the added folder is deleted outside the app: Pictures still lists the camera's photo
		CopyPasteTest.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_1.jpg"), "image");
		new File(AppHost.storage(), "trip/beach.jpg").delete();
		new File(AppHost.storage(), "trip").delete();
		AppHost.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("library://Pictures")));
		AppHost.position(activity, "IMG_1.jpg");
	}

	/** Pictures lists each DCIM folder's images together, in reverse name order, with several DCIM folders. */
	@Test
	public void picturesListsEachCameraFolderTogether() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		for (String name : List.of("Camera/IMG_1.jpg", "Camera/IMG_2.jpg", "Camera/IMG_3.jpg", "Screenshots/Shot_1.png", "Screenshots/Shot_2.png"))
			CopyPasteTest.write(new File(dcim, name), "image");
		ComputerActivity activity = AppHost.startAccepted(new Intent(Intent.ACTION_VIEW, Uri.parse("library://Pictures")));
		AppHost.position(activity, "IMG_1.jpg");
		String listed = String.join(",", BrowseTest.listed(activity));
		assertTrue(listed, listed.contains("IMG_3.jpg,IMG_2.jpg,IMG_1.jpg") && listed.contains("Shot_2.png,Shot_1.png"));
	}

	/** New SubLibrary from the sidebar's action mode adds a sidebar entry, which opens the new library. */
	@Test
	public void newSubLibrary() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		ListView sidebar = sidebar(activity);
		sidebar.getOnItemLongClickListener().onItemLongClick(sidebar, null, names(sidebar).indexOf("Pictures"), 0);
		AppHost.chooseAction(activity, R.id.action_NewSubLibrary);
		FileOpsTest.prompt("Holidays");
		assertEquals("Library created", ShadowToast.getTextOfLatestToast());

		tap(sidebar, "Holidays");
		AppHost.position(activity, activity.getString(R.string.t_No_files_here));
		assertTrue(activity.getSelectedTab().getDir() instanceof LibraryGFile);
		assertEquals("Holidays", activity.getSelectedTab().getDir().name);
	}

	/** New SubLibrary with no name asks for one and keeps the prompt open. */
	@Test
	public void newSubLibraryNeedsName() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		ListView sidebar = sidebar(activity);
		int entries = sidebar.getCount();
		sidebar.getOnItemLongClickListener().onItemLongClick(sidebar, null, names(sidebar).indexOf("Pictures"), 0);
		AppHost.chooseAction(activity, R.id.action_NewSubLibrary);
		FileOpsTest.prompt(" ");
		assertEquals("Please fill in the name.", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(entries, sidebar.getCount());
	}
}
