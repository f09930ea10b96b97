package com.zalvotec.AnyFileManager.adapter.tab;

import com.solvelin.appsupport.runnables.Action1;

import java.util.List;

/**
 * Base for adapters that keep a set of tabs in step with a list of items.
 */
public abstract class TabAdapter<T>
{
    protected List<T> items = null;
    protected Action1<Integer> onSelectFunc = null; // this function will run WHEN a tab is selected (the function can then change the content);
    protected Action1<Integer> onLongSelectFunc = null; // this function will run WHEN a tab is long-pressed;

    public TabAdapter(List<T> items, Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc)
    {
        // The list is required; either callback may be null.
        if(items == null)
            throw new Error("items=" + items);
        this.items = items;
        this.onSelectFunc = onSelectFunc;
        this.onLongSelectFunc = onLongSelectFunc;
    }

    public abstract void notifyDataSetChanged();

    public abstract void activateTabs();
}
