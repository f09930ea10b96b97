/*
 * Renders each gallery item as a cell with an image, an optional title and an overlay that gets a
 * background only while the item's position is selected. getView takes the item for the position
 * and loads its image from the first source set: bitmap, then uri, then resId. When a thumb size
 * is set, it is applied to both the image and the overlay. Taps on the image or title are passed
 * to the parent AdapterView's item-click listener, so a cell tap behaves like a normal list item
 * click.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.widgets.SelectableArrayListAdapter;

import java.io.File;

public class GalleryAdapter <T extends GalleryAdapter.Item> extends SelectableArrayListAdapter<T>
{

	protected       int         itemOverlayRes = 0;
	protected       Size        mThumbSize  =   null;

	public static class Item
	{
		/**
		 * Shared by every Item, so ids count up from 0 in creation order across all adapters. For
		 * example, the third Item ever built gets id 2.
		 */
		static int nextId = 0;

		public int id = nextId++;
		public Bitmap bitmap = null;
		public Uri uri = null;
		public int resId = 0;
		public String title = null;
		public File file   =   null;

		protected void _applyBitmap(ImageView imageView)
		{
			// A bitmap wins even when uri or resId is also set. resId is used only when both
			// bitmap and uri are null.
			if(bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				if(uri != null)
					imageView.setImageURI(uri);
				else
					imageView.setImageResource(resId);
		}

		public String toString()
		{
			return String.format("{Item id=%d}", id);
		}
	}

	public GalleryAdapter(Context context)
	{
		super(context, R.layout.gallery_cell);
	}

	public void setItemOverlayResource(int itemOverlayRes)
	{
		this.itemOverlayRes = itemOverlayRes;
		// Redraws the visible cells so the new overlay shows at once. A value of 0 means selected
		// cells get no overlay background.
		notifyDataSetChanged();
	}

    public void setThumbSize(Size size)
    {
        this.mThumbSize = size;
		notifyDataSetChanged();
    }

    public Size getThumbSize()
    {
        return mThumbSize;
    }

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled cell keeps the state of the item it showed before, so every attribute below
		// is set again on each call.
		if(view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.gallery_cell, null);

		ImageView img   =   (ImageView)view.findViewById(R.id.image);
		TextView title = (TextView)view.findViewById(R.id.title);

		LinearLayout overlay = (LinearLayout)view.findViewById(R.id.overlay);

		Item item = getItem(position);
		item._applyBitmap(img);

        // With no thumb size, the image and overlay keep whatever layout params they already have,
        // including ones set for a recycled cell.
        if(mThumbSize != null)
        {
            img.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width, mThumbSize.height));
            overlay.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width, mThumbSize.height));
        }
		overlay.setBackgroundResource(isSelected(position) ? itemOverlayRes : 0);

		title.setText(item.title);
		// Both null and "" hide the title, so a cell without a title leaves no empty row.
		title.setVisibility((item.title == null) || (item.title.length() <= 0) ? View.GONE : View.VISIBLE);

		final View cellView = view;
		View.OnClickListener clickTrigger =
		        new View.OnClickListener()
		        {
			        public void onClick(View v)
			        {
				        if(parent instanceof AdapterView)
				        {
					        AdapterView list = (AdapterView)parent;
					        AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
					        if(listener != null)
						        listener.onItemClick(null, cellView, position, list.getItemIdAtPosition(position));
				        }
			        }
		        };
		img.setOnClickListener(clickTrigger);
		title.setOnClickListener(clickTrigger);
		// Clears any long-click listener that a recycled cell may still carry.
		img.setOnLongClickListener(null);
		title.setOnLongClickListener(null);

		return view;
	}

}
