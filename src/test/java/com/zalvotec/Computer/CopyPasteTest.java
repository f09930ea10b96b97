/*
 * Tests copy, cut and paste on real files under AppHost.storage(). Files are marked with a long
 * press and an action-mode item, then the test moves to another folder with back and tap and
 * chooses Paste from the options menu. Results are checked on disk, in toasts, and in the progress
 * dialog. The static helpers write and read UTF-8 files, find the progress dialog's ListView, read
 * a dialog's title, and press Back.
 */
package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zalvotec.AnyFileManager.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Copy / cut through the grid's action mode, Paste from the options menu, with the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class CopyPasteTest {

	/**
	 * Creates missing parent folders first, so nested paths such as src/a.txt work; an existing
	 * file is overwritten.
	 */
	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Depth-first in child order: returns the first ListView found, without looking inside it, or
	 * null if the tree has none.
	 */
	static ListView listView(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = listView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Works only for dialogs that contain appcompat's alertTitle view.
	 */
	static CharSequence title(Dialog dialog) {
		return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText();
	}

	/**
	 * AppHost.runUi runs after the back press so the navigation is shown before the next tap.
	 */
	static void back(ComputerActivity activity) {
		activity.getOnBackPressedDispatcher().onBackPressed();
		AppHost.runUi();
	}

	/** Copy a file, paste it in another folder and again in its own folder (" - Copy"); cut one and paste it. */
	@Test
	public void copyCutAndPaste() throws Exception {
		File src = new File(AppHost.storage(), "src"), dest = new File(AppHost.storage(), "dest");
		write(new File(src, "a.txt"), "alpha");
		write(new File(src, "b.txt"), "beta");
		dest.mkdirs();
		ComputerActivity activity = BrowseTest.open("src");

		AppHost.longPress(activity, "a.txt");
		AppHost.chooseAction(activity, R.id.action_Copy);
		// Back from src returns to Storage, where dest is listed.
		back(activity);
		AppHost.tap(activity, "dest");
		AppHost.chooseOption(activity, R.id.action_Paste);
		// Checked right after Paste, while the single copy is still shown as one running action.
		assertEquals("1 running action", title(ShadowDialog.getLatestDialog()));
		AppHost.position(activity, "a.txt");
		assertEquals("alpha", read(new File(dest, "a.txt")));
		// Waits for the progress dialog to close so the next Paste does not overlap this one.
		AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		back(activity);
		AppHost.tap(activity, "src");
		AppHost.chooseOption(activity, R.id.action_Paste);
		// Pasting into the file's own folder inserts " - Copy" before the extension: a.txt becomes
		// a - Copy.txt.
		AppHost.position(activity, "a - Copy.txt");
		assertEquals("alpha", read(new File(src, "a - Copy.txt")));

		AppHost.longPress(activity, "b.txt");
		AppHost.chooseAction(activity, R.id.action_Cut);
		back(activity);
		AppHost.tap(activity, "dest");
		AppHost.chooseOption(activity, R.id.action_Paste);
		AppHost.position(activity, "b.txt");
		assertEquals("beta", read(new File(dest, "b.txt")));
		// A cut followed by Paste moves the file, so the source must be gone.
		assertFalse(new File(src, "b.txt").exists());
	}

	/** A Delete answered No leaves the earlier Copy's marks: Paste copies them and deletes nothing. */
	@Test
	public void pasteAfterCancelledDeleteCopies() throws Exception {
		File src = new File(AppHost.storage(), "src"), dest = new File(AppHost.storage(), "dest");
		write(new File(src, "to copy.txt"), "copy me");
		write(new File(src, "precious.txt"), "keep me");
		dest.mkdirs();
		ComputerActivity activity = BrowseTest.open("src");
		AppHost.longPress(activity, "to copy.txt");
		AppHost.chooseAction(activity, R.id.action_Copy);
		AppHost.longPress(activity, "precious.txt");
		AppHost.chooseAction(activity, R.id.action_Delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		back(activity);
		AppHost.tap(activity, "dest");
		AppHost.chooseOption(activity, R.id.action_Paste);
		AppHost.position(activity, "to copy.txt");
		assertEquals("copy me", read(new File(dest, "to copy.txt")));
		// The cancelled Delete must not have been turned into a move or a deletion by Paste.
		assertTrue(new File(src, "precious.txt").exists());
	}

	/** The progress dialog's row pauses the copy of a big file and cancels it; the dialog then closes. */
	@Test
	public void pauseAndCancelFromProgressDialog() throws Exception {
		File src = new File(AppHost.storage(), "src"), dest = new File(AppHost.storage(), "dest");
		src.mkdirs();
		dest.mkdirs();
		// 1 GiB is large enough that the copy is still running when the pause button is clicked.
		final long size = 1L << 30;
		try (RandomAccessFile big = new RandomAccessFile(new File(src, "big.bin"), "rw")) {
			big.setLength(size);
		}
		ComputerActivity activity = BrowseTest.open("src");
		AppHost.longPress(activity, "big.bin");
		AppHost.chooseAction(activity, R.id.action_Copy);
		int toasts = ShadowToast.shownToastCount();
		back(activity);
		AppHost.tap(activity, "dest");
		AppHost.chooseOption(activity, R.id.action_Paste);
		final File copy = new File(dest, "big.bin");
		// Waits until the copy has begun writing, so the progress dialog has a running row.
		AppHost.waitUntil(() -> copy.length() > 0);

		Dialog progress = ShadowDialog.getLatestDialog();
		ListView rows = listView(progress.getWindow().getDecorView());
		// The row exists only once the dialog's adapter has filled the list.
		AppHost.waitUntil(() -> rows.getChildCount() > 0);
		View row = rows.getChildAt(0);
		row.findViewById(R.id.pauseImageButton).performClick();
		// Waits 300 ms for the pause to take hold, then checks that the length is unchanged 300 ms
		// later and still short of 1 GiB.
		Thread.sleep(300);
		long pausedAt = copy.length();
		Thread.sleep(300);
		assertEquals(pausedAt, copy.length());
		assertTrue(pausedAt < size);

		row.findViewById(R.id.cancelImageButton).performClick();
		AppHost.waitUntil(() -> !progress.isShowing());
		// Cancelling leaves the partial file at its paused length; it is not removed or extended.
		assertEquals(pausedAt, copy.length());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** A folder pasted into itself fails, and the error is told. */
	@Test
	public void copyIntoItselfIsReported() throws Exception {
		File src = new File(AppHost.storage(), "src");
		write(new File(src, "a.txt"), "alpha");
		ComputerActivity activity = BrowseTest.open();
		AppHost.longPress(activity, "src");
		AppHost.chooseAction(activity, R.id.action_Copy);
		AppHost.tap(activity, "src");
		AppHost.chooseOption(activity, R.id.action_Paste);
		// The exact message shown when a folder is pasted into itself or one of its subfolders.
		String error = "The destination folder can not be the folder itself or one of its subfolders.";
		AppHost.waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		// src must still hold only a.txt, with no nested copy created.
		assertEquals(List.of("a.txt"), List.of(src.list()));
	}

	/** Paste with nothing copied says so. */
	@Test
	public void pasteWithNothingMarked() throws Exception {
		new File(AppHost.storage(), "dest").mkdirs();
		ComputerActivity activity = BrowseTest.open("dest");
		AppHost.chooseOption(activity, R.id.action_Paste);
		// Paste with no copied or cut marks shows this toast and does nothing else.
		assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
	}

	/** Paste into the Device view is refused. */
	@Test
	public void pasteIntoDeviceRefused() throws Exception {
		write(new File(AppHost.storage(), "src/a.txt"), "alpha");
		ComputerActivity activity = BrowseTest.open("src");
		AppHost.longPress(activity, "a.txt");
		AppHost.chooseAction(activity, R.id.action_Copy);
		// Two back presses go from src to Storage and then to the Computer root, where Storage is
		// listed.
		back(activity);
		back(activity);
		AppHost.position(activity, "Storage");
		AppHost.chooseOption(activity, R.id.action_Paste);
		assertEquals("You can not duplicate files here", ShadowToast.getTextOfLatestToast());
	}
}
