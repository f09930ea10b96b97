/*
 * Adds tab handling to a content activity: it keeps a typed reference to its tabbed fragment,
 * inserts a TabLayout, and opens the drawer when no tabs are open. initFragment must run before
 * _canReopenDrawerOnStart or onActivityResult, because both of them read frag.tabs.
 */
package com.solvelin.appsupport.activity;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.helper.BAH;
import com.zalvotec.debug.D;

/**
 * content activity which has tabs
 *
 * @param <T>  {@link BaseTabItem}
 * @param <TF> {@link TabbedBaseContentFragment}
 * @param <DF> {@link BaseDrawerFragment}
 */
@Deprecated
public abstract class TabbedContentBaseActivity<APP extends BaseApplication<?>, T extends BaseTabItem<?>,
        TF extends TabbedBaseContentFragment<T, ? extends BaseApplication, ? extends TabbedContentBaseActivity<APP, ?, ?, ?, ?>>,
        DF extends BaseDrawerFragment<?>, AS extends BaseActivityState>
        extends ContentBaseActivity<APP, TF, DF, AS> {
    public TabLayout tabLayout;
    public TF frag;

    @Override
    protected boolean _canReopenDrawerOnStart() {
        // Reopening is allowed only when a drawer exists, its user has not yet learned it, and the
        // tab list is empty.
        return fragDrawer != null && frag.tabs != null && fragDrawer.canOpenDrawerOnAppStart()
                && frag.tabs.size() == 0;
    }

    public void hideTabLayout() {
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initFragment() {
        super.initFragment();
        // Copies the base fragment into a TF-typed field so that tab members are reachable without
        // casts.
        frag = (TF) super.frag;
    }

    @Override
    protected void initTabLayout() {
        super.initTabLayout();
        // hideTabLayout needs this layout to have been inserted first.
        tabLayout = BAH.insertTabLayout(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // no tabs left: open drawer
        if (frag.tabs.size() == 0 && fragDrawer.canOpenDrawerOnAppStart()) {
            // After any returned result, an empty tab list reopens the drawer under the same
            // learned-drawer rule that applies at start.
            D.w("opening drawer");
            fragDrawer.openDrawer();
        }
    }
}
