/*
 * Builds side-list rows for GFile items from a single side_item layout, reusing a recycled view
 * whose tag holds a Holder. Each row shows the item's name and an icon picked from iconResource:
 * "none" clears it, other names get the imgRes suffix, and an empty name falls back to the folder
 * icon.
 */
package com.zalvotec.Apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotec.Common.GFile;
import com.zalvotec.debug.D;

import java.util.List;

public class Computer_List_BaseAdapter extends BaseAdapter
{

	private Context mcontext = null;
	private List<GFile> mItems = null;
	/**
	 * Appended to drawable names by resR; "folder" becomes "folder_48".
	 */
	public int imgRes = 48;

	public Computer_List_BaseAdapter(Context context, List<GFile> files)
	{
		mcontext = context;
		mItems = files;
	}

	public int getCount()
	{
		int msize = 0;
		if (mItems != null)
			msize = mItems.size();
		return msize;
	}

	public GFile getItem(int position)
	{
		if (position >= 0 && position < getCount())
		{
			return mItems.get(position);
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

	public View getView(int position, View convertView, ViewGroup parent)
	{
		D.i("getView(" + position + ", convertView, parent)");
		// Unlike getItem, this indexes the list directly, so the position must be in range.
		GFile item = mItems.get(position);
		Holder holder = null;
		if (convertView != null)
		{
			holder = (Holder) convertView.getTag();
		}

		// A new row is inflated when no view is recycled or its tag is empty, and its holder keeps
		// the child lookups so they run once.
		if (holder == null)
		{
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.side_item, null);
			holder = new Holder();
			holder.mfileIcon = (ImageView) convertView.findViewById(R.id.fileicon);
			holder.mfileName = (TextView) convertView.findViewById(R.id.filename);
			convertView.setTag(holder);
		}
		D.d("item.iconResource=" + item.iconResource);
		if (holder != null && item != null)
		{
			if (item.iconResource.equals("none"))
			{
				// Resource 0 clears the icon.
				holder.mfileIcon.setImageResource(0);
			}
			else if (item.iconResource.length() > 0)
			{
				holder.mfileIcon.setImageResource(resR(item.iconResource));
			}
			else
			{
				// An empty iconResource falls back to the folder icon at this adapter's size.
				holder.mfileIcon.setImageResource(resR("folder"));
			}

			holder.mfileName.setText(item.name);
		}
		return convertView;
	}

	public int resR(String name)
	{
		return getR(name + "_" + imgRes);
	}

	public int getR(String name)
	{
		int resID = mcontext.getResources().getIdentifier(name, "drawable", mcontext.getPackageName());
		return resID;
	}

	/**
	 * Holds a row's child views so that reuse skips findViewById.
	 */
	class Holder
	{

		ImageView mfileIcon;
		TextView mfileName;
	}
}
