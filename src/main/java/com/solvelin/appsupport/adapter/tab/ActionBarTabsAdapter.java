/*
 * Keeps a TabLayout's tabs in step with the adapter's item list, and sends tab selections and long
 * clicks to the optional callbacks held by TabsAdapter. Every constructor ends in the one that
 * picks the layout, builds a spinner adapter over the same items and installs a selection
 * listener. notifyDataSetChanged trims or grows the tab count and rewrites each tab's text, icon
 * and selection. It also shows or hides the layout and sets the toolbar title. Each tab carries
 * its position as its tag, which tabsAdd sets and tabsRemove renumbers. The dontRunOnTabClicked
 * flag lets selections made by code skip the selection callback.
 */
package com.solvelin.appsupport.adapter.tab;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.Tab;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.List;

/**
 * Tabs adapter with methods to control the tabs of a TabLayout
 */
public class ActionBarTabsAdapter<T extends ThumbItem> extends TabsAdapter<T> {
	/**
	 * Spinner adapter for the actionbar tabs
	 */
	ItemSpinnerAdapter<T> adapter;
	
	DataSetObserver dataSetObserver;
    /**
     * When true, each tab gets a TabButton custom view: its click selects the tab and its long
     * click reaches onLongSelectFunc. Text, icon and selected state are then also written to that
     * view.
     */
    protected boolean useLongClickFix = false;
    /**
     * When true, a single item counts as too few, so the layout stays hidden until there are at
     * least two items.
     */
    protected boolean hideSingleTab = false;


    /**
	 * Parent activity where the actionBar is added
	 */
	BaseActivity<?, ?, ?> activity = null;

	/**
	 * Build the adapter and register listeners<br/><br/>
	 *
	 * Default value for the following params:<br/>
	 * - showTabs <b>true</b><br/>
	 * - hideSingleTab <b>true</b><br/>
	 * - useLongClickFix <b>false</b>
	 * 
	 * @param items list of items to use as ThumbItem
	 * @param hasIcons add icon for each item
	 * @param activity UI component
	 * @param onSelectFunc optional action to run when the value is changed
	 * @param onLongSelectFunc optional action to run when a tab is long clicked
	 */
	public ActionBarTabsAdapter(List<T> items, boolean hasIcons,
                                TabbedContentBaseActivity activity, Toolbar toolbar,
			   Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		// Defaults are tabs shown, single tab hidden and no long-click fix, with the tabs placed
		// in the activity's own layout.
		this(items, hasIcons, true, true, false, activity, toolbar, onSelectFunc, onLongSelectFunc);
		
	}

    /**
     * Same defaults, for activities whose layout field is tabsLayout rather than tabLayout.
     */
    public ActionBarTabsAdapter(List<T> items, boolean hasIcons,
                                TabbedBaseActivity<?, ?, ?, ?> activity, Toolbar toolbar,
                                Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
        this(items, hasIcons, true, true, false, activity, toolbar, onSelectFunc, onLongSelectFunc);
    }

