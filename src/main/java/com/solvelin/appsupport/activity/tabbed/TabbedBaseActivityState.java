package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * Activity state of a tabbed activity; the tabs themselves are kept in the application state.
 */
public class TabbedBaseActivityState extends BaseActivityState {

    private static final long serialVersionUID = -3327406911374096113L;
}
