/*
 * Supplies the sidebar's list with one row view per item of the list it was given. getView reuses
 * a recycled row or inflates a side_item row, then sets its icon, name text and activated state
 * from the item. The list is held by reference, so changes made to it elsewhere are read by the
 * next getCount and getView calls.
 */
package com.zalvotec.AnyFileManager.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.GFile;

import java.util.List;

/**
 * The sidebar's rows: libraries, favourites, the Computer and Network roots, tasks in progress.
 * A row shows its item's icon and name, and is shown activated while the item is selected.
 */
public class SidebarAdapter extends BaseAdapter {

    private final AnyActivity activity;
    private final List<GFile> items;

    public SidebarAdapter(AnyActivity activity, List<GFile> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GFile getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it stays with the position and not with the item when the
        // list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its previous item until each view below is set again.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.side_item, parent, false);
        GFile item = getItem(position);
        ImageView iconView = convertView.findViewById(R.id.fileicon);
        Object icon = item.getIcon(activity);
        // getIcon may return a Drawable or a resource id; any other value, null included, clears
        // the image so that a recycled row does not keep the old icon.
        if (icon instanceof Drawable)
            iconView.setImageDrawable((Drawable) icon);
        else if (icon instanceof Integer)
            iconView.setImageResource((Integer) icon);
        else
            iconView.setImageDrawable(null);
        ((TextView) convertView.findViewById(R.id.filename)).setText(item.name);
        // The state is set for every row, which also clears the highlight a recycled row kept from
        // a selected item.
        convertView.setActivated(item.selected);
        return convertView;
    }
}
