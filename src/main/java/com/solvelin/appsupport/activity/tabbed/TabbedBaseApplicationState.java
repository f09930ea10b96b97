package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseApplicationState;

import java.util.ArrayList;

/**
 * Application state of a tabbed application: the open tabs and the selected one. It is persisted
 * with the tabs in the application's state file, so tabs outlive their activity.
 */
public class TabbedBaseApplicationState<T> extends BaseApplicationState {

    private static final long serialVersionUID = 2094719512458125783L;

    private final ArrayList<T> tabs = new ArrayList<>();
    private T selectedTab;

    public ArrayList<T> getTabs() {
        return tabs;
    }

    public T getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(T selectedTab) {
        this.selectedTab = selectedTab;
    }

    @Override
    public String getPropertiesDebug() {
        return "tabs=" + tabs.size() + ", selectedTab=" + selectedTab;
    }
}
