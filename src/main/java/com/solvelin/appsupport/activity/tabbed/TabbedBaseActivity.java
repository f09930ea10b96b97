/*
 * Runs a set of tabs whose list and selection live in the application state, in one of two modes
 * chosen by app.isMultiTasks(). In single-activity mode, each tab's content view sits in
 * tabsContentsHolder and selectTab shows only the selected one, while a TabsAdapter on a TabLayout
 * mirrors the list. In multi-task mode, the main activity lists tabs with a TasksAdapter, and
 * selecting one starts a separate task activity carrying the tab's Uri. Adding, removing and
 * selecting a tab all change the shared state first, then refresh visibility, the action bar and
 * the close menu item on the UI thread. Tabs recovered from saved state are marked
 * pendingAddContentView so their views are built when they are selected, and state errors lead to
 * clearing all tabs and persisted files.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.components.TasksAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BAH;
import com.google.android.material.tabs.TabLayout;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * T, the second type argument, is also resolved at runtime by createTab to build new tabs
 * reflectively, so concrete subclasses must bind it to a real class.
 */
public abstract class TabbedBaseActivity<APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>>, T extends TabbedBaseActivityTab, AS extends TabbedBaseActivityState> extends BaseActivity<APP, AS> {

    public static final String TAB_ANONYMOUS_NAME_PREFIX = "Untitled ";
    /**
     * Static, so the counter is shared by every instance for the life of the process: the first
     * anonymous tab is "Untitled 1", the next "Untitled 2", and so on.
     */
    public static int nextTabAnonymousNameId = 1;
    /**
     * Passed to addTab it means append at the end; it also matches what indexOf returns for a tab
     * that is not in the list.
     */
    public static final int INDEX_NONE = -1;

    protected ViewGroup tabsContentsHolder; // layout to hold all tabs (only one visible)
    public TabbedBaseAdapter<T> tabbedBaseAdapter;

    @Override
    public void onDrawerItemSelected(int id) {
        try {
            // The icon alternates with the current count: with 0 or 2 tabs the new one gets the
            // edit icon, with 1 or 3 the save icon. A missing resource is swallowed so the
            // superclass still handles the id.
            if (id == R.id.actionNewTab)
                addTab(createTab(null, getTabs().size() % 2 == 0 ? R.drawable.baseline_edit_24 : R.drawable.baseline_save_24));
        } catch (Resources.NotFoundException ex) {
        }
        super.onDrawerItemSelected(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);
        // Runs after the superclass has built the menu, so the close item matches the current tab
        // list from the start.
        updateTabMenu();
        return res;
    }

    @Override
    public void onPersistState() {
        synchronized(getTabs()) {
            // Iterates a copy so a tab whose onPersistState changes the list cannot break the
            // loop; the lock keeps other synchronized users from changing it meanwhile.
            for(final T tab : new ArrayList<>(getTabs())) {
                runHandled(new Runnable() { // handled: save state method that calls these methods
                    @Override
                    public void run() {
                        tab.onPersistState();
                    }
                }); //END.RUNNABLE
            }
        }
         // Tabs save their own data first, then the superclass persists the rest.
         super.onPersistState();
    } //END.onPersistState()

    @Override
    protected void onDestroy() {
        super.onDestroy();
    } //END.onDestroy()

    /**
     * Init state (and persist settings)
     */
    @Override
    protected void initState(final Bundle savedInstanceState, Intent intent) {
        super.initState(savedInstanceState, intent);
        // With no tabs there is nothing to recover, so stale persist files are removed before they
        // can trigger a recovery prompt.
        if(getTabs().size() == 0)
            // force delete files to avoid future recovery from prompt
            AutoPersistable.deleteAllPersistFiles(app);
    } //END.initState()


