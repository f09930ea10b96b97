/*
 * Keeps the tabs of a support ActionBar in step with a list of GFile items, one tab per item. Each
 * tab has a TabButton as its custom view and stores its index as its tag. notifyDataSetChanged
 * adds or removes tabs at the end to match the list size, then refreshes each tab's text, icon and
 * selection. It uses tab navigation only when there are two or more tabs. The donRunOnTabClicked
 * flag is set before programmatic tab changes, so the selection callback they cause does not reach
 * onSelectFunc.
 */
package com.zalvotec.AnyFileManager.adapter.tab;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.runnables.Action1;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.debug.D;

import java.util.List;

public class ActionBarTabAdapter
        extends TabAdapter<GFile>
{
    ActionBar actionBar = null;
    /**
     * Consumed by tabsOnClickOnly, which clears it, so each set suppresses at most one selection
     * callback. If no callback follows, it stays set and the next real tab selection is also
     * skipped.
     */
    boolean donRunOnTabClicked = false;
    AnyFragment frag = null;

    public ActionBarTabAdapter(List<GFile> items, AnyFragment frag, ActionBar actionBar,
            final Action1<Integer> onSelectFunc, final Action1<Integer> onLongSelectFunc)
    {
        super(items, onSelectFunc, onLongSelectFunc);
        this.frag = frag;
        this.actionBar = actionBar;
    }

    public void tabsAdd(GFile f)
    {
        final ActionBar.Tab tab = actionBar.newTab();
        tab.setText(F.shrink(f.name, 5));
        // The tab count before adding equals the index the new tab gets at the end. For example,
        // with two tabs the new tab is tagged 2.
        tab.setTag(actionBar.getTabCount());
        tab.setTabListener(new ActionBar.TabListener()
        {
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
            {
            }

            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
            {
                ActionBarTabAdapter.this.tabsOnClickOnly((int) tab.getTag());
            }

            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
            {
                ActionBarTabAdapter.this.tabsOnClickOnly((int) tab.getTag());
            }
        });
        // addTab can select the new tab and fire onTabSelected, for example when it is the first
        // tab. The flag keeps that call from reaching onSelectFunc.
        donRunOnTabClicked = true;
        actionBar.addTab(tab);

        final TabButton v = new TabButton(frag.activity);
        v.setText(F.shrink(f.name, 5));
        v.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // Replace the tab's view
        tab.setCustomView(v);

        // Set the clickable and longclickable area
        v.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                D.w("");
                // Marks the button selected first so the highlight shows before the selection is
                // forwarded.
                view.setSelected(true);
                ActionBarTabAdapter.this.tabsOnClickOnly((int) tab.getTag());
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                D.d("onLongClick() v=" + v);
                // The tag is read at click time, so the renumbering done in tabsRemove is
                // respected. Returning true consumes the long press, so no click follows.
                onLongSelectFunc.call((int) tab.getTag());
                return true;
            }
        });
    }

    public void tabsUpdateCustom(int pos, GFile f)
    {
        // Expects a tab at pos whose custom view is a TabButton, as created in tabsAdd.
        final TabButton v = (TabButton)actionBar.getTabAt(pos).getCustomView();

        v.setText(f.name);
        // getIcon may return a Drawable or an Integer resource id. Any other value, including
        // null, clears the icon.
        Object icon = f.getIcon(frag.ct);
        if(icon instanceof Drawable)
            v.setIcon((Drawable)icon);
        else if(icon instanceof Integer)
            v.setIcon(getDrw((Integer)icon));
        else
            v.setIcon(null);
        v.setSelected(f.selected);
    }

    public void tabsUpdate(int pos, GFile f)
    {
        ActionBar.Tab ab = actionBar.getTabAt(pos);
        ab.setText(f.name);
        tabsUpdateCustom(pos, f);
    }

    public void tabsRemove(int pos)
    {
        if(pos > -1 && pos < actionBar.getTabCount())
        {
            // Removing a tab can move the selection to another tab. The flag keeps that callback
            // from calling onSelectFunc.
            donRunOnTabClicked = true;
            actionBar.removeTabAt(pos);
            donRunOnTabClicked = false;
        }

        // Renumbers the tags so each one equals its index again. For example, after removing index
        // 1 of three tabs, the old tab 2 gets tag 2 → 1. This runs even when pos was out of range.
        for(int i = 0; i < actionBar.getTabCount(); i++)
            actionBar.getTabAt(i).setTag(i);
    }

    public void setSelected(int pos)
    {
        // The flag is set even when the condition below skips the selection.
        donRunOnTabClicked = true;

        if(pos > -1
                && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS
                && pos < actionBar.getTabCount())
            actionBar.setSelectedNavigationItem(pos);
    }

    // Forwards a tab click to onSelectFunc unless it was caused by a programmatic tab change
    public boolean tabsOnClickOnly(int pos)
    {
        // The flag is cleared on every call, so only the first callback after a programmatic
        // change is swallowed. The return value is always false.
        if(!donRunOnTabClicked && onSelectFunc != null)
            onSelectFunc.call(pos);
        donRunOnTabClicked = false;

        return false;
    }

    public void notifyDataSetChanged()
    {
        int iniNum = actionBar.getTabCount(), finNum = items.size();

        // Removes tabs from the last one down so the remaining indices stay valid. For example,
        // with 5 tabs and 2 items, tabs 4, 3 and 2 are removed.
        if(finNum < iniNum)
            for(int e = iniNum - 1; e >= finNum; e--)
                tabsRemove(e);
        if(iniNum < finNum)
            for(int i = iniNum; i < finNum; i++)
                tabsAdd(items.get(i));

        for(int i = 0; i < items.size(); i++)
        {
            GFile f = items.get(i);
            ActionBar.Tab tab = actionBar.getTabAt(i);

            // The tab text is set here, then tabsUpdateCustom puts the full name on the custom
            // button.
            tab.setText(F.shrink(items.get(i).name, 9));
            Object icon = f.getIcon(frag.ct);
            if(icon instanceof Drawable)
                tab.setIcon((Drawable)icon);
            else if(icon instanceof Integer)
                tab.setIcon((Integer)icon);
            else
                tab.setIcon(null);

            // Only selects the tab when tab navigation is already active, because setSelected
            // checks the navigation mode.
            if(f.selected)
                setSelected(i);
            tabsUpdateCustom(i, f);
        }
        // With exactly one tab or none, the bar returns to standard mode and shows the title. Tabs
        // appear only from two items upward.
        if(actionBar.getTabCount() > 0)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            if(actionBar.getTabCount() > 1)
                activateTabs();
            else
            {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
        else
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    public void activateTabs()
    {
        // Entering tab mode can select a tab and fire onTabSelected, so the flag is set first.
        donRunOnTabClicked = true;
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    // Looks up the 64px variant of the named drawable
    public int resR(String s)
    {
        // For example, "folder" becomes "folder_64".
        return getR(s + "_" + 64);
    }

    public int getR(String s)
    {
        // Resources.getIdentifier returns 0 when no drawable with that name exists in the app
        // package.
        int r = frag.activity.getResources().getIdentifier(s, "drawable", frag.activity.getPackageName());
        return r;
    }

    public Drawable getDrw(int r)
    {
        return frag.activity.getResources().getDrawable(r);
    }

}
