package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.AnyFileManager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Archive the selected files to a zip and Extract a zip, from the grid's action mode. */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {

	/** The text of the message bar the screen shows, or null. */
	static String snackbar(ComputerActivity activity) {
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	static void waitForMessage(ComputerActivity activity, String message) throws InterruptedException {
		AppHost.waitUntil(() -> message.equals(snackbar(activity)));
	}

	static void zip(File zip, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Two files archived to work.zip beside them; the zip extracted into the folder "work" beside it. */
	@Test
	public void archiveTwoFilesThenExtract() throws Exception {
		File work = new File(AppHost.storage(), "work");
		CopyPasteTest.write(new File(work, "a.txt"), "alpha");
		CopyPasteTest.write(new File(work, "b.txt"), "beta");
		ComputerActivity activity = BrowseTest.open("work");

		AppHost.longPress(activity, "a.txt");
		AppHost.tap(activity, "b.txt");
		AppHost.chooseAction(activity, R.id.action_Archive);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitForMessage(activity, "Files archived");
		AppHost.position(activity, "work.zip");
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(work, "work.zip"))) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
		}
		Collections.sort(entries);
		assertEquals(List.of("a.txt", "b.txt"), entries);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		AppHost.longPress(activity, "work.zip");
		AppHost.chooseAction(activity, R.id.action_Extract);
		waitForMessage(activity, "Zip extracted");
		AppHost.position(activity, "work");
		assertEquals("alpha", CopyPasteTest.read(new File(work, "work/a.txt")));
		assertEquals("beta", CopyPasteTest.read(new File(work, "work/b.txt")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A selected file gone before it is archived: the error is told and the dialog closes. */
	@Test
	public void archiveOfMissingFileFails() throws Exception {
		File work = new File(AppHost.storage(), "work");
		CopyPasteTest.write(new File(work, "a.txt"), "alpha");
		CopyPasteTest.write(new File(work, "b.txt"), "beta");
		ComputerActivity activity = BrowseTest.open("work");
		AppHost.longPress(activity, "a.txt");
		AppHost.tap(activity, "b.txt");
		new File(work, "b.txt").delete();
		AppHost.chooseAction(activity, R.id.action_Archive);
		waitForMessage(activity, "Error while archiving files");
		AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Cancelling the archiving dialog stops it and removes the unfinished zip. */
	@Test
	public void archiveCancelled() throws Exception {
		File work = new File(AppHost.storage(), "work");
		work.mkdirs();
		try (RandomAccessFile big = new RandomAccessFile(new File(work, "big.bin"), "rw")) {
			big.setLength(1L << 30);
		}
		ComputerActivity activity = BrowseTest.open("work");
		AppHost.longPress(activity, "big.bin");
		AppHost.chooseAction(activity, R.id.action_Archive);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		waitForMessage(activity, "Cancelled");
		AppHost.waitUntil(() -> !new File(work, "big.zip").exists());
		assertFalse(progress.isShowing());
	}

	/** A damaged zip: the dialog closes with no "Zip extracted", and nothing is extracted. */
	@Test
	public void damagedZipNotExtracted() throws Exception {
		File work = new File(AppHost.storage(), "work");
		CopyPasteTest.write(new File(work, "bad.zip"), "not a zip");
		ComputerActivity activity = BrowseTest.open("work");
		AppHost.longPress(activity, "bad.zip");
		AppHost.chooseAction(activity, R.id.action_Extract);
		AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("bad.zip"), List.of(work.list()));
		assertTrue(snackbar(activity) == null);
	}

	/** An entry that would land outside the output folder is refused, and the dialog closes. */
	@Test
	public void entryOutsideFolderRefused() throws Exception {
		File work = new File(AppHost.storage(), "work");
		work.mkdirs();
		zip(new File(work, "evil.zip"), "../outside.txt");
		ComputerActivity activity = BrowseTest.open("work");
		AppHost.longPress(activity, "evil.zip");
		AppHost.chooseAction(activity, R.id.action_Extract);
		AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(work, "outside.txt").exists());
	}

	/** "OLD.ZIP", offered Extract, is extracted like a ".zip". */
	@Test
	public void upperCaseExtensionExtracted() throws Exception {
		File work = new File(AppHost.storage(), "work");
		work.mkdirs();
		zip(new File(work, "OLD.ZIP"), "a.txt");
		ComputerActivity activity = BrowseTest.open("work");
		AppHost.longPress(activity, "OLD.ZIP");
		AppHost.chooseAction(activity, R.id.action_Extract);
		waitForMessage(activity, "Zip extracted");
		assertEquals("a.txt", CopyPasteTest.read(new File(work, "OLD/a.txt")));
	}

	/** A zip with folder entries extracted a second time writes its files over the changed ones. */
	@Test
	public void extractedAgain() throws Exception {
		File work = new File(AppHost.storage(), "work");
		work.mkdirs();
		zip(new File(work, "p.zip"), "d/", "d/one.txt");
		File one = new File(work, "p/d/one.txt");
		ComputerActivity activity = BrowseTest.open("work");
		for (int run = 0; run < 2; run++) {
			AppHost.longPress(activity, "p.zip");
			AppHost.chooseAction(activity, R.id.action_Extract);
			AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("d/one.txt", CopyPasteTest.read(one));
			CopyPasteTest.write(one, "changed");
		}
	}
}
