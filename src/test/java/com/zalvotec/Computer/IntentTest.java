package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Another app hands the app a file with VIEW or SEND: the app opens in the file's folder. */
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

	/**
	 * VIEW of a song at a cold start, then of a video while the app lists the song's folder: each plays fullscreen
	 * with its own folder's media as the playlist. The app takes VIEW and SEND of such media, of a text file none.
	 */
	@Test
	public void viewPlaysMediaInItsFolder() throws Exception {
		File docs = OpenTest.makeDocs();
		File clip = BrowseTest.file(docs, "clip.mp4", 1000);
		File song = BrowseTest.file(new File(AppHost.storage(), "Work"), "song.mp3", 1000);
		BrowseTest.file(song.getParentFile(), "tune.mp3", 1000);
		ComputerActivity activity = AppHost.startAccepted(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
		MediaTest.prepared(activity, "song.mp3");
		assertTrue(activity.beMediaPlayer.isMediaFullscreen);
		assertEquals(List.of("song.mp3", "tune.mp3"), StartTest.names(activity.beMediaPlayer.mediaPlaylistItems));

		AppHost.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
		MediaTest.prepared(activity, "clip.mp4");
		assertEquals(List.of("clip.mp4"), StartTest.names(activity.beMediaPlayer.mediaPlaylistItems));

		PackageManager apps = activity.getPackageManager();
		assertEquals(1, apps.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("video/mp4"), 0).size());
		assertEquals(0, apps.queryIntentActivities(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(docs, "note.txt")), "text/plain"), 0).size());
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
