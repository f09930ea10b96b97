package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.AnyFileManager.R;

import java.io.File;

/** Properties from the grid's action mode: the details dialog, a folder's size counted on a worker. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** A folder's details: its name, location, and its files and folders counted; Close closes them. */
	@Test
	public void folderDetails() throws Exception {
		File docs = new File(AppHost.storage(), "docs");
		CopyPasteTest.write(new File(docs, "a.txt"), "alpha");
		CopyPasteTest.write(new File(docs, "sub/b.txt"), "beta");
		ComputerActivity activity = BrowseTest.open();
		AppHost.longPress(activity, "docs");
		AppHost.chooseAction(activity, R.id.action_Properties);

		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("docs", text(details, R.id.file_name));
		assertEquals(AppHost.storage().getPath() + "/", text(details, R.id.file_location));
		AppHost.waitUntil(() -> text(details, R.id.file_size).equals("9 B (2 Files, 1 Folders)"));
		details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUi();
		assertFalse(details.isShowing());
	}

	/** A folder gone since it was listed counts as empty, with no date. */
	@Test
	public void folderGoneCountsEmpty() throws Exception {
		File docs = new File(AppHost.storage(), "docs");
		CopyPasteTest.write(new File(docs, "a.txt"), "alpha");
		ComputerActivity activity = BrowseTest.open();
		AppHost.longPress(activity, "docs");
		new File(docs, "a.txt").delete();
		docs.delete();
		AppHost.chooseAction(activity, R.id.action_Properties);

		Dialog details = ShadowDialog.getLatestDialog();
		AppHost.waitUntil(() -> text(details, R.id.file_size).equals("0 B (0 Files, 0 Folders)"));
		assertEquals("n/a", text(details, R.id.file_modified));
	}
}
