package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;

import com.solvelin.appsupport.adapter.worker.WorkerRecycledItem;

import java.io.IOException;

/**
 * Loads the thumbnail of one recycled item on a {@link com.solvelin.appsupport.adapter.worker.WorkerThread}.
 * The bitmap is stored in the item and onFinishedListener is run on the UI thread, unless the task
 * was cancelled meanwhile (the view got another item).
 * @param <T> type of the data items
 */
public abstract class ThumbnailTask<T> implements WorkerRecycledItem.Task {
	protected Activity activity;
	protected ThumbnailRecycledItem<T> recycledView;
	protected int thumbSizeX, thumbSizeY;
	protected Runnable onFinishedListener;
	protected volatile boolean canceled;

	public ThumbnailTask(Activity activity, ThumbnailRecycledItem<T> recycledView, int thumbSizeX, int thumbSizeY, Runnable onFinishedListener) {
		this.activity = activity;
		this.recycledView = recycledView;
		this.thumbSizeX = thumbSizeX;
		this.thumbSizeY = thumbSizeY;
		this.onFinishedListener = onFinishedListener;
	}

	/**
	 * @return path of the image to show for the item, or null when it has none
	 */
	public abstract String getThumbnailPath();

	/**
	 * Decodes the image at thumbnailPath, scaled down to about thumbSizeX x thumbSizeY.
	 */
	public abstract Bitmap loadThumbnail(String thumbnailPath) throws IOException;

	@Override
	public void cancel() {
		canceled = true;
	}

	@Override
	public void run() {
		if(canceled)
			return;
		String thumbnailPath = getThumbnailPath();
		if(thumbnailPath == null || canceled)
			return;
		final Bitmap bitmap;
		try {
			bitmap = loadThumbnail(thumbnailPath);
		} catch(IOException e) {
			e.printStackTrace();
			return;
		}
		if(bitmap == null || canceled)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// cancel is called on the UI thread too, so the check can't race with a rebind
				if(canceled)
					return;
				recycledView.thumbnailBitmap = bitmap;
				recycledView.thread = null;
				onFinishedListener.run();
			}
		});
	}
}