    /**
     * Reads the tab list from application state. If that read throws, it logs, deletes the saved
     * state file, clears tabs, and reads the state again; the second read has no guard, so a
     * repeated failure propagates to the caller.
     */
    public ArrayList<T> getTabs() {
        TabbedBaseApplicationState st;
        try {
            st = (TabbedBaseApplicationState) app.getState();
        } catch(Throwable ex) {
            if(ex instanceof ClassCastException)
                D.e("ERROR maybe you have not set correct Application in Activity, or the same State class, or you changed the State and the previous saved state was read");
            logNonFatalException(ex);
            File stateFile = app.getStateFile();
            if(stateFile.exists()) {
                D.w("Deleting stateFile=" + stateFile);
                stateFile.delete();
            } //END.IF
            // clearTabsSafe reaches state only through getStateIfAny, so this recovery path does
            // not call back into getTabs.
            clearTabsSafe(); // prevent FC with try again
            st = (TabbedBaseApplicationState<T>) app.getState();
        }
        return st.getTabs();
    } //END.getTabs()

    public T getSelectedTab() {
        TabbedBaseApplicationState tst = (TabbedBaseApplicationState) app.getState();
        return (T) tst.getSelectedTab();
    } //END.getSelectedTab()



    /**
     * A null name becomes an "Untitled N" name. The tab class must have a public (String, int)
     * constructor; any reflection failure is rethrown unchecked, so a missing constructor fails at
     * the moment a tab is created.
     */
    private T createTab(String name, int iconResId) {
        try {
            if(name == null)
                name = TAB_ANONYMOUS_NAME_PREFIX + (nextTabAnonymousNameId++);
            // the tab class is the second generic argument of this activity
            Class c = GenericClasses.resolveRawArguments(TabbedBaseActivity.class, this)[1];
            D.e("## tabClass=" + c);
            return (T) c.getConstructor(String.class, int.class).newInstance(name, iconResId);
        } catch(InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch(IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch(NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        } catch(InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    } //END.createTab()


    public void addTab(T tab) {
        addTab(INDEX_NONE, tab);
    }

    /**
     * An index of 0 or more inserts at that position and shifts later tabs; INDEX_NONE or any
     * negative value appends. The view is attached outside the lock, and the new tab always
     * becomes selected.
     */
    public void addTab(int index, T tab) {
        synchronized(getTabs()) {
            if(index > INDEX_NONE)
                getTabs().add(index, tab);
            else
                getTabs().add(tab);
        } //end sync
        tab.addContentView(this, tabsContentsHolder);
        registerOnBackPressedWhenAddingTab();
        selectTab(tab);
    } //END.addTab()

    public void registerOnBackPressedWhenAddingTab() {
        registerOnBackPressed();
    }

    /**
     * Remove tab and dispose of data
     */
    public boolean removeTab(T tab) {
        D.w("tab=" + tab);
        // Removes the tab, moves the selection to a neighbour when the removed tab was selected,
        // destroys the tab's view, and then persists. It returns false only when the tab was not
        // in the list.
        final ArrayList<T> tabs = getTabs();
        synchronized(tabs) {
            int tabIndex = tabs.indexOf(tab);
            // An unknown tab is reported and left untouched, without being destroyed or persisted.
            if(tabIndex < 0) {
                A.sendNonFatalException(new Error("TabbedBaseActivity.removeTab() not in tabs, tab=" + tab + ", tabs.size=" + tabs.size()));
                return false;
            }
            tabs.remove(tab);

            // In the multi-task main activity only the recorded selection changes, with no task
            // activity started; a task activity simply clears the selection.
            if (app.isMultiTasks()) {
                if (!isTask()) { // when not a task
                    if (tab == getSelectedTab()) { // recover current selection or first
                        int tabsCount = tabs.size();
                        if (tabsCount == 0)
                            ((TabbedBaseApplicationState<T>) app.getState()).setSelectedTab(null);
                        else {
                            // Neighbour choice example: with [A,B,C], removing C at index 2 leaves
                            // size 2, so the index drops to 1 and B is chosen; removing A at index
                            // 0 picks B, which has shifted into index 0.
                            if (tabIndex >= tabsCount)
                                tabIndex--;
                            T ntab = tabs.get(tabIndex);
                            try {
                                final TabbedBaseApplicationState<T> state = (TabbedBaseApplicationState<T>) app.getState();
                                state.setSelectedTab(ntab);
                            } // try
                            catch (Throwable ex) {
                                A.sendNonFatalException(ex);
                                showMessage("Error selecting tab '" + ntab.name + "' on index=" + tabIndex);
                                ((TabbedBaseApplicationState<T>) app.getState()).setSelectedTab(null);
                            } // catch
                        } // tabsCount > 0
                    }
                    _updateActionBarAsync();
                } else // IS A TASK
                    ((TabbedBaseApplicationState<T>) app.getState()).setSelectedTab(null);
            } else { // one activity for all tasks
                // In single-activity mode, selectTab is used so visibility, the action bar and the
                // new tab's onSelected all follow the new selection.
                if (tab == getSelectedTab()) { // recover current selection or first
                    int tabsCount = tabs.size();
                    if (tabsCount == 0)
                        selectTab(null);
                    else {
                        if (tabIndex >= tabsCount)
                            tabIndex--;
                        T ntab = tabs.get(tabIndex);
                        try {
                            selectTab(ntab);
                        } // try
                        catch (Throwable ex) {
                            A.sendNonFatalException(ex);
                            showMessage("Error selecting tab '" + ntab.name + "' on index=" + tabIndex);
                            // If selecting the neighbour fails, the selection is cleared instead
                            // of leaving the removed tab recorded as selected.
                            selectTab(null);
                        } // catch
                    } // tabsCount > 0
                }
            } // else multiTasks
        } // sync
        // The view is detached outside the lock, after the tab is out of the list, so no refresh
        // can select it again.
        tab.destroy();

        // The last removal also drops the back-press hook and the persisted files, so no recovery
        // is offered for an empty set.
        if(tabs.size() == 0) { // no more activities
            unregisterOnBackPressedWhenAllTabsRemoved();
            _updateActionBarAsync(); // remove CLOSE button
            AutoPersistable.deleteAllPersistFiles(app);
        }
        // Persisting after every removal keeps the saved state from restoring the closed tab.
        onPersistState();

        // A task activity finishes after each successful removal, whatever the remaining tab
        // count.
        if(isTask()) // when no tabs exist and this is a task -> back to MulltiTaskActivity
            finish();

        return true;
    } //END.removeTab()

    public void unregisterOnBackPressedWhenAllTabsRemoved() {
        unregisterOnBackPressed();
    } //END.unregisterOnBackPressedWhenAllTabsRemoved()

    /**
     * True only for the activity that lists tasks when the application runs in multi-task mode;
     * task activities and single-activity mode give false.
     */
    public boolean isMultiTasksMainActivity() {
        return app.isMultiTasks() && !isTask();
    } //END.isMultiTasksMainActivity()

    /**
     * The new activity's class comes from the application and learns which tab to show only from
     * the intent data Uri, so a tab returning null from getUri starts it with no data.
     */
    public void startNewTaskActivity(T tab) {
        Intent intent = new Intent(this, app.getTaskActivityClass());
        AH.setNewTaskActivityFlags(intent, false);
        intent.setData(tab.getUri());
        startActivity(intent);
    }

    /**
     * In the multi-task main activity this only records the selection and launches a task activity
     * for a non-null tab, with no local view changes. Otherwise it records the selection, toggles
     * visibility, builds a pending view, refreshes the action bar and notifies the tab.
     */
    public void selectTab(T tab) {
        D.printCallers();
        D.w("tab=" + tab);

        if (isMultiTasksMainActivity()) {
            if (isMultiTasksMainActivity()) {
                final TabbedBaseApplicationState<T> st = (TabbedBaseApplicationState<T>) app.getState();
                st.setSelectedTab(tab);
                if (tab != null)
                    startNewTaskActivity(tab);
            }
        } else {    // onbe Activity for all tasks
            final TabbedBaseApplicationState<T> st = (TabbedBaseApplicationState<T>) app.getState();
            st.setSelectedTab(tab);
            _updateTabsVisibility();

            // Recovered tabs get their view built the first time they are selected, not all at
            // once during recovery.
            if (tab != null && tab.pendingAddContentView) {
                tab.pendingAddContentView = false;
                tab.addContentView(this, tabsContentsHolder);
            }

            _updateActionBarAsync(); // update tab selection, update close button
            if (tab != null) // tab can be null if all tabs were closed
                tab.onSelected(); // notify selection
        }
    } //END.selectTab()


    @Override
    protected void onResume() {
        try {
            // Any failure while resuming the superclass or the selected tab clears all tabs
            // instead of crashing the activity.
            super.onResume(); // must be first
            T selectedTab = getSelectedTab();
            if(selectedTab != null)
                selectedTab.callOnResumeIfNotJustCalled();
        } catch(Throwable ex) {
            logNonFatalException(ex);
            clearTabsSafe();
        }
    } //END.onResume()

    /**
     * Makes only the selected tab visible, others invisible
     **/
    protected void _updateTabsVisibility() {
        // Visibility is decided by identity with the selected tab, so with no selection every tab
        // is hidden.
        synchronized(getTabs()) {
            for(T tab : getTabs())
                tab.setVisible(tab == getSelectedTab());
        }
    }


    /**
     * Posted to the UI thread because callers such as removeTab may run elsewhere. Adapter data is
     * refreshed first so the selected index and menu are computed from the current list.
     */
    protected void _updateActionBarAsync() {
        AH.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                updateTabs(); // refresh selected, this is required first so that updateTabMenu() works ok
                if (tabbedBaseAdapter instanceof TabsAdapter) {
                    TabsAdapter tabsAdapter = (TabsAdapter) tabbedBaseAdapter;
                    synchronized (getTabs()) { // sync not tested
                        int tindex = getTabs().indexOf(getSelectedTab());
                        // The highlight is moved only when the selected tab is in the list and the
                        // TabLayout already has a tab at that position.
                        if (tindex != INDEX_NONE && tabsAdapter.tabLayout.getTabAt(tindex) != null) //
                            ((TabsAdapter) tabbedBaseAdapter).setSelectedOnly(tindex);
                    }
                }
                updateTabMenu();
            }
        });
    } //END._updateActionBarAsync()

