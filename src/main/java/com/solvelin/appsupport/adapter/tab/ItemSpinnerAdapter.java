package com.solvelin.appsupport.adapter.tab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.Item;

import java.util.List;

/**
 * Adapter class for the ItemSpinner.
 * Extends BaseAdapter and contains a list of items and a boolean to indicate if an item has an icon.
 * @param <T> Parameterized type of the items in the list.
 */
public class ItemSpinnerAdapter<T extends Item> extends BaseAdapter {
    protected List<T> items = null;
    /** Boolean indicating whether an item has an icon. */
    protected boolean hasIcons = true;
    private LayoutInflater inflater;

    /**
     * Constructor for the ItemSpinnerAdapter. Takes in a context, a list of items, and a boolean to indicate if an
     * item has an icon. Throws an error if the list of items is null.
     * @param context The context for the ItemSpinnerAdapter.
     * @param items The list of items for the ItemSpinnerAdapter.
     * @param hasIcons Boolean to indicate if an item has an icon.
     * @throws Error if the list of items is null.
     */
    public ItemSpinnerAdapter(Context context, List<T> items, boolean hasIcons) {
        // A null list is rejected so that getCount, getItem and isEmpty can use items directly.
        // The list is kept by reference, so later changes to it appear after notifyDataSetChanged.
        if(items == null) {
            throw new Error("items=" + items);
        }
        this.items = items;

        this.hasIcons = hasIcons;

        // The inflater is taken once from the constructor's context and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reciclarea view-ului
        RecyclableItem recyclableItem;

        // vedem daca avem convertView
        if(convertView == null) {
            // cream convertView
            convertView = inflater.inflate(R.layout.item_actionbar_tab, null);
            // The holder is stored as the view tag so a recycled view can skip the findViewById
            // lookups.
            recyclableItem = new RecyclableItem(convertView);
            convertView.setTag(recyclableItem);
        }
        else {
            // convertView-ul a fost deja folosit, recuperam recyclableItem
            if(convertView.getTag() == null) {
                // cream convertView
                convertView = inflater.inflate(R.layout.item_actionbar_tab, null);
                recyclableItem = new RecyclableItem(convertView);
                convertView.setTag(recyclableItem);
            }
            else {
                // The cast requires the tag to be a RecyclableItem set by getView. A tag of
                // another type throws ClassCastException.
                recyclableItem = (RecyclableItem) convertView.getTag();
            }
        }

        // populam convertView
        T item = getItem(position);

        recyclableItem.textView.setText(item.name);
        // imageView is null when the inflated layout has no R.id.imageView view.
        if(hasIcons && recyclableItem.imageView != null) {
            // TODO: images from item
            recyclableItem.imageView.setBackgroundResource(android.R.drawable.ic_menu_edit);
            recyclableItem.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // view populated
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return items.size() == 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Dropdown rows inflate with parent and attachToRoot false, so the root's layout params are
     * honored. getView inflates with a null parent instead.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // reciclarea view-ului
        RecyclableDropDownItem recyclableItem;

        // vedem daca avem convertView
        if(convertView == null) {
            // cream convertView
            convertView = inflater.inflate(R.layout.item_actionbar_tab, parent, false);
            recyclableItem = new RecyclableDropDownItem(convertView);
            convertView.setTag(recyclableItem);
        }
        else {
            // convertView-ul a fost deja folosit, recuperam recyclableItem
            if(convertView.getTag() == null) {
                // cream convertView
                convertView = inflater.inflate(R.layout.item_actionbar_tab, parent, false);
                recyclableItem = new RecyclableDropDownItem(convertView);
                convertView.setTag(recyclableItem);
            }
            else {
                // The cast requires the tag to be a RecyclableDropDownItem set by this method.
                recyclableItem = (RecyclableDropDownItem) convertView.getTag();
            }
        }

        // populam convertView
        T item = getItem(position);

        recyclableItem.textView.setText(item.name);
        if(hasIcons && recyclableItem.imageView != null) {
            recyclableItem.imageView.setBackgroundResource(android.R.drawable.ic_menu_edit);
        }

        // view populated
        return convertView;
    }

    /**
     * An inner, non-static class so it can read hasIcons from the adapter.
     */
    private class RecyclableItem {
        TextView textView;
        ImageView imageView;

        public RecyclableItem(View convertView) {
            View tmpView = convertView.findViewById(R.id.imageView);
            if(tmpView != null) {
                imageView = (ImageView) tmpView;
                // Visibility follows hasIcons as it was when the row was first inflated. Recycled
                // rows keep that setting.
                imageView.setVisibility(hasIcons ? View.VISIBLE : View.GONE);
            }
            textView = convertView.findViewById(R.id.textView);
        }
    }

    private class RecyclableDropDownItem {
        TextView textView;
        ImageView imageView;

        public RecyclableDropDownItem(View convertView) {
            View tmpView = convertView.findViewById(R.id.imageView);
            if(tmpView != null) {
                imageView = (ImageView) tmpView;
                imageView.setVisibility(hasIcons ? View.VISIBLE : View.GONE);
            }
            textView = convertView.findViewById(R.id.textView);
        }
    }

}
