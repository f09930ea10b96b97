/*
 * Turns a list of GFile entries into row or grid views in one of three layouts chosen by mView:
 * "thumb", "tile", or any other value for the list layout. getView reuses a recycled view only
 * when its GFile.Holder was built for the current layout. It then fills the icon, name, size text
 * and a usage bar from the item's flags. In thumb layout, image files and folders holding
 * folder.jpg or folder.png get a bitmap decoded by an AsyncTask that is stored on the holder.
 * Other entries get a drawable looked up by name, usually with the imgRes suffix.
 */
package com.zalvotec.Apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvotec.Common.Constant;
import com.zalvotec.Common.Functions;
import com.zalvotec.Common.GFile;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * CAUTION: HOLDER IS SHARED BETWEEN VIEWS!!!!! It is a view not a data model
 * 
 * Files list UI viewer for files and folders
 * 
 */
public class Computer_BaseAdapter extends BaseAdapter
{

	private Context mcontext = null;
	private List<GFile> mfiles = null;
	/**
	 * ram_total is filled lazily by getView from readTotalRam while it is 0; ram_free is used as
	 * it stands in the field.
	 */
	public long ram_total = 0, ram_free = 0;
	/**
	 * "list" also hides the size text, since that layout has no size field.
	 */
	public String mView = "tile";
	/**
	 * Appended to drawable names by resR and subtracted from the usage bar width in
	 * processProgress.
	 */
	public int imgRes = 64;
	/**
	 * Cached pixel size of thumbnails; 0 means not computed yet.
	 */
	int thumbSize=0;

	public Computer_BaseAdapter(Context context, List<GFile> files)
	{
		mcontext = context;
		mfiles = files;
	}

	public void setView(String view)
	{
		mView = view;
	}