    public void updateTabs() {
        D.w();
        if(tabbedBaseAdapter != null)
            tabbedBaseAdapter.notifyDataSetChanged();
    } //END.updateTabs()

    /**
     * A task activity or a single activity shows the per-document menu with its close item. The
     * multi-task main activity inflates menu_main once, only while the menu is empty.
     */
    protected void updateTabMenu() {
        if (app.isMultiTasks()) {
            if (isTask()) // multiple activities / menu is in each activity
                updateTaskOrTabMenu();
            else { // mainActivity = only MultiTasksActivity menu
                if (menu != null && menu.size() == 0) // avoid duplicating items
                    getMenuInflater().inflate(R.menu.menu_main, menu);
            }
        }else  // only one activity, menu at top
            updateTaskOrTabMenu();
    } //END.updateTabMenu()

    /**
     * Keeps the close item in step with the list: it is added when tabs exist and it is missing,
     * and removed once the list is empty. With no menu yet, it does nothing.
     */
    protected void updateTaskOrTabMenu() {
        if(menu == null) // menu not yet created, updateActionBar() afterwards
            return;
        final ArrayList<T> tabs = getTabs();
        if(menu.findItem(R.id.actionClose) == null) {
            if(! tabs.isEmpty()) {
                final MenuInflater menuInflater = getMenuInflater();
                D.w("menuInflater=" + menuInflater);
                menuInflater.inflate(R.menu.menu_document, menu);
                //////////
                menu.findItem(R.id.actionClose).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        T selectedTab = getSelectedTab();
                        if(selectedTab != null)
                            removeTab(selectedTab);
                        else
                            A.sendNonFatalException(new Error("close clicked without selected tab, tabs=" + tabs));
                        // Returning false leaves the click unconsumed, so normal menu handling
                        // also runs after the tab is closed.
                        return false; // default behaviour
                    }
                });
            }
        } else { // menu already has the item
            if(tabs.size() == 0) // keep while there are tabs only
                menu.removeItem(R.id.actionClose);
        }
    } //END.updateTaskOrTabMenu()

    ///////////////////////////////// TABS //////////////////////////////////////

    @Override
    protected void initTabLayout() {
        super.initTabLayout();
        initTabAdapter();
    } //END.initTabLayout()

    /**
     * The multi-task main activity gets a TasksAdapter in an inserted list view; single-activity
     * mode gets the adapter from createTabAdapter on an inserted TabLayout. A task activity leaves
     * tabbedBaseAdapter unchanged.
     */
    public void initTabAdapter() {
        if(app.isMultiTasks()) {
            if(! isTask()) { // when muliTask and is main multitask intent
                TasksAdapter tasksAdapter = new TasksAdapter(this, getTabs(), new TasksAdapter.OnSelectListener() {
                    @Override
                    public void onSelect(int position) {
                        D.w("position=" + position);
                        onTabSelected(position);
                    }
                });
                tabbedBaseAdapter = tasksAdapter;
                tasksAdapter.setListView(BAH.insertTasksListView(this));
            }
        } else { // multiTasks false -> only one activity for all tabs
            tabbedBaseAdapter = createTabAdapter( insertTabLayout() );
        }
        D.w("tabbedBaseAdapter=" + tabbedBaseAdapter );
    } //END.initTabAdapter()

    public TabLayout insertTabLayout() {
        return BAH.insertTabLayout(this);
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();
        // add common fragment view as a child to rootLayout
        ViewGroup tabbedView = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_basic_tab, null);
        // Always takes child 0 because each removeView shifts the remaining children down, which
        // moves them all in order into rootLayout.
        while(tabbedView.getChildCount() > 0) {
            View child = tabbedView.getChildAt(0);
            tabbedView.removeView(child);
            rootLayout.addView(child);
        }
        // Looked up only after the children have been moved, since the holder becomes part of the
        // activity's views only then.
        tabsContentsHolder = (ViewGroup) findViewById(R.id.tabsHolder);

        // Tabs already in state when the layout is built come from an earlier run, so they are
        // handed to the application's recovery, which may prompt first.
        if(getTabs().size() > 0)
            // recover tabs previous to content layout creation
            app.recoverTabsSafe(this, app.promptToAutoRecoverTabs);

    } //END.initContentLayout()

    @Override
    public void recoverTabs() {
        super.recoverTabs();
        // Marks every tab pendingAddContentView so views are built only on selection. The
        // multi-task main activity only refreshes visibility and the list; other activities
        // reselect the stored selection.
        registerOnBackPressedWhenAddingTab(); // activate window.onBackPressed
        for(T tab : getTabs())
            tab.pendingAddContentView = true;

        if (isMultiTasksMainActivity()) {
            if (isMultiTasksMainActivity()) {
                _updateTabsVisibility(); // make only tab.contentView visible
                _updateActionBarAsync(); // update textView tabs, update close button
                return;
            }
            T selectedTab = getSelectedTab();
            _updateTabsVisibility(); // make only tab.contentView visible
            if (selectedTab != null && selectedTab.pendingAddContentView) {
                selectedTab.pendingAddContentView = false;
                selectedTab.addContentView(this, tabsContentsHolder);
            }
            _updateActionBarAsync(); // update textView tabs, update close button
            if (selectedTab != null)
                selectedTab.onSelected();// notify selection
            return;
        }
        // Reselecting the stored tab builds its pending view and notifies it, exactly as a user
        // selection would.
        selectTab(getSelectedTab()); // one activity for all tabs
    } //END.recoverTabs()

    @Override
    public void onTabsReset() {
        super.onTabsReset();
        updateTabMenu();
    }

    protected TabbedBaseAdapter<T> createTabAdapter(TabLayout tabLayout) {
        return new TabsAdapter<>(tabLayout, getTabs(), hideSingleTab(), this, new TabsAdapter.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                onTabSelected(position);
            }
        });
    } //END.createTabAdapter()

    /**
     * Adapter positions can outlive the tab they pointed to; a position at or beyond the list size
     * is ignored instead of throwing.
     */
    private void onTabSelected(int position) {
        ArrayList<T> tabs = getTabs();
        T tab;
        synchronized(tabs) { // tab can be dismissed and cause currentItem=0 in meantime
            tab = position < tabs.size() ? tabs.get(position) : null;
        }
        if(tab != null)
            selectTab(tab);
    }

    @Override
    public void updateTitle() {
        // With hideSingleTab true: more than one tab shows the action bar title, exactly one tab
        // (if allowed) shows that tab's name, and none shows the action bar title. In landscape
        // with two or more tabs the title is cleared.
        String title;
        if(hideSingleTab()) {
            int size = getTabs().size();
            title = size > 1 ? getActionbarTitle() : size > 0 && canShowSingleTabTitleInActionbar() ? getTabs().get(0).getName() : getActionbarTitle();
        } else
            title = getActionbarTitle();
        if(AH.isLandscapeOrientation(this) && getTabs().size() > 1) // title shown in tabLayout
            title = null;
        menuToolbar.setTitle(title);
    } //END.updateTitle()

    @Override
    public void applySettings(boolean isResuming) {
        super.applySettings(isResuming);
        // Settings reach only the selected tab; other tabs are not told here.
        T selectedTab = getSelectedTab();
        if(selectedTab != null)
            selectedTab.applySettings();
    } //END.applySettings()

    /**
     * Deletes persist files, empties the list and selection, and tells the user documents were
     * closed. If any step throws, the error is logged and a different message suggests reopening
     * documents.
     */
    public void clearTabsSafe() {
        try {
            AutoPersistable.deleteAllPersistFiles(app);
            clearTabsIfInitialized();
            showActionMessage("Documents were closed due to error. Please open file again.", "OK", null);
        } catch(Throwable ex) {
            logNonFatalException(ex);
            showActionMessage("Error. We recommend you close and re-open all opened documents.", "OK", null);
        }
    } //END.clearTabsSafe()

    /**
     * call on recovery error to let user reopen files
     */
    private void clearTabsIfInitialized() {
        // Clears the existing list in place and resets the selection; when no state has been
        // created yet there is nothing to clear.
        TabbedBaseApplicationState<T> st = (TabbedBaseApplicationState<T>) app.getStateIfAny(); // use if any, getState() causes endless loop
        if(st != null) {
            ArrayList<T> tabs = st.getTabs();
            if(tabs != null)
                tabs.clear();
            st.setSelectedTab(null);
        }
    } //END.clearTabsIfInitialized()

    /////

    protected boolean hideSingleTab() {
        // Also passed to createTabAdapter and used by updateTitle, so one override changes both
        // the tab bar and the title rule.
        return true;
    } // override to show tabs even if there is a single one

    @Override
    public boolean isMainAppActivity() { // for dev's multiTasks / transient task
        return true;
    }
    /**
     * Subclasses used as task activities return true. That changes removal, selection, menu and
     * adapter behaviour throughout this class.
     */
    public boolean isTask() { // for dev's multiTasks / transient task
        return false;
    }

    public boolean tabsOnTop(){
        return false;
    }


}
