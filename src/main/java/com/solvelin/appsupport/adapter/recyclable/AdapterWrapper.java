package com.solvelin.appsupport.adapter.recyclable;

import android.widget.BaseAdapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Generic Adapter wrapper which encapsulate BaseAdapter or RecyclableBaseAdapter.
 */
public class AdapterWrapper {
    /**
     * Exactly one of these two fields is set, by whichever constructor ran; the other stays null.
     * Every method checks baseAdapter first.
     */
    BaseAdapter baseAdapter;
    RecyclableBaseAdapter<?, ?> recyclerAdapter;

    /**
     * Constructor which takes a BaseAdapter as parameter.
     * Throws Error if baseAdapter is null.
     * @param baseAdapter the base adapter to be wrapped
     */
    public AdapterWrapper(BaseAdapter baseAdapter) {
        // A null adapter is rejected at construction, so each wrapper starts out holding one
        // adapter.
        if(baseAdapter == null) {
            throw new Error("Invalid baseAdapter="+baseAdapter);
        }
        this.baseAdapter = baseAdapter;
    }

    /**
     * Constructor which takes a RecyclableBaseAdapter as parameter.
     * Throws Error if recyclerAdapter is null.
     * @param recyclerAdapter the recyclable adapter to be wrapped
     */
    public AdapterWrapper(RecyclableBaseAdapter<?, ?> recyclerAdapter) {
        if(recyclerAdapter == null) {
            throw new Error("Invalid recyclerAdapter="+recyclerAdapter);
        }
        this.recyclerAdapter = recyclerAdapter;
    }

    /**
     * Return the number of items in the adapter.
     * @return the number of items in the adapter
     */
    public int getCount() {
        // BaseAdapter reports its size through getCount; the recyclable adapter reports it through
        // getItemCount.
        if(baseAdapter != null) {
            return baseAdapter.getCount();
        }
        if(recyclerAdapter != null) {
            return recyclerAdapter.getItemCount();
        }
        // Reached only when neither adapter is set.
        return 0;
    }

    /**
     * Return the data item associated with the specified position in the data set.
     * @param position the position of the item being returned
     * @return the data item associated with the specified position in the data set
     */
    public Object getItem(int position) {
        if(baseAdapter != null) {
            return baseAdapter.getItem(position);
        }
        if(recyclerAdapter != null) {
            return recyclerAdapter.getItem(position);
        }
        return null;
    }

    /**
     * Notifies the attached observers that the underlying data has been changed.
     */
    public void notifyDataSetChanged() {
        if(baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
        else if(recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the wrapped {@link BaseAdapter}.
     * @return the wrapped {@link BaseAdapter}
     */
    public BaseAdapter getBaseAdapter() {
        // Null when the wrapper holds a RecyclableBaseAdapter.
        return baseAdapter;
    }

    /**
     * Returns the wrapped {@link RecyclerView.Adapter}.
     * @return the wrapped {@link RecyclerView.Adapter}
     */
    public RecyclerView.Adapter<?> getRecyclerAdapter() {
        // Null when the wrapper holds a BaseAdapter.
        return recyclerAdapter;
    }

    /**
     * Returns the wrapped adapter which is either BaseAdapter or {@link RecyclerView.Adapter}.
     * @return the wrapped adapter
     */
    public Object getAdapter() {
        if(baseAdapter != null) {
            return baseAdapter;
        }
        if(recyclerAdapter != null) {
            return recyclerAdapter;
        }
        return null;
    }
}
