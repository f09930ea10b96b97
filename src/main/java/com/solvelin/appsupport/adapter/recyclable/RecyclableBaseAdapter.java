package com.solvelin.appsupport.adapter.recyclable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter that also gives its data items by position, like a BaseAdapter,
 * so {@link AdapterWrapper} can treat both alike.
 * @param <T> type of the data items
 * @param <VH> type of the view holders
 */
public abstract class RecyclableBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Return the data item at the specified position in the data set.
     * @param position the position of the item, from 0 to getItemCount() - 1
     * @return the data item at that position
     */
    public abstract T getItem(int position);
}
