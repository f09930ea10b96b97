/*
 * Keeps a TabLayout in step with a list of ThumbItem entries and reports the user's tab selections
 * to an OnSelectListener as a 0-based index. notifyDataSetChanged is where the two are synced. It
 * shows or hides the strip, removes or appends tabs until the counts match, and then refreshes
 * each tab's text, icon and selection from its item. The public dontRunOnTabClicked flag is shared
 * state. Adding the first tab, removing a tab and setSelectedOnly each raise it around their
 * layout change, so the selection this causes never reaches the listener, and lower it afterwards.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.google.android.material.tabs.TabLayout;
import com.zalvotec.debug.D;

import java.util.List;

public class TabsAdapter<T extends ThumbItem> implements TabbedBaseAdapter<T>
{

    /**
     * While true, tabsOnClickOnly drops selection events instead of calling onSelectFunc; it is
     * raised by dontRunOnTabClicked() and lowered by runOnTabClicked().
     */
    public boolean dontRunOnTabClicked;

    public interface OnSelectListener
    {

        void onSelect(int index);

    }

    public TabLayout tabLayout;
    /**
     * If true, a list with exactly one item hides the strip; if false, only an empty list hides
     * it.
     */
    protected boolean hideSingleTab;
    protected List<? extends T> items;
    /**
     * Set to true in the constructor and never changed here, so each notifyDataSetChanged pass
     * refreshes the icons.
     */
    protected boolean hasIcons;
    BaseActivity activity;
    protected OnSelectListener onSelectFunc;

    public TabsAdapter(TabLayout tabLayout, List<T> items, boolean hideSingleTab, TabbedBaseActivity activity, OnSelectListener onSelectFunc)
    {
        this.items = items;
        hasIcons = true;
        this.onSelectFunc = onSelectFunc;

        this.activity = activity;
        this.tabLayout = tabLayout;
        this.hideSingleTab = hideSingleTab;

        // Only a change of selection is forwarded; reselecting the current tab and unselecting a
        // tab do nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int pos = getTabIndex(TabsAdapter.this.tabLayout, tab);
                tabsOnClickOnly(pos);
            }

            @Override
            public void onTabReselected(TabLayout.Tab p1)
            {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }
        });
    }

    /**
     * Finds the tab by reference with a linear scan; a tab that is not in the layout, such as one
     * already removed, throws an Error.
     */
    public static int getTabIndex(TabLayout tabLayout, TabLayout.Tab tab)
    {
        for (int i = 0; i < tabLayout.getTabCount(); i++)
            if (tabLayout.getTabAt(i) == tab)
                return i;

        throw new Error("tab not found");
    }

    public void tabsAdd(ThumbItem item)
    {
        TabLayout.Tab t = tabLayout.newTab();
        t.setText(shrinkName(item.name));
        // The tag is the position the tab will hold once appended, e.g. 3 when three tabs already
        // exist.
        t.setTag(tabLayout.getTabCount());
        // TabLayout selects the first tab added to an empty layout, so that automatic selection is
        // kept from the listener.
        final boolean silent = (tabLayout.getTabCount() == 0);
        if (silent)
            dontRunOnTabClicked();
        tabLayout.addTab(t);
        if (silent)
            runOnTabClicked();
    }

    public void dontRunOnTabClicked()
    {
        dontRunOnTabClicked = true;
    }

    public void runOnTabClicked()
    {
        dontRunOnTabClicked = false;
    }

    /**
     * Removal is muted because removing the selected tab makes TabLayout select another one. A
     * failure in removeTabAt is printed and swallowed, and the flag is still lowered. Tags are
     * renumbered to match positions even when pos is out of range.
     */
    public void tabsRemove(int pos)
    {
        if (pos > -1 && pos < tabLayout.getTabCount())
        {
            dontRunOnTabClicked();

            try
            {
                tabLayout.removeTabAt(pos);
            } catch (Throwable e)
            {
                e.printStackTrace();
            }

            runOnTabClicked();
        }

        //update tag positions
        for (int i = 0; i < tabLayout.getTabCount(); ++i)
            tabLayout.getTabAt(i).setTag(i);
    }

    public void setSelected(int index)
    {
        // index must be a valid position: getTabAt returns null otherwise, and select() then
        // throws.
        tabLayout.getTabAt(index).select();
    }

    /**
     * Selects like setSelected, but the listener is not told.
     */
    public void setSelectedOnly(int index)
    {
        dontRunOnTabClicked();
        setSelected(index);
        runOnTabClicked();
    }

    public void tabsOnClickOnly(int pos)
    {
        if (!dontRunOnTabClicked)
        {
            if (onSelectFunc != null)
                onSelectFunc.onSelect(pos);
        } else
            D.i("skipped: tabsOnClickOnly");
    }

    @Override
    public void notifyDataSetChanged()
    {
        int itemsCount = items.size();
        int tabsCount = tabLayout.getTabCount();
        // Example: with hideSingleTab true, 1 item gives 1 > 1, which is false, so the strip is
        // GONE, while 2 items show it; with false, only 0 items hide it.
        boolean areTabsVisible = itemsCount > (hideSingleTab ? 1 : 0);

        tabLayout.setVisibility(areTabsVisible ? View.VISIBLE : View.GONE);

        this.activity.updateTitle();

        // Tabs are removed from the end down so lower positions stay valid during the loop, e.g. 5
        // tabs and 3 items removes positions 4 and then 3.
        if (itemsCount < tabsCount)
            for (int i = tabsCount - 1; i >= itemsCount; --i)
                tabsRemove(i);

        // Appends the tabs that are missing; at most one of the two loops runs, because both
        // compare the counts taken before either loop.
        if (tabsCount < itemsCount)
            for (int i = tabsCount; i < itemsCount; ++i)
                tabsAdd(items.get(i));

        // The loops above have made the tab count equal to the item count, so each index here has
        // a tab.
        for (int i = 0; i < items.size(); ++i)
        {
            ThumbItem item = items.get(i);
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            tab.setText(shrinkName(items.get(i).name));

            if (hasIcons)
            {
                // getIcon may give a Drawable, an Integer resource id or anything else, and
                // anything else clears the tab's icon.
                Object icon = item.getIcon(activity);
                if (icon instanceof Drawable)
                {
                    tab.setIcon((Drawable) icon);
                } else if (icon instanceof Integer)
                {
                    // If the resource id cannot be turned into a drawable, the item and its
                    // iconResId are written out and the tab gets the error drawable instead.
                    try
                    {
                        int iconRid = (Integer) icon;
                        Drawable drawable = ATR.getDrawable(activity, iconRid);
                        tab.setIcon(drawable);
                    } catch (Throwable e)
                    {
                        D.w("ERROR setting icon for item=" + item + ", item.iconAttrId=" + AH.getResourceInfo(activity, item.iconResId));
                        e.printStackTrace();
                        tab.setIcon(R.drawable.baseline_error_24);
                    }
                } else
                {
                    tab.setIcon(null);
                }
            }

            // This selection is not muted, so when an item's tab is not already selected,
            // selecting it here calls the listener.
            if (item.selected)
                setSelected(i);
        }
    }

    /**
     * Tab labels pass through AH.shrink with a limit of 20; subclasses may override this.
     */
    protected String shrinkName(String str)
    {
        return AH.shrink(str, 20);
    }

}
