package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.graphics.Bitmap;
import android.view.View;

import com.solvelin.appsupport.adapter.worker.WorkerRecycledItem;

/**
 * View holder of a {@link ThumbnailArrayAdapter}, kept as the tag of its root view and reused for
 * other items while scrolling.
 * @param <T> type of the data items
 */
public class ThumbnailRecycledItem<T> extends WorkerRecycledItem {
	/**
	 * Item the view shows now.
	 */
	public T item;
	/**
	 * True when the last bind gave the view another item than before (or the view is new).
	 */
	public boolean itemHasChanged;
	/**
	 * Thumbnail loaded for item, set on the UI thread by its {@link ThumbnailTask}.
	 */
	public Bitmap thumbnailBitmap;
	/**
	 * Root of the item's views, the one the adapter hands to the list.
	 */
	public View itemRootLayout;
}
