/*
 * Robolectric tests that drive the create, rename and delete actions of the menus through their
 * prompt and confirm dialogs, then check the toast, the tab's listing and the real files under
 * AppHost.storage(). Each test builds a "work" folder and opens it, or starts at the Computer root
 * for libraries. It picks a menu or action-mode entry and answers the newest dialog with prompt or
 * confirm. Because the listing changes only after waiting, waitListing polls for it. A refusal
 * shows as a toast, a prompt still open and an unchanged folder.
 */
package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.GFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** New Folder / Text File / Library, Rename, Delete: the prompt and confirm dialogs of the menus. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

	/** The user types the text into the prompt dialog shown and presses OK; the dialog is returned. */
	static Dialog prompt(String text) {
		// getLatestDialog takes the dialog shown last, so prompt must follow right after the
		// action that opens the prompt.
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = dialog.findViewById(com.solvelin.appsupport.R.id.input_value);
		input.setText(text);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the posted UI work first makes isShowing on the returned dialog meaningful:
		// false once the name was taken, true when the prompt stayed open after a refusal.
		AppHost.runUi();
		return dialog;
	}

	/** The user answers Yes to the confirm dialog shown. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// As in prompt, the UI work behind the Yes button runs before the caller checks anything.
		AppHost.runUi();
	}

	/**
	 * The condition also needs isInProgress false, so a listing read while the tab is still
	 * loading does not count as the result.
	 */
	static void waitListing(AnyActivity activity, String name, boolean listed) throws InterruptedException {
		AppHost.waitUntil(() -> !activity.isInProgress && BrowseTest.listed(activity).contains(name) == listed);
	}

	/**
	 * Each sidebar item is cast to GFile and its name is read, in adapter order.
	 */
	static List<String> sidebarNames(AnyActivity activity) {
		ListView sidebar = activity.findViewById(R.id.sidebar);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < sidebar.getAdapter().getCount(); i++)
			names.add(((GFile) sidebar.getAdapter().getItem(i)).name);
		return names;
	}

	// === Create

	@Test
	public void newFolder() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.chooseOption(activity, R.id.action_NewFolder);
		// The prompt closing is the sign that the name was accepted.
		assertFalse(prompt("Docs").isShowing());
		waitListing(activity, "Docs", true);
		assertTrue(new File(dir, "Docs").isDirectory());
	}

	@Test
	public void newFolderRefusesAnEmptyName() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.chooseOption(activity, R.id.action_NewFolder);
		// A name of one space is refused like an empty one, and the prompt stays open for another
		// try.
		assertTrue(prompt(" ").isShowing());
		assertEquals("Please fill in the Name", ShadowToast.getTextOfLatestToast());
		// The folder held only a.txt, so one entry means no folder was made.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void newFolderRefusesAnExistingName() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(new File(dir, "Docs"), "a.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.chooseOption(activity, R.id.action_NewFolder);
		prompt("Docs");
		assertEquals("A folder with this name already exists", ShadowToast.getTextOfLatestToast());
		// The existing Docs still holds only a.txt, so it was neither replaced nor emptied.
		assertEquals(List.of("a.txt"), List.of(new File(dir, "Docs").list()));
	}

	@Test
	public void newTextFile() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.chooseOption(activity, R.id.action_NewTextFile);
		assertFalse(prompt("notes.txt").isShowing());
		waitListing(activity, "notes.txt", true);
		assertTrue(new File(dir, "notes.txt").isFile());
	}

	@Test
	public void newTextFileRefusesAnEmptyName() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.chooseOption(activity, R.id.action_NewTextFile);
		assertTrue(prompt("").isShowing());
		assertEquals(1, dir.list().length);
	}

	@Test
	public void newTextFileRefusesAnExistingName() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		// The length 7 given here is checked at the end, so any rewrite of a.txt would show as a
		// different length.
		BrowseTest.file(dir, "a.txt", 7);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.chooseOption(activity, R.id.action_NewTextFile);
		prompt("a.txt");
		assertEquals("File already exists. Choose a different name.", ShadowToast.getTextOfLatestToast());
		assertEquals(7, new File(dir, "a.txt").length());
	}

	@Test
	public void newLibrary() throws Exception {
		// With a null intent the app starts at the Computer root, where libraries are listed and
		// created.
		ComputerActivity activity = AppHost.startAccepted(null);
		BrowseTest.waitListed(activity);

		AppHost.chooseOption(activity, R.id.action_NewLibrary);
		assertFalse(prompt("Work").isShowing());
		assertEquals("Library created", ShadowToast.getTextOfLatestToast());
		waitListing(activity, "Work", true);
		// A new library shows both in the root listing and in the sidebar.
		assertTrue(sidebarNames(activity).contains("Work"));
	}

	@Test
	public void newLibraryRefusesAnEmptyName() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		BrowseTest.waitListed(activity);
		// The sidebar's size is taken before the attempt, so an unchanged size proves nothing was
		// added.
		int sidebarSize = sidebarNames(activity).size();

		AppHost.chooseOption(activity, R.id.action_NewLibrary);
		assertTrue(prompt("").isShowing());
		assertEquals("Please fill in the name.", ShadowToast.getTextOfLatestToast());
		assertEquals(sidebarSize, sidebarNames(activity).size());
	}

	// === Rename

	/** The file renamed is the one selected, also after Select All twice (all, then none). */
	@Test
	public void rename() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		BrowseTest.file(dir, "c.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		// The long press selects a.txt. Select All twice selects all and then none, and the tap
		// leaves c.txt as the only selection, so the rename must apply to c.txt.
		AppHost.longPress(activity, "a.txt");
		AppHost.chooseAction(activity, R.id.action_SelectAll);
		AppHost.chooseAction(activity, R.id.action_SelectAll);
		AppHost.tap(activity, "c.txt");
		AppHost.chooseAction(activity, R.id.action_Rename);
		assertFalse(prompt("b.txt").isShowing());
		waitListing(activity, "b.txt", true);
		// a.txt stays and c.txt has become b.txt, listed in name order.
		assertEquals(List.of("a.txt", "b.txt"), BrowseTest.listed(activity));
	}

	@Test
	public void renameRefusesAnExistingName() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		BrowseTest.file(dir, "b.txt", 2);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.longPress(activity, "a.txt");
		AppHost.chooseAction(activity, R.id.action_Rename);
		prompt("b.txt");
		assertEquals("A file with the same name already exists here", ShadowToast.getTextOfLatestToast());
		// Lengths 1 and 2 tell the two files apart, so neither was overwritten nor were they
		// swapped.
		assertEquals(1, new File(dir, "a.txt").length());
		assertEquals(2, new File(dir, "b.txt").length());
	}

	@Test
	public void renameRefusesAnEmptyName() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.longPress(activity, "a.txt");
		AppHost.chooseAction(activity, R.id.action_Rename);
		assertTrue(prompt("").isShowing());
		assertEquals("Please fill in the Name", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("a.txt"), List.of(dir.list()));
	}

	// === Delete

	/** Files and a folder tree, selected together, are deleted after Yes in the confirm dialog. */
	@Test
	public void deleteFilesAndAFolderTree() throws Exception {
		File dir = new File(AppHost.storage(), "work");
		BrowseTest.file(dir, "a.txt", 1);
		BrowseTest.file(dir, "b.txt", 1);
		BrowseTest.file(dir, "keep.txt", 1);
		// The nested tree/sub/c.txt makes the delete go through a folder with content two levels
		// down.
		BrowseTest.file(new File(dir, "tree/sub"), "c.txt", 1);
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.longPress(activity, "a.txt");
		AppHost.tap(activity, "b.txt");
		AppHost.tap(activity, "tree");
		AppHost.chooseAction(activity, R.id.action_Delete);
		confirm();
		// The files are awaited on disk first, then in the listing; only keep.txt should remain of
		// the four entries.
		AppHost.waitUntil(() -> dir.list().length == 1);
		waitListing(activity, "a.txt", false);
		assertEquals(List.of("keep.txt"), BrowseTest.listed(activity));
	}

	/** A library of the user's, selected in the Computer root, is deleted after Yes. */
	@Test
	public void deleteLibrary() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		BrowseTest.waitListed(activity);
		AppHost.chooseOption(activity, R.id.action_NewLibrary);
		prompt("Work");
		waitListing(activity, "Work", true);

		AppHost.longPress(activity, "Work");
		AppHost.chooseAction(activity, R.id.action_Delete);
		confirm();
		waitListing(activity, "Work", false);
		assertFalse(sidebarNames(activity).contains("Work"));
	}

	@Test
	public void deleteRefusesALibraryWithSublibraries() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		BrowseTest.waitListed(activity);
		AppHost.chooseOption(activity, R.id.action_NewLibrary);
		prompt("Work");
		ListView sidebar = activity.findViewById(R.id.sidebar);
		int work = sidebarNames(activity).indexOf("Work");
		// The sidebar's long-press listener is called directly at the position of Work, which
		// starts the sidebar's action mode.
		sidebar.getOnItemLongClickListener().onItemLongClick(sidebar, null, work, work);
		// New SubLibrary is run straight from that action mode's menu, then the UI work it posts
		// is run.
		activity.actionModeCompat.getActionModeListener().actionMode.getMenu().performIdentifierAction(R.id.action_NewSubLibrary, 0);
		AppHost.runUi();
		prompt("Letters");
		// The root listing is awaited so the long press below finds Work.
		waitListing(activity, "Work", true);

		AppHost.longPress(activity, "Work");
		AppHost.chooseAction(activity, R.id.action_Delete);
		confirm();
		assertEquals("Can not delete non-empty library.", ShadowToast.getTextOfLatestToast());
		// The refused delete leaves both the library and its sub-library in the sidebar.
		assertTrue(sidebarNames(activity).containsAll(List.of("Work", "Letters")));
	}

	@Test
	public void deleteRefusesASystemLibrary() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		BrowseTest.waitListed(activity);

		// Music is a built-in library listed at the Computer root without being created here.
		AppHost.longPress(activity, "Music");
		AppHost.chooseAction(activity, R.id.action_Delete);
		confirm();
		assertEquals("Can not delete system library.", ShadowToast.getTextOfLatestToast());
		assertTrue(sidebarNames(activity).contains("Music"));
	}
}
