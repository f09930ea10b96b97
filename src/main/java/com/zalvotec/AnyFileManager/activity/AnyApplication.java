package com.zalvotec.AnyFileManager.activity;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;
import com.zalvotec.AnyFileManager.document.AnyDocument;

/**
 * The file manager's application: its tabs (AnyDocument) are the tabbed application state.
 */
public class AnyApplication<S extends TabbedBaseApplicationState<AnyDocument>> extends TabbedBaseApplication<S> {

    /** How the activity was started: as the file manager, or as a picker that opens or saves a file for another app. */
    public AnyActivity.Modal modal = AnyActivity.Modal.NONE;
}
