/*
 * Lets ArrayAdapter fill text1 with each item's toString(), which for a LanguageItem is its title,
 * and then fills text2 with the subtitle. The open drop-down list uses the same two-line row as
 * the closed spinner.
 */
package com.solvelin.appsupport.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;

import java.util.ArrayList;

/**
 * Spinner adapter of languages or regions: each row shows the item's title over its subtitle.
 */
public class LocalesAdapter extends ArrayAdapter<LanguageItem> {

    public LocalesAdapter(BaseActivity activity, ArrayList<LanguageItem> items) {
        // simple_list_item_2 supplies both text1 and text2. Naming text1 here tells ArrayAdapter
        // which view gets the item's toString().
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super reuses convertView when it can and has already set text1, so only text2 is left to
        // fill.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).subtitle);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Without this, the open list would use ArrayAdapter's own drop-down row and show no
        // subtitles.
        return getView(position, convertView, parent);
    }
}
