package com.solvelin.appsupport.activity.state;

import com.solvelin.appsupport.helper.WH;

/**
 * State of the translation screen: the query of its search view.
 */
public class TranslationActivityState extends BaseActivityState implements WH.SearchViewState {

	private static final long serialVersionUID = 3094316512830592745L;

	public String searchViewQuery;

	@Override
	public String getSearchViewQuery() {
		return searchViewQuery;
	}

	@Override
	public void setSearchViewQuery(String searchViewQuery) {
		this.searchViewQuery = searchViewQuery;
	}
}
