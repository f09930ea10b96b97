package com.zalvotec.AnyFileManager.document;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.Common.FunctionsBase;
import com.zalvotec.Common.StreamRetrieval;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class ThumbRunnable implements Runnable
{
	AnyActivity activity;
	GFile.RecycledView recycledView;
	boolean itemHasChanged;
	int thumbSizeX, thumbSizeY;
	/**
	 * Written by cancel() from another thread and read by run(), so volatile makes the flag
	 * visible without locking; run() checks it at the start, after path selection and before
	 * posting to the UI.
	 */
	public volatile boolean canceled;

	public ThumbRunnable(AnyActivity activity, GFile.RecycledView recycledView,
			boolean itemHasChanged, int thumbSizeX, int thumbSizeY)
	{
		this.activity = activity;
		this.recycledView = recycledView;
		this.itemHasChanged = itemHasChanged;
		this.thumbSizeX = thumbSizeX;
		this.thumbSizeY = thumbSizeY;
	}


	public void cancel()
	{
		canceled = true;
	}

	@Override
	public void run()
	{
		D.w("");

		if (canceled)
			return;

		boolean loadThumb = false;

		// searching for folder.jpg / folder.png or an image file
		try
		{
			GFile item = recycledView.item;

			String thumb_path = null;

			String path = item.path;

			if (item.isDir)
			{
				// Strips one trailing GFile.s so appending GFile.s plus the file name does not
				// double it.
				if (path.endsWith(GFile.s))
				{
					path = path.substring(0, path.length() - GFile.s.length());
				}
				GFile tmp = new GFile(path + GFile.s + "folder.jpg",
						item.connHolder);
				if (tmp.exists())
				{
					thumb_path = tmp.path;
				}
				else
				{
					tmp = new GFile(path + GFile.s + "folder.png",
							item.connHolder);
					if (tmp.exists())
					{
						thumb_path = tmp.path;
					}
				}

			}
			else
			{

				String file_nnameoext = item.name;
				// Example: "photo.JPG" gives pos 5 and ext "jpg", which matches; "README" gives
				// pos -1 and no thumbnail.
				int pos = file_nnameoext.lastIndexOf(".");
				if (pos > -1)
				{

					String ext = file_nnameoext.substring(pos + 1);
					ext = ext.toLowerCase(Locale.US);
					if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
							|| ext.equals("tga") || ext.equals("bmp")
							|| ext.equals("gif") || ext.equals("dds"))
						thumb_path = path;

				}

			}

			if (canceled)
				return;
			if (thumb_path == null)
			{
				D.w("no thumb, item=" + recycledView.item.path);
				// An empty string rather than null keeps the equals() call at the reload check
				// safe in a later run for this row.
				recycledView.thumbPath = "";
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;
			}
			else
			{
				// Decodes again only when the item changed, the chosen path differs, or nothing is
				// cached; otherwise loadThumb stays false and nothing is posted.
				if (itemHasChanged || !recycledView.thumbPath.equals(thumb_path)
						|| recycledView.thumbnailBitmap == null)
				{
				

					recycledView.thumbPath = thumb_path;
					if (recycledView.thumbnailBitmap != null)
						recycledView.thumbnailBitmap.recycle();
					recycledView.thumbnailBitmap = null;

					final String thumbnailPath_ = thumb_path;
					recycledView.thumbnailPath = thumbnailPath_;
					loadThumb = true;

					Bitmap bmp = null;
					try
					{
						Rect rect = new Rect(0, 0, thumbSizeX, thumbSizeY);
						if (thumb_path.startsWith("http://"))
						{
							final URL url = new URL(thumb_path);
							StreamRetrieval sr = new StreamRetrieval() {

								@Override
								public InputStream get() {
									D.wtf("get is from item="+recycledView.item.path);

									// the caller reads and closes the stream
									InputStream is = null;
									try {
										is = url.openStream();
										return is;
									} catch (final IOException e) {
										e.printStackTrace();
									}
									return is;
								}
							};
							bmp = FunctionsBase.getBitmapFromStream(sr, rect, recycledView.item.extention);
						}
						else if (recycledView.item.conType.length()>0)
						{
							StreamRetrieval sr = new StreamRetrieval() {

								@Override
								public InputStream get() {
									D.wtf("get is from item="+recycledView.item.path);
									// Opens the stream with the fragment's defaultConHolder, not
									// the item's own connHolder.
									InputStream is = new GFile(thumbnailPath_, ((AnyFragment)activity.frag).defaultConHolder).getInputStream();
									return is;
								}
							};
							bmp = FunctionsBase.getBitmapFromStream(sr, rect,recycledView.item.extention);
						}else
						{
							bmp = FunctionsBase.getBitmapFromFile(thumb_path, rect);
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						// On a decode failure, thumbPath keeps the new path but the bitmap stays
						// null, so the next run reloads through the null-bitmap check.
						return;
					}
					D.w("setting thumbnailBitmap to " + bmp
							+ " for thumb_path=" + thumb_path);
					recycledView.thumbnailBitmap = bmp;

				}
				else
				{
					D.w("thumb already set");
				}

			}

		}
		catch (Throwable ex)
		{

			// An interrupted run leaves the row's fields as they are; any other failure clears
			// both so nothing stale is shown.
			if (ex instanceof InterruptedException)
			{
				D.w("interupted for item=" + recycledView.item);
				return;
			}
			else
			{
				D.w("error loading thumb for item=" + recycledView.item);
				ex.printStackTrace();
				recycledView.thumbPath = "";
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;
			}
		}

		// Posts only when this run decoded a new, non-null bitmap.
		if (!canceled && loadThumb && recycledView.thumbnailBitmap != null)
		{
			activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// The row may have been rebound to another item, with a new runnable, before
					// this posted block runs; the identity check stops a stale bitmap from
					// overwriting it.
					if (recycledView.thread == ThumbRunnable.this)
					{
						AH.setWHinPx(recycledView.iconImageView,
								thumbSizeX, LayoutParams.WRAP_CONTENT);

						// With a thumbnail shown, the name is hidden and its text moves into the
						// description view.
						recycledView.nameTextView.setVisibility(View.GONE);
						recycledView.descrTextView
								.setText(recycledView.nameTextView.getText());

						recycledView.iconImageView.setMaxHeight(thumbSizeY);

						recycledView.iconImageView.setImageBitmap(recycledView.thumbnailBitmap);
						// Clearing thread marks the row as having no pending thumbnail work.
						recycledView.thread = null;
					}
				}
			});
		}
	}

}
