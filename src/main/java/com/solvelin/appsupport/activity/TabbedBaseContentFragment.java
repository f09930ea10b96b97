/*
 * Keeps an ordered list of tab documents, their selection state and an action-bar tab adapter,
 * placing each tab's view in the tabsHolder layout. Adding a document builds its view, appends it,
 * refreshes the adapter and selects it. Closing a document destroys it and keeps curTab and
 * curTabIndex consistent, and when no tabs remain it resets the title and opens the drawer. The
 * instance is retained across recreation, so existing tabs rebuild their views into the new
 * holder, and updateActionBar re-inflates the menu so that the close action appears only while
 * tabs exist.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

@Deprecated
public abstract class TabbedBaseContentFragment<T extends BaseTabItem<?>, APP extends BaseApplication, ACT extends TabbedContentBaseActivity<?, ?, ?, ?, ?>>
        extends BaseContentFragment<APP, ACT> {
    public static String DEFAULT_TAB_NAME = "Untitled";
    /**
     * The list order gives the indices used by curTabIndex and by the adapter callback.
     */
    public ArrayList<T> tabs = new ArrayList<>();
    public TabsAdapter<T> tabsAdapter;
    /**Holder for document view */
    protected ViewGroup tabsHolder;
    /**
     * Index of the currently selected tab In tabs array. Invalid index is -1. To get a
     * reference to a selected tab just use curTab
     */
    protected int curTabIndex = -1;
    /** Reference to the currently selected tab. This holds a reference to the tab whose index
     * is curTabIndex */
    protected T curTab;

    public TabbedBaseContentFragment() {
        super();
        setRetainInstance(true); // saves tabs on orientation change
    }

    public T addNewDocument() {
        T doc = getNewTab(this, getNewTabName());
        // The view is built before the tab joins the list, and selectDocument then hides every
        // other tab.
        doc.rebuildViews(tabsHolder);
        tabs.add(doc);
        tabsAdapter.notifyDataSetChanged();

        selectDocument(doc);

        return doc;
    }

    public void closeCurrentTab() {
        closeDocument(curTab);
    }

    public void closeDocument(final T tab) {
        // Closing is posted to the UI thread because it touches views; closeDocumentSync does the
        // same work directly.
        AH.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                closeDocumentSync(tab);
            }
        });
    }

    public void closeDocumentSync(final T tabToBeClosed) {
        if (tabToBeClosed == null)
            return;

        // Removing a tab shifts the later indices, so curTabIndex is recomputed below.
        tabToBeClosed.destroy();
        tabs.remove(tabToBeClosed);

        final T prevCurTab = this.curTab;
        if (tabToBeClosed == this.curTab) {
            setCurTab(null);
            if (tabs.size() > 0) {
                // The last tab in the list is selected, not the neighbour of the closed one;
                // closing B from [A, B, C] selects C.
                selectPreviousTab();
            }
        } else {
            // Recomputes the index after the shift: with [A, B, C] and C current at 2, closing A
            // leaves C at 1.
            setCurTab(prevCurTab); // to select the proper idx
            tabsAdapter.notifyDataSetChanged();
        }

        if (tabs.size() == 0) {
            activity.setMenuToolbarTitle(activity.getActionbarTitle());
            if (activity.fragDrawer != null)
                activity.fragDrawer.openDrawer();
            updateActionBar();
        }
    }

    @Override
    protected void createView(final LayoutInflater inflater, final ViewGroup container) {
        super.createView(inflater, container);

        tabsHolder = (ViewGroup) fragRootLayout.findViewById(R.id.tabsHolder);
    }

    public final T getCurTab() {
        return curTab;
    }

    public final int getCurTabIndex() {
        return curTabIndex;
    }

    protected TabsAdapter<T> getNewTabAdapter() {
        return new ActionBarTabsAdapter<>(tabs, tabsHaveIcons, (TabbedContentBaseActivity<?, ?, ?, ?, ?>) activity,
                menuToolbar,

                new Action1<Integer>() {
                    @Override
                    public void call(Integer tabIdx) {
                        // The adapter reports the clicked position, which indexes tabs directly.
                        final T documentHeader = tabs.get(tabIdx);
                        selectDocument(documentHeader);
                    }
                },

                null);
    }

    public String getNewTabName() {
        // Counts from the list size, so two open tabs give "Untitled 3".
        return DEFAULT_TAB_NAME + " " + (tabs.size() + 1);
    }

    protected abstract T getNewTab(TabbedBaseContentFragment<T, APP, ACT> frag, String name);

    public final boolean hasCurTab() {
        return curTab != null;
    }

    @Override
    protected void inflateMenu() {
        if (activity == null)
            return;
        // The document menu with its close action is added only while at least one tab exists.
        if (tabs.size() > 0) {
            activity.getMenuInflater().inflate(R.menu.menu_document, menu_2);

            MenuItem closeAction = menu_2.findItem(R.id.actionClose);
            closeAction.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    closeCurrentTab();
                    // Returning false lets other handlers still see the click.
                    return false;
                }
            });
        }
        super.inflateMenu();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        tabsAdapter = getNewTabAdapter();

        if (!initialisedFirstTime)
            tabsAdapter.notifyDataSetChanged();
        else {
            // Tabs kept by setRetainInstance still hold their old views, so each one rebuilds into
            // the new tabsHolder before the action bar is refreshed.
            for (T tab : tabs)
                tab.rebuildViews(tabsHolder);

            updateActionBar();
        }

        return fragRootLayout;
    }

    @Override
    public void onDrawerItemSelected(int id) {
        try {
            // An error while creating a tab is logged, and the id still reaches the superclass.
            if (id == R.id.actionNewTab) {
                addNewDocument();
            }
        } catch (Exception e) {
            Log.e("TabbedBaseContentFragment", "Could not create a new tab", e);
        }
        super.onDrawerItemSelected(id);
    }

    /**
     * Handles tab selection
     *
     */
    public void selectDocument(T documentHeader) {
        setCurTab(documentHeader);
        for (T doc : this.tabs)
            doc.setSelected(doc == documentHeader);

        updateActionBar();
    }

    protected void selectPreviousTab() {
        // Picks the last tab in the list; callers must make sure the list is not empty.
        T prevTab = tabs.get(tabs.size() - 1);
        if (prevTab != null)
            selectDocument(prevTab);
    }

    public void setCurTab(final T curTab) {
        this.curTab = curTab;
        // indexOf gives -1 for a tab that is not in the list.
        if (this.curTab != null)
            this.curTabIndex = tabs.indexOf(this.curTab);
        else
            this.curTabIndex = -1;

        updateSelectedTab();
    }

    public void setCurTabIndex(final int curTabIndex) {
        this.curTabIndex = curTabIndex;
        // Any index above -1 must lie within tabs, or get throws.
        if (this.curTabIndex > -1)
            this.curTab = tabs.get(this.curTabIndex);
        else
            this.curTab = null;
        updateSelectedTab();
    }

    protected void updateActionBar() {
        tabsAdapter.notifyDataSetChanged();

        // redraw actionbar, if menu was inflated
        if (menu_2 != null) {
            // remove icons
            menu_2.clear();

            // rebuild action bar
            inflateMenu();
        }
    }

    /**
     * Updates tabs selected status from curTab
     */
    protected void updateSelectedTab() {
        // Only the flags change here; visibility comes from setSelected in selectDocument.
        for (T tab : tabs)
            tab.selected = tab == curTab;
    }
}