    /**
     * The layout that holds the tabs; it is set once in the constructor and used by every other
     * method.
     */
    TabLayout tabLayout = null;

	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons,
                                TabbedContentBaseActivity activity, Toolbar toolbar,
			   Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		this(items, tabLayout, hasIcons, true, true, false, activity, toolbar, onSelectFunc, onLongSelectFunc);
		
	}

	public ActionBarTabsAdapter(List<T> items, boolean hasIcons, boolean showTabs, boolean hideSingleTab, boolean useLongClickFix,
                                TabbedContentBaseActivity activity, Toolbar toolbar,
			   Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		this(items, null, hasIcons, showTabs, hideSingleTab, useLongClickFix, activity, toolbar, onSelectFunc, onLongSelectFunc);
	}

    public ActionBarTabsAdapter(List<T> items, boolean hasIcons, boolean showTabs, boolean hideSingleTab, boolean useLongClickFix,
                                TabbedBaseActivity activity, Toolbar toolbar,
                                Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
        this(items, null, hasIcons, showTabs, hideSingleTab, useLongClickFix, activity, toolbar, onSelectFunc, onLongSelectFunc);
    }

	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons, boolean showTabs, boolean hideSingleTab,
                                boolean useLongClickFix,
                                TabbedContentBaseActivity activity, Toolbar toolbar,
			   Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		// The activity's tabLayout is used when tabLayout is null.
		this(items, tabLayout, hasIcons, showTabs, hideSingleTab, useLongClickFix, activity, toolbar, activity.tabLayout, onSelectFunc, onLongSelectFunc);
	}

    public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons, boolean showTabs, boolean hideSingleTab,
                                boolean useLongClickFix,
                                TabbedBaseActivity<?, ?, ?, ?> activity, Toolbar toolbar,
                                Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
        // A null tabLayout falls back to this activity's tabsLayout.
        this(items, tabLayout, hasIcons, showTabs, hideSingleTab, useLongClickFix, activity, toolbar, activity.tabsLayout, onSelectFunc, onLongSelectFunc);
    }

	/**
	 * The tabs are shown in tabLayout, or in tabsLayout when tabLayout is null.
	 * The tab selection listener is registered on the layout that shows the tabs.
	 */
	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons, boolean showTabs, boolean hideSingleTab,
                                boolean useLongClickFix,
                                BaseActivity<?, ?, ?> activity, Toolbar toolbar, TabLayout tabsLayout,
			   Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc) {
		// TabsAdapter keeps items, hasIcons and both callbacks, which are read here as inherited
		// fields.
		super(items, hasIcons, onSelectFunc, onLongSelectFunc);
		this.activity = activity;
		// The tabs live in tabLayout when it is given, otherwise in tabsLayout. The selection
		// listener is on that same layout.
		this.tabLayout = tabLayout != null ? tabLayout : tabsLayout;
        this.useLongClickFix = useLongClickFix;
        this.hideSingleTab = hideSingleTab;

		// Spinner over the same item list; notifyDataSetChanged refreshes it after the tabs so
		// both views match. It reports a single view type.
		adapter = new ItemSpinnerAdapter<T>(activity, items, hasIcons) {

            @Override
            public int getViewTypeCount() {
                return 1;
            }

        };


		// The listener goes on the layout chosen above, so the selections reported are those made
		// in the tabs that are actually shown.
		this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The Tab object is mapped back to its position because the callbacks take an
                // index.
                int index = getTabIndex(ActionBarTabsAdapter.this.tabLayout, tab);
                tabsOnClickOnly(index);
            }

            // Unselection and reselection are ignored, so tapping the current tab again does not
            // call onSelectFunc.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


	}

    /**
     * Finds a tab by identity with a linear scan. It throws Error, not an Exception, when the tab
     * is not in the layout, so a catch of Exception will not stop it.
     */
    public static int getTabIndex(TabLayout tabLayout, TabLayout.Tab tab) {
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            if (tabLayout.getTabAt(i) == tab)
                return i;
        }
        throw new Error("tab not found");
    }

    public Drawable getDrw(int resID) {
        return activity.getResources().getDrawable(resID);
    }

    /**
     * Looks up a drawable by resource name in the activity's package; getIdentifier returns 0 when
     * no such drawable exists.
     */
    public int getR(String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }
	
	@Override
	public void notifyDataSetChanged() {
		// With hideSingleTab set, one item gives 1 > 1, which is false, so the layout hides;
		// without it, 1 > 0 shows it. Zero items always hide it.
		boolean showTabs = items.size() > (hideSingleTab ? 1 : 0);
		int cnt = items.size(), tabs = tabLayout.getTabCount();
		
		if(showTabs) {
			activateTabs();
			tabLayout.setVisibility(View.VISIBLE);
			// set standard title
			setStandardTitle(activity.getActionbarTitle());
		} else {
			// When hidden, the title is the single item's name only if an item exists and the
			// activity allows it; otherwise it is the activity's own title.
			setStandardTitle(cnt > 0 && activity.canShowSingleTabTitleInActionbar() ? items.get(0).name : activity.getActionbarTitle());
			tabLayout.setVisibility(View.GONE);
        }

		// Removing from the last index down keeps the lower indices valid while tabs shift. For
		// example, 5 tabs for 3 items removes index 4, then 3.
		if(cnt < tabs) // remove from the end
			for(int i = tabs - 1; i >= cnt; --i)
				tabsRemove(i);
		// Missing positions are appended in order; for example, 2 tabs for 4 items adds items 2
		// and 3.
		if(tabs < cnt) // add one by one
			for(int i = tabs; i < cnt; ++i)
				tabsAdd(items.get(i));
		
		// update tabs (in the existing range)
		for(int i = 0; i < items.size(); ++i) {
			Item item = items.get(i);
			// After the two loops the tab count equals items.size(), so getTabAt(i) is not null
			// here.
			Tab tab = tabLayout.getTabAt(i);
			tab.setText(shrinkName(items.get(i).name));
            if (hasIcons) {
                // getIcon may return a Drawable or a resource id; anything else clears the icon.
                Object thumbnail = ((ThumbItem) item).getIcon(activity);
                if (thumbnail instanceof Drawable)
                    tab.setIcon((Drawable) thumbnail);
                else if (thumbnail instanceof Integer)
                    tab.setIcon((Integer) thumbnail);
                else
                    tab.setIcon(null);
            }
			// This goes through setSelected, so selecting a different tab reaches the listener and
			// onSelectFunc unless the flag is set.
			if(((ThumbItem)item).selected) {
                setSelected(i);
            }
			tabsUpdateCustom(i, (T) item);
		}
		adapter.notifyDataSetChanged();
	}

    /**
     * Appends _64 to the name before the lookup, so "home" looks up the drawable "home_64".
     */
    public int resR(String name) {
        return this.getR(name+"_64");
    }

	public void setSelected(int position) {
        // With the long-click fix, TabButton shows selection from each item's selected flag. All
        // flags are rewritten so that only position is marked.
        if (useLongClickFix) {
            for (int i = 0; i < items.size(); ++i)
                ((Item) items.get(i)).selected = i == position;
        }
		tabLayout.getTabAt(position).select();
	}
    /**
     * Set to suppress the next onSelectFunc call; tabsOnClickOnly clears it after each selection
     * it handles.
     */
    boolean dontRunOnTabClicked = false;
    /**
     * The flag is cleared again afterwards, in case select() did not dispatch a selection.
     */
    public void setSelectedNoEvent(int position) {
        dontRunOnTabClicked = true;
        setSelected(position);
        dontRunOnTabClicked = false;
    }
	
	/**
	 * Empty function, place here stuff to re-enable/enable the navigation tabs.
	 */
	@Override
	public void activateTabs() {}
	
	/**
	 * Sets the title shown in the toolbar
	 */
	protected void setStandardTitle(String str) {
		activity.setMenuToolbarTitle(str);
	}
	
	/**
	 * Tab text and TabButton text both go through AH.shrink with a limit of 9, so both show the
	 * same label.
	 */
	protected String shrinkName(String name) {
		return AH.shrink(name, 9);
	}
	
	public void tabsAdd(ThumbItem item) {
		final Tab tab = tabLayout.newTab();

        if (useLongClickFix) {
            // The TabButton fills the whole tab, so it receives all touches on that tab.
            final TabButton tabButton = new TabButton(activity);
            tabButton.setText(shrinkName(item.name));
            tabButton.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            tab.setCustomView(tabButton);
            // click
            tabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the tag rather than a captured index, because tabsRemove renumbers the
                    // tags as positions shift.
                    tabLayout.getTabAt((Integer) tab.getTag()).select();
                }
            });
            // longclick
            tabButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onLongSelectFunc != null)
                        onLongSelectFunc.call((Integer) tab.getTag());
                    // Returning true consumes the long click, so no normal click follows it.
                    return true;
                }
            });
        }

		tab.setText(shrinkName(item.name));
		// The tag is read before addTab, so it equals the new tab's position; with 2 tabs present,
		// the new tab is tagged 2.
		tab.setTag(tabLayout.getTabCount());
        // TabLayout selects the first tab added to an empty layout, and the flag keeps that
        // automatic selection from calling onSelectFunc.
        if(tabLayout.getTabCount() == 0)
            dontRunOnTabClicked = true;
		tabLayout.addTab(tab);
	}

    /**
     * Calls onSelectFunc only when the flag is clear, then always clears it, so one setting of the
     * flag swallows one selection. Always returns false.
     */
    public boolean tabsOnClickOnly(int index) {
        if (!dontRunOnTabClicked && onSelectFunc != null)
            onSelectFunc.call(index);

		dontRunOnTabClicked = false;
        return false;
    }

	public void tabsRemove(int position) {
		// Out-of-range positions are skipped, but the tags are still renumbered below.
		if(position > -1 && position < tabLayout.getTabCount()) {
            // Removing the selected tab can select another one; the flag keeps that from reaching
            // onSelectFunc. The flag is cleared even if the removal throws.
            dontRunOnTabClicked = true;
            try {
                tabLayout.removeTabAt(position);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            dontRunOnTabClicked = false;
        }
		
		// Tags are reset to 0..n-1 so the click handlers from tabsAdd keep resolving the right
		// position.
		for(int i = 0; i < tabLayout.getTabCount(); ++i) {
			Tab tab = tabLayout.getTabAt(i);
			tab.setTag(i);
		}
	}
	
	public void tabsUpdate(int position, ThumbItem item) {
		Tab tab = tabLayout.getTabAt(position);
		tab.setText(shrinkName(item.name));

        tabsUpdateCustom(position, (ThumbItem) item);
	}

    public void tabsUpdateCustom(int position, ThumbItem item) {
        // Does nothing without the long-click fix. With it, the custom view is cast to the
        // TabButton that tabsAdd set.
        if (useLongClickFix) {
            TabButton customView = (TabButton) tabLayout.getTabAt(position).getCustomView();
            customView.setText(shrinkName(item.name));
            if (hasIcons) {
                Object thumbnail = ((ThumbItem) item).getIcon(activity);
                // TabButton takes a Drawable, so a resource id is resolved through the activity's
                // resources; anything else clears the icon.
                if (thumbnail instanceof Drawable)
                    customView.setIcon((Drawable) thumbnail);
                else if (thumbnail instanceof Integer)
                    customView.setIcon(activity.getResources().getDrawable((Integer) thumbnail));
                else
                    customView.setIcon(null);
            }
            customView.setSelected(item.selected);
        }
    }
}
