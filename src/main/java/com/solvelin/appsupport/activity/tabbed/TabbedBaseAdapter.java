package com.solvelin.appsupport.activity.tabbed;

/**
 * The tab strip of a tabbed activity (a TabLayout's tabs, or the task list in multi-task mode).
 */
public interface TabbedBaseAdapter<T> {

    /** Rebuilds the strip from the activity's tabs. */
    void notifyDataSetChanged();
}
