/*
 * Extends the tabbed activity state with the search view's query text, which is read and written
 * through the WH.SearchViewState getter and setter.
 */
package com.zalvotec.AnyFileManager.state;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;
import com.solvelin.appsupport.helper.WH;

public class MainActivityState extends TabbedBaseActivityState implements WH.SearchViewState {
    /**
     * A fixed serialVersionUID keeps saved forms of this state compatible when the class changes.
     */
    private static final long serialVersionUID = -740605863600898588L;

    public String searchViewQuery;
    @Override
    public String getSearchViewQuery() { return searchViewQuery; }
    @Override
    public void setSearchViewQuery(String searchViewQuery) { this.searchViewQuery = searchViewQuery; }
}
