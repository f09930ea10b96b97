/*
 * Robolectric test of GFileThumbRunnable on a WorkerThread: two recycled items point at the same
 * PNG and each queues a 32x32 thumbnail task with a callback that counts per view. After the
 * worker has run them, the second item is cancelled before the UI loop runs, so only the first
 * gets a bitmap and a callback.
 */
package com.solvelin.appsupport.adapter.worker.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileRecycledItem;
import com.zalvotec.AnyFileManager.document.GFileThumbRunnable;
import com.zalvotec.Computer.AppHost;
import com.zalvotec.Computer.ComputerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two views load their image on the worker; one view is given another item before the result lands: only the other gets its thumbnail. */
	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		ComputerActivity activity = AppHost.start(null);
		File png = tmp.newFile("a.png");
		// A 64x64 image, twice the requested 32x32, so the width checked later shows the thumbnail
		// was scaled.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
		WorkerThread worker = new WorkerThread();
		worker.start();
		// Each element counts the callbacks of one view; the array and the copied index let the
		// lambdas change them.
		int[] finished = {0, 0};
		GFileRecycledItem<GFile>[] views = new GFileRecycledItem[2];
		for (int i = 0; i < 2; i++) {
			final int view = i;
			views[i] = new GFileRecycledItem<>();
			views[i].item = activity.newGFile(png.getPath());
			views[i].thread = new GFileThumbRunnable<>(activity, views[i], 32, 32, () -> finished[view]++);
			worker.addTask(views[i].thread);
		}
		CountDownLatch loaded = new CountDownLatch(1);
		// This task is queued after both thumbnail tasks; the test relies on the worker running
		// its queue in order, so its countdown means both loads are done.
		worker.addTask(loaded::countDown);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));

		// Both results are still waiting for the UI thread here, so cancelling must keep view 1's
		// from landing when runUi delivers them.
		worker.cancelTask(views[1]);
		AppHost.runUi();
		assertEquals(32, views[0].thumbnailBitmap.getWidth());
		assertEquals(1, finished[0]);
		assertNull(views[1].thumbnailBitmap);
		assertEquals(0, finished[1]);
		// Stops the worker so its thread does not outlive the test.
		worker.shutdown();
		worker.interrupt();
	}
}
