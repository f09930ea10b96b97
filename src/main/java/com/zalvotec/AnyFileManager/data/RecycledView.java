/*
 * Holds public references to one row's text, icon, progress, pause-button and layout widgets for
 * an item of GFile or a subtype, extending ThumbnailRecycledItem with the same item type.
 */
package com.zalvotec.AnyFileManager.data;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.appsupport.adapter.worker.thumbnail.ThumbnailRecycledItem;

public class RecycledView<T extends GFile> extends ThumbnailRecycledItem<T> {
	public TextView nameTextView;
	public TextView descrTextView;
	public ImageView iconImageView;
	public ProgressBar progressBar;
	public ImageButton pauseImageButton;
	public LinearLayout itemContentLayout;
	public String viewType;
}
