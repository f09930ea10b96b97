/*
 * Retained fragment that keeps the list of open tabs and tracks which one is current. Adding,
 * selecting and closing tabs all go through selectDocument and setCurTab. These keep curTab and
 * curTabIndex consistent, toggle tab visibility, and refresh the adapter and the activity menu.
 * When the view is recreated, each retained tab rebuilds its view into the new tabsHolder.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

public abstract class BasicTabFragment<T extends BasicTab<?>, A extends BasicTabActivity<?, ?, ?>> extends BasicFragment<A> {
	
    protected T curTab; // current selected tab. do not change directly, use setter
    protected int curTabIndex = -1;
    public ArrayList<T> tabs = new ArrayList<T>();
    
    public TabsAdapter<T> tabsAdapter;
    
	public BasicTabFragment() {
		// Retaining the instance keeps tabs across configuration changes, and onCreateView then
		// reattaches their views.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
        tabsAdapter = getNewTabAdapter();
        
        if (initialisedFirstTime) {
	        for (T tab : tabs) {
	        	tab.rebuildViews(tabsHolder);
	        }
	        updateActionBar();
        }
        
        return fragRootLayout;
	}
	
	@Override
	public void onDrawerItemSelected(int position) {
		if (position == R.id.actionNewTab) {
			this.addNewDocument();
		}
		
		super.onDrawerItemSelected(position);
	}

	public void addNewDocument() {
		// Names count from the list size: with two tabs open, the new one is Untitled 3. Its view
		// is built before the tab is added to the list and selected.
		T tab = getNewTab(this, "Untitled "+(tabs.size()+1));
		tab.rebuildViews(tabsHolder);
		tabs.add(tab);
		
		selectDocument(tab);
	}
 
	protected void closeDocument(BasicTab<?> tab) {
		tab.destroy();
		
		tabs.remove(tab);
		
		// Closing the current tab selects the last remaining tab. Otherwise setCurTab(curTab)
		// recomputes the index after removal: with tabs a, b, c and c current at index 2, closing
		// a moves c to index 1.
		if (tab == curTab) {
			setCurTab(null);
			if (tabs.size() > 0) {
				selectPreviousTab();
			}
		}else{
			setCurTab(curTab);
		}
		
		// action line cleanup
		if (tabs.size() == 0) {
			 ((BasicTabActivity<?, ?, ?>)activity).getSupportActionBar().setTitle(R.string.app_name);
			 updateActionBar();
		}
	}
	
	protected void selectDocument(T newTab) {
		
		setCurTab(newTab);
		
		for (BasicTab<?> tab : tabs)
			tab.setSelected(tab == newTab);
		
		updateActionBar();
	}
	
	public void closeCurrentTab() {
		closeDocument(curTab);
	}
	
	protected void selectPreviousTab() {
		// Takes the last tab in the list; closeDocument calls this only when at least one tab
		// remains.
		T prevDoc = tabs.get(tabs.size()-1);
		if (prevDoc != null) {
			selectDocument(prevDoc);
		}
	}
	
	protected abstract T getNewTab(BasicTabFragment<T, A> tabFragment, String name) ;
	
	
	public final boolean hasCurTab() { return this.curTab != null; }
	public final int getCurTabIndex() { return this.curTabIndex; }
	public final T getCurTab() { return this.curTab; }
	
	/**
	 * Warning! use this when you are sure that you try to set a new curTab and not by accident a pre-existent curTab. 
	 * @param newDoc
	 */
	public void setCurTab(T newDoc) {
		this.curTab = newDoc;
		if (newDoc != null)
			curTabIndex = tabs.indexOf(curTab);
		else
			curTabIndex = -1;
	}
	
	/**
	 * The index must be -1 or a valid position in tabs; -1 clears curTab.
	 */
	public void setCurTabIndex(int newIndex) {
		this.curTabIndex = newIndex;
		if (newIndex > -1)
			this.curTab = tabs.get(curTabIndex);
		else
			this.curTab = null;
	}
	
	protected void updateActionBar() {
		
		tabsAdapter.notifyDataSetChanged();
		((BasicTabActivity<?, ?, ?>)activity).updateMenu();
	}
	
	protected TabsAdapter<T> getNewTabAdapter() {
		return new ActionBarTabsAdapter<T>(tabs, tabsHaveIcons, activity, actionBar, new Action1<Integer>() {
			@Override
			public void call(Integer position) {
				// The adapter reports a position in tabs, which is mapped back to its tab and
				// selected.
				selectDocument(tabs.get(position));
			}
		}, null);
	}	
}
