package com.zalvotec.Computer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import com.zalvotec.AnyFileManager.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/** The built-in player in the preview panel and fullscreen, its playlist, subtitles and remote streaming. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nFirst line\n\n2\n00:00:05,000 --> 00:00:06,000\nSecond line\n";

	/** A folder of the shared storage with the files (an .srt holds srt, the others 1000 bytes), shown in the first tab. */
	static ComputerActivity openFolder(String srt, String... files) throws Exception {
		File dir = new File(AppHost.storage(), "Clips");
		dir.mkdirs();
		for (String f : files)
			Files.write(new File(dir, f).toPath(), f.endsWith(".srt") ? srt.getBytes() : new byte[1000]);
		ComputerActivity activity = AppHost.startAccepted(null);
		AppHost.tap(activity, "Storage");
		AppHost.tap(activity, "Clips");
		AppHost.position(activity, files[files.length - 1]);
		return activity;
	}

	/** The device's decoder behind the video view: its clock stands at getCurrentPosition, which seekTo sets. */
	static ShadowVideoView decoder(ComputerActivity activity) {
		return shadowOf((VideoView) activity.findViewById(R.id.videoViewPreview));
	}

	/** Waits until the player has handed the file to the decoder, which then reports it prepared, 60 s long. */
	static void prepared(ComputerActivity activity, String name) throws InterruptedException {
		AppHost.waitUntil(() -> String.valueOf(decoder(activity).getVideoURIString()).endsWith("/" + name));
		decoder(activity).setDuration(60000);
		decoder(activity).getOnPreparedListener().onPrepared(null);
	}

	/** The decoder's clock moves to ms; the player's caption check runs. */
	static void clock(ComputerActivity activity, int ms) {
		((VideoView) activity.findViewById(R.id.videoViewPreview)).seekTo(ms);
		AppHost.runUi();
	}

	/** The text a caption view shows; "" when it is hidden. */
	static String shown(ComputerActivity activity, int id) {
		TextView view = activity.findViewById(id);
		return view.isShown() ? view.getText().toString() : "";
	}

	/** Waits until the .srt beside the playing video is loaded: its first caption shows at 1.5 s. */
	static void captionsLoaded(ComputerActivity activity, int id) throws InterruptedException {
		AppHost.waitUntil(() -> {
			clock(activity, 1500);
			return shown(activity, id).equals("First line");
		});
	}

	/**
	 * Tapping a video opens it in the preview panel; a long press goes fullscreen, where the .srt beside it shows its
	 * captions at their times in 2D; the next video, a ".3d.half-ou." one, shows them top and bottom; back leaves
	 * fullscreen.
	 */
	@Test
	public void playsVideoWithCaptionsIn2dAnd3d() throws Exception {
		ComputerActivity activity = openFolder(SRT, "film.mp4", "film.srt", "show.3d.half-ou.m2ts", "show.3d.half-ou.srt");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player_preview).getVisibility());
		assertEquals(60000, ((SeekBar) activity.findViewById(R.id.sbTrack)).getMax());

		activity.findViewById(R.id.videoViewPreview).performLongClick();
		AppHost.runUi();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player_full).getVisibility());
		captionsLoaded(activity, R.id.sub2D);
		clock(activity, 3000);
		assertEquals("", shown(activity, R.id.sub2D));

		activity.findViewById(R.id.ibNextFull).performClick();
		prepared(activity, "show.3d.half-ou.m2ts");
		captionsLoaded(activity, R.id.subL);
		clock(activity, 5500);
		assertEquals("Second line", shown(activity, R.id.subL));
		assertEquals("Second line", shown(activity, R.id.subR));
		assertEquals("", shown(activity, R.id.sub2D));
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.llLR)).getOrientation());

		activity.onBackPressed();
		AppHost.runUi();
		assertEquals(View.GONE, activity.findViewById(R.id.media_player_full).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player_preview).getVisibility());
	}

	/** The player's playlist is the tab's media files: next, the decoder's end of a track, previous, stop. */
	@Test
	public void nextPreviousAndStopMoveAlongThePlaylist() throws Exception {
		ComputerActivity activity = openFolder(SRT, "a.mp4", "b.txt", "c.mp3", "d.mkv");
		AppHost.tap(activity, "a.mp4");
		prepared(activity, "a.mp4");
		activity.findViewById(R.id.ibNext).performClick();
		prepared(activity, "c.mp3");
		decoder(activity).getOnCompletionListener().onCompletion(null);
		prepared(activity, "d.mkv");
		activity.findViewById(R.id.ibNext).performClick();
		prepared(activity, "a.mp4");
		activity.findViewById(R.id.ibPrev).performClick();
		prepared(activity, "d.mkv");

		activity.findViewById(R.id.ibStop).performClick();
		AppHost.runUi();
		assertEquals(View.GONE, activity.findViewById(R.id.media_player_preview).getVisibility());
		assertFalse(((VideoView) activity.findViewById(R.id.videoViewPreview)).isPlaying());
	}

	/** The app goes to the background at 20 s (the decoder loses its clock with the screen); back, the video goes on from 20 s. */
	@Test
	public void positionKeptWhenTheActivityPauses() throws Exception {
		ComputerActivity activity = openFolder(SRT, "film.mp4");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		clock(activity, 20000);

		AppHost.leave();
		clock(activity, 0);
		AppHost.comeBack();
		AppHost.waitUntil(() -> ((VideoView) activity.findViewById(R.id.videoViewPreview)).getCurrentPosition() == 20000);
		assertTrue(((VideoView) activity.findViewById(R.id.videoViewPreview)).isPlaying());
	}

	/** A touch on the video that ends in a cancel (its parent took the gesture) is no long press: no fullscreen. */
	@Test
	public void cancelledTouchIsNoLongPress() throws Exception {
		ComputerActivity activity = openFolder(SRT, "film.mp4");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		View video = activity.findViewById(R.id.videoViewPreview);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		Thread.sleep(700);
		AppHost.runUi();
		assertEquals(View.GONE, activity.findViewById(R.id.media_player_full).getVisibility());
	}

	/** Tracks the decoder can't play are dropped from the playlist; after three such in a row, next stops the player. */
	@Test
	public void decoderErrorsStopThePlaylist() throws Exception {
		ComputerActivity activity = openFolder(SRT, "a.mp4", "c.mp3", "d.mkv", "e.mp4");
		AppHost.tap(activity, "a.mp4");
		for (String name : new String[] {"a.mp4", "c.mp3", "d.mkv"}) {
			AppHost.waitUntil(() -> String.valueOf(decoder(activity).getVideoURIString()).endsWith("/" + name));
			decoder(activity).getOnErrorListener().onError(null, 1, 0);
			activity.findViewById(R.id.ibNext).performClick();
			AppHost.runUi();
		}
		assertEquals(View.GONE, activity.findViewById(R.id.media_player_preview).getVisibility());
		assertEquals(1, activity.beMediaPlayer.mediaPlaylistItems.size());
	}

	/** In fullscreen, a tap pauses the video and shows the controls; the user chooses the menu's entry there. */
	static void menu(ComputerActivity activity, int position) {
		activity.findViewById(R.id.videoViewPreview).performClick();
		((Spinner) activity.findViewById(R.id.mediaSpinner)).setSelection(position);
		AppHost.runUi();
	}

	/** The menu's "S.Delay" prompt, answered in fullscreen, shows the captions that many seconds later. */
	@Test
	public void delayPromptShiftsCaptions() throws Exception {
		ComputerActivity activity = openFolder(SRT, "film.mp4", "film.srt");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		activity.findViewById(R.id.videoViewPreview).performLongClick();
		AppHost.runUi();
		menu(activity, 9);
		FileOpsTest.prompt("2");

		activity.findViewById(R.id.videoViewPreview).performClick();
		AppHost.waitUntil(() -> {
			clock(activity, 3500);
			return shown(activity, R.id.sub2D).equals("First line");
		});
		clock(activity, 1500);
		assertEquals("", shown(activity, R.id.sub2D));
	}

	/** A delay set after a later caption was shown brings back an earlier one at its new time. */
	@Test
	public void delaySetAfterCaptionsShowsEarlierOnes() throws Exception {
		ComputerActivity activity = openFolder(SRT, "film.mp4", "film.srt");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		activity.findViewById(R.id.videoViewPreview).performLongClick();
		captionsLoaded(activity, R.id.sub2D);
		clock(activity, 5500);
		assertEquals("Second line", shown(activity, R.id.sub2D));
		menu(activity, 9);
		FileOpsTest.prompt("4");

		activity.findViewById(R.id.videoViewPreview).performClick();
		clock(activity, 6000);
		assertEquals("First line", shown(activity, R.id.sub2D));
	}

	/** An .srt without captions: none are shown, and the video plays on. */
	@Test
	public void malformedSrtShowsNoCaptions() throws Exception {
		ComputerActivity activity = openFolder("00:00:01 to 00:00:02\nFirst line\n", "film.mp4", "film.srt");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		activity.findViewById(R.id.videoViewPreview).performLongClick();
		for (int i = 0; i < 20; i++)
			clock(activity, 1500);
		assertEquals("", shown(activity, R.id.sub2D));
		assertEquals("", shown(activity, R.id.subL));
		assertTrue(((VideoView) activity.findViewById(R.id.videoViewPreview)).isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.media_player_full).getVisibility());
	}

	/**
	 * Next, from a video with captions to 6 s to one whose .srt has none and to a song without one: neither shows the old
	 * ones; then a video whose captions start at 9.5 s shows its first.
	 */
	@Test
	public void nextFileWithoutReadableSrtShowsNoCaptions() throws Exception {
		ComputerActivity activity = openFolder(SRT, "a_trip.mp4", "a_trip.srt", "b_bad.avi", "c_song.mp3", "d_late.mp4");
		Files.write(new File(AppHost.storage(), "Clips/b_bad.srt").toPath(), "00:00:01 to 00:00:02\nFirst line\n".getBytes());
		Files.write(new File(AppHost.storage(), "Clips/d_late.srt").toPath(), "1\n00:00:09,500 --> 00:00:10,500\nLate line\n".getBytes());
		AppHost.tap(activity, "a_trip.mp4");
		prepared(activity, "a_trip.mp4");
		activity.findViewById(R.id.videoViewPreview).performLongClick();
		captionsLoaded(activity, R.id.sub2D);
		clock(activity, 5500);
		for (String name : new String[] {"b_bad.avi", "c_song.mp3"}) {
			activity.findViewById(R.id.ibNextFull).performClick();
			prepared(activity, name);
			clock(activity, 1500);
			assertEquals(name, "", shown(activity, R.id.sub2D));
		}
		activity.findViewById(R.id.ibNextFull).performClick();
		prepared(activity, "d_late.mp4");
		AppHost.waitUntil(() -> {
			clock(activity, 10000);
			return shown(activity, R.id.sub2D).equals("Late line");
		});
	}

	/**
	 * In fullscreen, paused, the menu's "3D L-R sub." shows the 2D film's captions in the left and right views; the seek
	 * bar, still while paused, follows the video again once a tap plays it on.
	 */
	@Test
	public void menuInFullscreenShowsCaptionsIn3d() throws Exception {
		ComputerActivity activity = openFolder(SRT, "film.mp4", "film.srt");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		activity.findViewById(R.id.videoViewPreview).performLongClick();
		captionsLoaded(activity, R.id.sub2D);
		menu(activity, 2);
		for (int i = 0; i < 15; i++)
			AppHost.runUi();
		activity.findViewById(R.id.videoViewPreview).performClick();
		clock(activity, 5500);
		assertEquals("Second line", shown(activity, R.id.subL));
		assertEquals("Second line", shown(activity, R.id.subR));
		assertEquals("", shown(activity, R.id.sub2D));
		AppHost.waitUntil(() -> ((SeekBar) activity.findViewById(R.id.sbTrackFull)).getProgress() == 5500);
	}

	/** Paused in the preview panel, a long press goes fullscreen and a tap plays on: the .srt beside the video shows its captions. */
	@Test
	public void fullscreenEnteredWhilePausedShowsCaptions() throws Exception {
		ComputerActivity activity = openFolder(SRT, "film.mp4", "film.srt");
		AppHost.tap(activity, "film.mp4");
		prepared(activity, "film.mp4");
		activity.findViewById(R.id.videoViewPreview).performClick();
		activity.findViewById(R.id.videoViewPreview).performLongClick();
		activity.findViewById(R.id.videoViewPreview).performClick();
		captionsLoaded(activity, R.id.sub2D);
	}

	/**
	 * A video on a stored FTP connection plays through the local server on 127.0.0.1:7649: a Range request for its
	 * middle bytes returns those bytes, read from the FTP server.
	 */
	@Test
	public void remoteVideoIsStreamedByTheLocalServer() throws Exception {
		Path root = Files.createTempDirectory("ftp");
		byte[] clip = new byte[1000];
		for (int i = 0; i < clip.length; i++)
			clip[i] = (byte) (i * 7);
		Files.write(Files.createDirectories(root.resolve("docs")).resolve("clip.mp4"), clip);
		NetworkTest network = new NetworkTest();
		try {
			String host = network.ftpServer(root);
			ComputerActivity activity = NetworkTest.newConnection("FTP", host, NetworkTest.USER, NetworkTest.PASS);
			AppHost.tap(activity, host);
			AppHost.tap(activity, "docs");
			AppHost.tap(activity, "clip.mp4");

			AppHost.waitUntil(() -> String.valueOf(decoder(activity).getVideoURIString()).startsWith("http://127.0.0.1:7649/"));
			String url = decoder(activity).getVideoURIString();
			assertTrue(url, url.endsWith("/docs/clip.mp4"));
			CompletableFuture<byte[]> middle = CompletableFuture.supplyAsync(() -> {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setRequestProperty("Range", "bytes=400-599");
					assertEquals(206, con.getResponseCode());
					try (InputStream in = con.getInputStream()) {
						return in.readAllBytes();
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			AppHost.waitUntil(middle::isDone);
			assertArrayEquals(Arrays.copyOfRange(clip, 400, 600), middle.get());
		} finally {
			network.stopServer();
		}
	}
}
