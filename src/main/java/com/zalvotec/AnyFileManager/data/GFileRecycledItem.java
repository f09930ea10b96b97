package com.zalvotec.AnyFileManager.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.solvelin.appsupport.adapter.worker.thumbnail.ThumbnailRecycledItem;

/**
 * The views of one GFileAdapter item. A view that the item's layout lacks stays null.
 */
public class GFileRecycledItem<T extends GFile> extends ThumbnailRecycledItem<T> {
	public TextView nameTextView;
	public TextView descrTextView;
	public ImageView iconImageView;
	public ProgressBar progressBar;
	public ViewGroup itemContentLayout;
	public MaterialCardView materialCardView;
	public View optionsImageView;
	public ImageView optionsUncheckedImageView;
	/**
	 * The item type the views were inflated for: "tile", "thumb", "list", "empty", "progress"...
	 */
	public String viewType;
}
