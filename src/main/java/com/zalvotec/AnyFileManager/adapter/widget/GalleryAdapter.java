/*
 * Feeds a list of thumbnail cells, each built from an Item that carries a picture source (bitmap,
 * URI or resource id) and an optional title. getView reuses or inflates the gallery_cell layout
 * and draws the item's picture. When a thumbnail size is set, it sizes the image and overlay to
 * it. It marks selected positions with the overlay drawable and forwards taps on the image or
 * title to the hosting AdapterView's item-click listener.
 */
package com.zalvotec.AnyFileManager.adapter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.widgets.SelectableArrayListAdapter;

import java.io.File;

public class GalleryAdapter <T extends GalleryAdapter.Item> extends SelectableArrayListAdapter<T> {
    public static class Item {
        public int id;
        public File file;
        public String title;
        public Bitmap bitmap;
        public int resId;
        public Uri uri;
        
        public Item () {
            // TODO: Make sure it is really unique!!!
            id = nextId++;
        }
        
        /**
         * Shared by all Item instances; the first Item built gets id 0, the next 1, and so on.
         */
        static int nextId = 0;
        
        /**
         * Picks one source in fixed order: a set bitmap wins over uri, and uri over resId. With
         * neither bitmap nor uri, resId is used as is, so an Item with none of them passes
         * resource id 0.
         */
        protected void _applyBitmap(final ImageView image) {
            if (bitmap != null)
                image.setImageBitmap(Bitmap.createBitmap(bitmap));
            else if (uri != null)
                image.setImageURI(uri);
            else
                image.setImageResource(resId);
        }

        @Override
        public String toString() {
            return String.format("{Item id=%d}", id);
        }
    }

    /**
     * Drawable resource used as the overlay background of selected cells; 0 until set.
     */
    protected int itemOverlayRes;
    /**
     * While null, getView leaves the image and overlay sizes untouched.
     */
    protected Camera.Size mThumbSize;
    
    public GalleryAdapter(Context context) {
        super(context, R.layout.gallery_cell);
    }

    /**
     * Calls notifyDataSetChanged so cells already on screen are rebuilt with the new value.
     */
    public void setItemOverlayResource(int res) {
        itemOverlayRes = res;
        notifyDataSetChanged();
    }

    /**
     * Also triggers a redraw; width and height become the pixel size of every cell's image and
     * overlay.
     */
    public void setThumbSize(Camera.Size size) {
        mThumbSize = size;
        notifyDataSetChanged();
    }
    public Camera.Size getThumbSize() {
        return mThumbSize;
    }
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_cell, null);
        }

        final ImageView image = (ImageView)convertView.findViewById(R.id.image);
        final TextView title = (TextView)convertView.findViewById(R.id.title);
        final LinearLayout overlay = (LinearLayout)convertView.findViewById(R.id.overlay);

        final Item item = (Item) getItem(position);
        final View itemView = convertView;

        item._applyBitmap(image);

        if (mThumbSize != null) {
            // FrameLayout.LayoutParams are used, so the image and overlay are expected to sit
            // directly in a FrameLayout inside the cell.
            image.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width, mThumbSize.height));
            overlay.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width, mThumbSize.height));
        }
        // Selected cells show the overlay resource, others have no background
        overlay.setBackgroundResource(isSelected(position) ? itemOverlayRes : 0);
        
        title.setText(item.title);
        // A null or empty title hides the view with GONE so it takes no space, e.g. "" gives GONE
        // and "a.jpg" VISIBLE.
        title.setVisibility((item.title != null && item.title.length() > 0) ? View.VISIBLE : View.GONE);
        
        // Clickable child views take the tap for themselves, so the AdapterView's own item click
        // would not fire; this listener re-sends it with the cell view, position and id.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (parent instanceof AdapterView) {
                    final AdapterView<?> adapter = (AdapterView<?>) parent;
                    final AdapterView.OnItemClickListener itemClickListener = adapter.getOnItemClickListener();
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(adapter, itemView, position, adapter.getItemIdAtPosition(position));
                }
            }
        };

        image.setOnClickListener(listener);
        title.setOnClickListener(listener);
        
        // Clears any long-click listener a reused view may still hold.
        image.setOnLongClickListener(null);
        title.setOnLongClickListener(null);

        return convertView;
    }
}