	float dipToPx(float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mcontext.getResources().getDisplayMetrics());
	}

	int getThumbSize()
	{
		// Computed once; at a display density of 2.0, 96dp gives 192 pixels, the square bound used
		// when decoding thumbnails.
		if (thumbSize == 0)
			thumbSize = (int) dipToPx(96);
		return thumbSize;
	}

	public int getCount()
	{
		int msize = 0;
		if (mfiles != null)
			msize = mfiles.size();
		return msize;
	}

	public GFile getItem(int position)
	{
		// Out-of-range positions return null instead of throwing, and getCount is 0 when the list
		// is null.
		if (position >= 0 && position < getCount())
		{
			return mfiles.get(position);
		}
		else
		{
			return null;
		}
	}

	public long getItemId(int position)
	{
		return position;
	}

	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	/**
	 * Loads the thumbnail in the background after a short delay, so that
	 * quick scrolling does not block the UI.
	 * 
	 * @param holder
	 */
	private void asyncLoadImage(final GFile.Holder holder)
	{
		// The task is kept on the holder so that getView can cancel it when this holder is rebound
		// to another item.
		holder.thread = new AsyncTask<Object, Void, GFile.Holder>()
		{
			@Override
			protected GFile.Holder doInBackground(Object... params)
			{
				try
				{
					// The half-second wait gives a cancel(true) from a later getView the chance to
					// interrupt the sleep before any decoding starts.
					Thread.sleep(500);
					GFile.Holder holder = (GFile.Holder) params[0];
					int thumbSize = getThumbSize();
					final Bitmap bmp = Functions.getBitmapFromFile(holder.thumbnailPath, new Rect(0, 0, thumbSize, thumbSize));
					holder.thumbnail = bmp;
					return holder;
				}
				catch (Throwable e)
				{
					// Any failure, including the interrupted sleep, yields null, which
					// onPostExecute skips.
					return null;
				}
			}

			@Override
			protected void onPostExecute(GFile.Holder holder)
			{
				if (holder != null)
					holder.mfileIcon.setImageBitmap(holder.thumbnail);
			}
		};
		holder.thread.execute(holder);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		final GFile item = getItem(position);
		GFile.Holder holder = null;

		// A recycled view is reused only if its holder was made for the current layout, so calling
		// setView makes rows inflate again.
		if (convertView == null
				|| !((GFile.Holder) convertView.getTag()).view.equals(mView))
		{
			if (mView.equals("thumb"))
			{
				convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_thumb, null);
			}
			else if (mView.equals("tile"))
			{
				convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_tile, null);
			}
			else
			{
				convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_list, null);
			}
			// Holder is an inner class of GFile, so it is created through the item, though the
			// view may later show other items.
			holder = item.new Holder();
			holder.mLayout = (LinearLayout) convertView.findViewById(R.id.vw1);
			holder.mfileIcon = (ImageView) convertView.findViewById(R.id.fileicon);
			holder.mfileName = (TextView) convertView.findViewById(R.id.filename);
			holder.graph = (ProgressBar) convertView.findViewById(R.id.graph);
			if (!mView.equals("list"))
				holder.mfileSize = (TextView) convertView.findViewById(R.id.filesize);
			holder.view = mView;
			convertView.setTag(holder);
		}
		else
		{
			holder = (GFile.Holder) convertView.getTag();
		}

		// processProgress reads the holder through item.holder, so this link must be set before
		// any call to it below.
		item.holder = holder;

		// Cancels the load started for the item this view showed before, so its bitmap cannot land
		// on the wrong row.
		if (holder.thread != null)
		{
			holder.thread.cancel(true);
			holder.thread = null;
		}

		if (item.selected)
		{
			holder.mLayout.setBackgroundResource(R.drawable.selection);
		}
		else
		{
			holder.mLayout.setBackgroundResource(0);
		}

		String thumb_path = null;
		if (mView.equals("thumb"))
		{
			if (item.isDir)
			{
				// Only folders with an empty conType look for folder art, and folder.jpg is tried
				// before folder.png.
				if (item.conType.length() == 0)
				{
					GFile folderIconFile = new GFile(item.path + GFile.s + "folder.jpg", item.conLis);
					if (folderIconFile.exists())
						thumb_path = folderIconFile.path;
					else
					{
						folderIconFile = new GFile(item.path + GFile.s + "folder.png", item.conLis);
						if (folderIconFile.exists())
							thumb_path = folderIconFile.path;
					}
				}
			}
			else
			{
				String file = item.name;				
				// The extension is the text after the last dot, lowercased; "Photo.JPG" gives
				// "jpg" and qualifies, while a name with no dot gets no thumbnail.
				int pos = file.lastIndexOf(".");
				if (pos > -1)
				{
					String fileExt = file.substring(pos + 1).toLowerCase(Locale.US);
					if (fileExt.equals("jpg") || fileExt.equals("png") || fileExt.equals("tga") || fileExt.equals("bmp") || fileExt.equals("gif") || fileExt.equals("dds"))
					{
						thumb_path = item.path;
					}
				}
			}

		}

		if (thumb_path != null)
		{
			// The load is skipped when the holder already shows this path with a bitmap. Otherwise
			// the old bitmap is recycled after the icon lets go of it through
			// setImageBitmap(null).
			if (!holder.thumbPath.equals(thumb_path) || holder.thumbnail == null)
			{
				holder.mfileIcon.setImageBitmap(null);
				holder.thumbPath = thumb_path;
				if (holder.thumbnail != null)
					holder.thumbnail.recycle();
				holder.thumbnail = null;
				holder.thumbnailPath = thumb_path;
				asyncLoadImage(holder);
			}
		}
		else
		{
			// Clearing the path makes any later thumbnail bound to this holder differ and reload.
			holder.thumbPath = "";
			// Order of icon sources: the item's drawable, "none" for no image, a named resource
			// with size suffix, the type icon from Constant, the APK's own icon, then the generic
			// file icon.
			if (item.icon != null)
			{
				holder.mfileIcon.setImageDrawable(item.icon);
			}
			else if ("none".equals(item.iconResource))
			{
				holder.mfileIcon.setImageResource(0);
			}
			else if (item.iconResource.length() > 0)
			{
				holder.mfileIcon.setImageResource(resR(item.iconResource));
			}
			else
			{
				int icon = getFileIcon(item);
				// -1 means Constant has no icon name for this item, so the file is tried as an APK
				// archive.
				if (icon == -1)
				{
					Drawable d = getApkIcon(item.path);
					if (d != null)
					{
						holder.mfileIcon.setImageDrawable(d);
					}
					else
					{
						holder.mfileIcon.setImageResource(resR("file"));
					}
				}
				else
				{
					holder.mfileIcon.setImageResource(icon);
				}
			}
		}

		holder.mfileName.setText(item.name);

		if (!mView.equals("list"))
		{
			if (item.isMemory)
			{
				if (item.path.equals("custom://memory"))
				{
					if (ram_total == 0)
						ram_total = readTotalRam();
					item.total = ram_total;
					item.free = ram_free;
					holder.mfileSize.setText(fileSize(item.free) + " free of " + fileSize(item.total));
					processProgress(item);
				}
				else if (item.conType.equals("app"))
				{
					holder.mfileSize.setText(item.info);
				}
				else
				{
					holder.mfileSize.setText(getFileSize(item.length()));
				}
			}
			else if (item.isConnection)
			{
				holder.mfileSize.setText(item.conType);
			}
			else if (item.isDrive)
			{
				// A total of 0 or less is treated as unknown space.
				if (item.total > 0)
				{
					holder.mfileSize.setText(fileSize(item.free) + " free of " + fileSize(item.total));
					processProgress(item);
				}
				else
				{
					holder.mfileSize.setText("Unknown storage space");
					if (holder.graph != null)
					{
						// With free and total both 0, the float division is 0/0 = NaN, Math.round
						// gives 0, and the bar shows full.
						processProgress(item);
					}
				}
			}
			else if (!item.isDir)
			{
				holder.mfileSize.setText(getFileSize(item.length()));
			}
			else
			{
				holder.mfileSize.setText("Folder");
			}
		}

		// Only drives show the usage bar; every other row hides it.
		if (holder.graph != null)
		{
			if (item.isDrive)
			{
				holder.graph.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.graph.setVisibility(View.GONE);
			}
		}

		// The alpha runs from 0 to 255, so hidden items are drawn faint at 50.
		if (item.isHidden)
			holder.mfileIcon.setAlpha(50);
		else
			holder.mfileIcon.setAlpha(255);

		return convertView;
	}

	// Shows the used space as a bar whose width is scaled to the biggest drive
	void processProgress(GFile item)
	{
		// Depends on getView having set item.holder first.
		GFile.Holder holder = item.holder;

		if (holder.graph != null)
		{
			// Used space in per mille of the total
			int percInt = Math.round((float) item.free / item.total * 1000f);
			holder.graph.setMax(1000);
			// Example: 25 GB free of 100 GB gives percInt 250 and progress 750 out of 1000.
			holder.graph.setProgress(1000 - percInt);
			ViewGroup.LayoutParams lp = holder.graph.getLayoutParams();
			D.w("imgRes=" + imgRes);
			// At density 2.0 with imgRes 64, maxW is 400 - 64 = 336 pixels.
			int maxW = (int) getPx(200, TypedValue.COMPLEX_UNIT_DIP) - imgRes;
			// Smaller drives scale to the biggest one with a floor of a fifth of maxW. With maxW
			// 336, 16 of 64 GB gives 84, while 1 of 64 GB gives 5, which is raised to 67.
			if (item.total < item.biggest_total)
			{
				lp.width = item.biggest_total > 0 ? (int) (maxW * item.total / item.biggest_total) : 0;
				int minW = maxW / 5;
				if (lp.width < minW)
					lp.width = minW;
			}
			else
			{
				lp.width = maxW;
			}
			holder.graph.setLayoutParams(lp);
		}
	}

	float getPx(float mm, int unit)
	{
		return TypedValue.applyDimension(unit, mm, mcontext.getResources().getDisplayMetrics());
	}

	public int resR(String name)
	{
		// Example: "folder" with imgRes 64 becomes "folder_64".
		return getR(name + "_" + imgRes);
	}

	public int getR(String name)
	{
		// getIdentifier returns 0 when no drawable of that name exists.
		int resID = mcontext.getResources().getIdentifier(name, "drawable", mcontext.getPackageName());
		return resID;
	}

	/**
	 * Reads the first line of /proc/meminfo and returns its first positive number times 1024,
	 * converting from kB. On an IOException the line stays empty and 0 is returned, so getView
	 * tries again on the next bind.
	 */
	public long readTotalRam()
	{
		String load = "";
		long no = 0;
		try
		{
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		String[] toks = load.split(" ");
		for (int i = 0; i < toks.length; i++)
		{
			try
			{
				if (toks[i].length() > 0)
				{
					no = Integer.parseInt(toks[i]);
				}
			}
			catch (NumberFormatException nfe)
			{
			}

			if (no > 0)
			{
				break;
			}
		}

		return no * 1024;
	}

	/**
	 * Displays a byte value in human-readable format (KB, MB, GB, TB) rather than bytes
	 */
	public static String fileSize(long size)
	{
		// Each step divides only while the value is strictly above 1024, so exactly 1024 stays
		// "1024 bytes".
		float bytes = size;
		String unit = "bytes";
		if (bytes > 1024)
		{
			bytes = bytes / 1024;
			unit = "KB";
			if (bytes > 1024)
			{
				bytes = bytes / 1024;
				unit = "MB";
				if (bytes > 1024)
				{
					bytes = bytes / 1024;
					unit = "GB";
					if (bytes > 1024)
					{
						bytes = bytes / 1024;
						unit = "TB";
					}
				}
			}
		}

		// Values below 10 keep two decimals and values below 100 keep one. For example 1536 bytes
		// gives "1.5 KB" and 5,000,000 bytes gives "4.76 MB".
		if (bytes < 10)
		{
			bytes = (float) (Math.floor(bytes * 100) / 100);
		}
		else if (bytes < 100)
		{
			bytes = (float) (Math.floor(bytes * 10) / 10);
		}
		else
		{
			int no = (int) Math.floor(bytes);
			return no + " " + unit;
		}
		return bytes + " " + unit;
	}

	public int getFileIcon(GFile item)
	{
		int icon;
		// A null name returns -1 so that getView tries the APK icon. A name with no matching
		// drawable falls back to the generic file icon, and names from Constant get no size
		// suffix.
		String iconName = Constant.getFileIcon(item);
		if (iconName == null)
			return -1;
		Resources res = mcontext.getResources();
		icon = res.getIdentifier(iconName, "drawable", mcontext.getPackageName());
		if (icon <= 0)
			icon = resR("file");
		return icon;
	}

	public Drawable getApkIcon(String path)
	{
		PackageManager pm = mcontext.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if (info != null)
		{
			ApplicationInfo appInfo = info.applicationInfo;
			// Pointing both source dirs at the archive lets loadIcon read resources from an APK
			// that is not installed.
			if (Build.VERSION.SDK_INT >= 8)
			{
				appInfo.sourceDir = path;
				appInfo.publicSourceDir = path;
			}
			try
			{
				// A failing icon load returns null, and the caller then uses the generic file
				// icon.
				return appInfo.loadIcon(pm);
			}
			catch (Throwable e)
			{

			}
		}
		return null;
	}

	public String getFileTime(long filetime)
	{
		// Formats milliseconds since the epoch in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String ftime = formatter.format(new Date(filetime));
		return ftime;
	}

	public String getFileSize(long filesize)
	{
		// "#.00" always prints two decimals; 1536 bytes gives "1.50 K" and 1048576 gives "1.00 M".
		DecimalFormat df = new DecimalFormat("#.00");
		StringBuffer mstrbuf = new StringBuffer();
		if (filesize < 1024)
		{
			mstrbuf.append(filesize);
			mstrbuf.append(" B");
		}
		else if (filesize < 1048576)
		{
			mstrbuf.append(df.format((double) filesize / 1024));
			mstrbuf.append(" K");
		}
		else if (filesize < 1073741824)
		{
			mstrbuf.append(df.format((double) filesize / 1048576));
			mstrbuf.append(" M");
		}
		else
		{
			mstrbuf.append(df.format((double) filesize / 1073741824));
			mstrbuf.append(" G");
		}
		return mstrbuf.toString();
	}

}
