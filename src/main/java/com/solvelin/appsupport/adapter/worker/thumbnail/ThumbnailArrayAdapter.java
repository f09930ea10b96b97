package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.solvelin.appsupport.adapter.worker.WorkerThread;

import java.util.List;

/**
 * Adapter over a list whose item views are recycled through {@link ThumbnailRecycledItem} holders
 * and whose thumbnails are loaded by a {@link ThumbnailTask} per visible item on a
 * {@link WorkerThread}. A holder given another item has its pending task cancelled.
 * @param <T> type of the data items
 * @param <R> type of the view holders
 */
public abstract class ThumbnailArrayAdapter<T, R extends ThumbnailRecycledItem<T>> extends BaseAdapter {
	protected WorkerThread workerThread;
	/**
	 * Thumbnail size in px, 0 until first asked for.
	 */
	protected int thumbSizeX, thumbSizeY;

	/**
	 * The subclass holds the items and builds the views (context, layoutRes); this class only needs
	 * the worker thread.
	 */
	public ThumbnailArrayAdapter(Context context, int layoutRes, WorkerThread workerThread, List<T> items) {
		this.workerThread = workerThread;
	}

	protected abstract int getDefaultThumbSizeX();

	protected abstract int getDefaultThumbSizeY();

	public int getThumbSizeX() {
		if(thumbSizeX == 0)
			thumbSizeX = getDefaultThumbSizeX();
		return thumbSizeX;
	}

	public int getThumbSizeY() {
		if(thumbSizeY == 0)
			thumbSizeY = getDefaultThumbSizeY();
		return thumbSizeY;
	}

	@Override
	public abstract T getItem(int position);

	public abstract R getNewRecycledItem();

	/**
	 * Creates the views of a new holder; subclasses keep the ones they bind in the holder.
	 * @return the root view
	 */
	public abstract View getNewView(R recycledItem);

	/**
	 * @return true when the holder's views can't show the item being bound, so new ones are made
	 */
	public abstract boolean mustCreateNewView(R recycledItem);

	/**
	 * Gives the holder for the item at position: the one of convertView, or a new one with new views.
	 * Sets its item and itemHasChanged, and cancels its pending task when the item changed.
	 */
	@SuppressWarnings("unchecked")
	protected R getRecycledItemView(View convertView, int position) {
		T item = getItem(position);
		R recycledItem = convertView != null ? (R) convertView.getTag() : null;

		boolean newView = recycledItem == null || mustCreateNewView(recycledItem);

		// the old item's thumbnail must not land on the new one
		if(recycledItem != null && (newView || recycledItem.item != item)) {
			if(recycledItem.thread != null)
				workerThread.cancelTask(recycledItem);
			recycledItem.thumbnailBitmap = null;
		}

		if(newView) {
			recycledItem = getNewRecycledItem();
			recycledItem.itemRootLayout = getNewView(recycledItem);
			recycledItem.itemRootLayout.setTag(recycledItem);
		}

		recycledItem.itemHasChanged = recycledItem.item != item;
		recycledItem.item = item;
		return recycledItem;
	}

	/**
	 * @return true when a thumbnail is to be loaded for the holder's item
	 */
	protected abstract boolean itemHasTask(R recycledItem);

	/**
	 * Queues the thumbnail task of the holder on the worker thread, if its item has one.
	 */
	protected void runTask(R recycledItem, ThumbnailTask<T> task) {
		if(!itemHasTask(recycledItem))
			return;
		recycledItem.thread = task;
		workerThread.addTask(task);
	}
}
