package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.content.Context;
import android.view.LayoutInflater;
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
	protected Context context;
	protected int layoutRes;
	protected WorkerThread workerThread;
	protected List<T> items;
	/**
	 * Thumbnail size in px, 0 until first asked for.
	 */
	protected int thumbSizeX, thumbSizeY;

	public ThumbnailArrayAdapter(Context context, int layoutRes, WorkerThread workerThread, List<T> items) {
		this.context = context;
		this.layoutRes = layoutRes;
		this.workerThread = workerThread;
		this.items = items;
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
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public abstract R getNewRecycledItem();

	/**
	 * Creates the views of a new holder (by default from layoutRes); subclasses keep the ones they
	 * bind in the holder.
	 * @return the root view
	 */
	public View getNewView(R recycledItem) {
		return LayoutInflater.from(context).inflate(layoutRes, null);
	}

	/**
	 * @return true when the holder's views can't show the item being bound, so new ones are made
	 */
	public boolean mustCreateNewView(R recycledItem) {
		return false;
	}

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
	protected boolean itemHasTask(R recycledItem) {
		return true;
	}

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
