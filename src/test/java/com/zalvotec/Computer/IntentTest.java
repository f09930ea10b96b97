package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J17: another app hands the app a file with VIEW or SEND: the app opens in the file's folder. */
@RunWith(RobolectricTestRunner.class)
public class IntentTest {

	/** VIEW of a file: the first tab lists its folder. */
	@Test
	public void viewOpensTheFilesFolder() throws Exception {
		File dir = OpenTest.makeDocs();
		ComputerActivity activity = AppHost.startAccepted(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "note.txt"))));
		AppHost.position(activity, "note.txt");
		assertEquals(dir.getPath() + "/", activity.getSelectedTab().getDir().path);
	}

	/** SEND of a file (EXTRA_STREAM): the first tab lists its folder. */
	@Test
	public void sendOpensTheFilesFolder() throws Exception {
		File dir = OpenTest.makeDocs();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "page.html")));
		ComputerActivity activity = AppHost.startAccepted(send);
		AppHost.position(activity, "page.html");
		assertEquals(dir.getPath() + "/", activity.getSelectedTab().getDir().path);
	}

	/** SEND with no file: the user is told there is none to open; the Device view shows. */
	@Test
	public void sendWithNoFile() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "hello"));
		assertTrue(ShadowToast.showedToast("No image to open."));
		AppHost.position(activity, "Storage");
	}
}
