/*
 * Supplies tab views for a list of GFile items, each showing an icon and a name inflated from the
 * tab_item layout. getView reuses a Holder kept in the view tag and marks the tab pressed when its
 * item is selected. It takes the icon from the item's drawable, from a named resource with the
 * imgRes size suffix, or from a default. When tabW is set, the name's width becomes the tab width
 * minus the icon, clamped to fixed bounds.
 */
package com.zalvotec.Apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvotec.Common.Functions;
import com.zalvotec.Common.GFile;
import com.zalvotec.debug.D;

import java.util.List;

public class Computer_Tabs_BaseAdapter extends BaseAdapter
{
	private Context mcontext = null;
	private List<GFile> mItems = null;
	/**
	 * Size suffix appended to icon resource names by resR; the same value, less 4, is converted by
	 * Functions.px and subtracted from tabW to get the name width.
	 */
	public int imgRes = 48;
	/**
	 * Tab width in pixels; 0 leaves the name's layout width as inflated.
	 */
	public int tabW = 0;

	/**
	 * Cached child views of one tab, stored in the view's tag so that a recycled view skips its
	 * findViewById calls.
	 */
	class Holder
	{
		ImageView mfileIcon;
		TextView   mfileName;
		LinearLayout mLayout;
	}// end Holder

  public Computer_Tabs_BaseAdapter(Context context, List<GFile> items) {
		mcontext = context;
		mItems = items;
	} // end constructor method

	public int getCount() {
		int msize = 0;
		if (mItems != null) {
			msize = mItems.size();
		}
		return msize;
	} // ends the getCount() method

	public GFile getItem(int position)
	{
		// Out-of-range positions return null instead of throwing, as does any position when the
		// list is null, because getCount then reports 0.
		return (position < 0 || position >= getCount()) ? null : mItems.get(position);
	}
	// ends the getItem(int position) method

	public long getItemId(int position)
	{
		return position;
	}

	@Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

	/**
	 * Inflates or reuses the tab view, then fills in its icon, name and
	 * pressed state from the item at the given position.
	 */
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    D.i("getView("+position+", convertView, parent)");
    final GFile item = mItems.get(position);
    D.d("item="+item);
    Holder holder=null;
    if(convertView !=null ) {
      // A recycled view carries its Holder in the tag; when there is no view or no tag, a fresh
      // view is inflated below.
      holder = (Holder) convertView.getTag();
    }
    D.d("(holder==null)="+(holder==null));
    
    if(holder==null) {
      LayoutInflater inflater;
      inflater = LayoutInflater.from(mcontext);
      
      // The view is inflated without a parent, so the layout params of tab_item's root element are
      // not applied.
      convertView = inflater.inflate(R.layout.tab_item, null);
      holder = new Holder();
      
      holder.mLayout = (LinearLayout) convertView.findViewById(R.id.layout);
      holder.mfileIcon = (ImageView) convertView.findViewById(R.id.fileicon);
      holder.mfileName = (TextView)  convertView.findViewById(R.id.filename);
      convertView.setTag(holder);
    }

    D.d("(holder.mfileIcon)="+(holder.mfileIcon));
    D.d("(holder.mLayout)="+(holder.mLayout));

    if(holder!=null && item!=null){
      // The pressed state is set in both directions because a recycled view may still be pressed
      // from the item it showed before.
      if(item.selected){
        holder.mLayout.setPressed(true);
      }
      else{
        holder.mLayout.setPressed(false);
      }

      if(item!=null){
        if(item.icon != null) {
          holder.mfileIcon.setImageDrawable(item.icon );
        }
        else{
          // The item's drawable takes priority; the name "none" clears the image with resource 0;
          // any other non-empty name goes through resR; an empty name falls back to libraries_48.
          if("none".equals(item.iconResource)) {
            holder.mfileIcon.setImageResource(0);
          }
          else{
            if(item.iconResource.length()>0) {
            
              holder.mfileIcon.setImageResource(resR(item.iconResource));
            }
            else {
              holder.mfileIcon.setImageResource(R.drawable.libraries_48);
            }
          }
        }
        // A positive iconHeight, converted by Functions.px, is applied to both width and height,
        // which makes the icon square.
        if(item.iconHeight > 0) {
          holder.mfileIcon.getLayoutParams().width = Functions.px(mcontext,item.iconHeight);
          holder.mfileIcon.getLayoutParams().height = Functions.px(mcontext,item.iconHeight);
        }
        holder.mfileName.setText(item.name);
        if(tabW > 0) {
          // name width is the tab width minus the icon, kept within [1dp, 100dp]
          int tW = tabW - Functions.px(mcontext,imgRes-4);

          int min = Functions.px(mcontext,1.0F);
          int max = Functions.px(mcontext,100.0F);
          if (tW < min){
            tW = min;
          }
          if (tW > max){
            tW = max;
          }

          holder.mfileName.getLayoutParams().width = tW;
        }
      }

    }// ends the if statement to see if our holder does not equal null

    return convertView;
  }

	// ends the getView(int position, View convertView, ViewGroup parent) method
	
    public int resR(String name) {
		// Appends the size suffix, so "folder" with imgRes 48 is looked up as the drawable
		// "folder_48".
		return getR(name + "_"+imgRes);
	}
	
	public int getR(String name) {
		// getIdentifier returns 0 when this package has no drawable with that name.
		int id = mcontext.getResources().getIdentifier(name, "drawable",
				mcontext.getPackageName());
		return id;
	}
	
}// ends the BaseAdapter class
