/*
 * An ArrayAdapter that draws rows from its own arrays of entries and optional subtitles, with a
 * title, a subtitle and an optional radio button. The radio button is checked on the row whose
 * position equals the index from GetSelectedIndexListener. The closed view always uses
 * item_extlist at a height of DIM.px(64), and drop-down rows use the layout given to the
 * constructor. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.DIM;

public class ExtArrayAdapter<T> extends ArrayAdapter<T>
{

    /**
     * _getView reads these arrays, not the superclass's list. With the first constructor the
     * superclass holds no items and entries stays null until setEntries is called.
     */
    T[] entries;
    T[] entrySubtitles;
    int itemResourceId;

    public interface GetSelectedIndexListener
    {

        int getSelectedIndex();

    }

    GetSelectedIndexListener getSelectedIndexListener;

    public ExtArrayAdapter(Context context, int rid, GetSelectedIndexListener getSelectedIndexListener)
    {
        super(context, rid);
        itemResourceId = rid;
        this.getSelectedIndexListener = getSelectedIndexListener;
    }

    public ExtArrayAdapter(Context context, int rid, T[] entries, T[] entrySubtitles, GetSelectedIndexListener getSelectedIndexListener)
    {
        super(context, rid, entries);
        itemResourceId = rid;
        this.entries = entries;
        this.entrySubtitles = entrySubtitles;
        this.getSelectedIndexListener = getSelectedIndexListener;
    }

    /**
     * Replaces only this adapter's array; the superclass's items, and so the row count, do not
     * change.
     */
    public void setEntries(T[] entries)
    {
        this.entries = entries;
    }

    public void setEntrySubtitles(T[] entrySubtitles)
    {
        this.entrySubtitles = entrySubtitles;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return _getView(position, convertView, parent, itemResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = _getView(position, convertView, parent, R.layout.item_extlist);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The height is forced on every call, reused views included.
        params.height = DIM.px(64);

        return view;
    }

    private View _getView(int position, View convertView, ViewGroup parent, int rid)
    {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new view has its three children looked up once and stored in its tag, and a reused
        // view reads them back. Every layout used must contain the subtitle view; the indicator
        // may be missing.
        if (convertView == null)
        {
            convertView = inflater.inflate(rid, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.custom_list_view_row_text_view);
            holder.subTitle = (TextView) convertView.findViewById(R.id.custom_list_view_row_subtext_view);
            holder.selectedIndicator = (RadioButton) convertView.findViewById(R.id.custom_list_view_row_selected_indicator);

            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // entries must have more than position elements, and so must entrySubtitles when it is
        // set.
        holder.title.setText(entries[position].toString());
        if (entrySubtitles != null)
        {
            // A null subtitle hides the subtitle of that row only; a null array hides it on every
            // row.
            holder.subTitle.setVisibility(entrySubtitles[position] != null ? View.VISIBLE : View.GONE);
            holder.subTitle.setText(entrySubtitles[position] != null ? entrySubtitles[position].toString() : "");
        } else
        {
            holder.subTitle.setVisibility(View.GONE);
        }

        if (holder.selectedIndicator != null)
        {
            // The listener is required whenever the layout has an indicator, e.g. index 2 checks
            // only row 2, and -1 checks none.
            int selectedIndex = getSelectedIndexListener.getSelectedIndex();
            holder.selectedIndicator.setChecked(position == selectedIndex);
        }

        return convertView;
    }

    /**
     * Shared by all calls and only meaningful during one _getView call.
     */
    ViewHolder holder;

    class ViewHolder
    {

        TextView title;
        TextView subTitle;
        RadioButton selectedIndicator;

    }

}
