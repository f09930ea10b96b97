/*
 * Hosts one content fragment inside the base activity layout, choosing a layout with or without a
 * drawer. When the content layout is set up, it reuses the fragment already registered under the
 * tag "frag", or else builds one by reflection from the class given as the F type argument and
 * adds it to the container. The held fragment then receives drawer selections and the
 * consent-dialog callback. After creation it also gets onInitFinished if it has not yet
 * initialised, and the reference is cleared on destroy.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.javax.genericclasses.GenericClasses;

@Deprecated
public abstract class ContentBaseActivity<APP extends BaseApplication<?>, F extends BaseContentFragment<?, ?>, AS extends BaseActivityState>
        extends BaseActivity<APP, AS>
{
    public F frag;

    @Override
    protected int getLayoutId()
    {
        if (hasDrawer())
            return R.layout.activity_basic_content_with_drawer;
        else
            return R.layout.activity_basic_content;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only when a fragment exists and has not marked itself initialised, so the init
        // callback is not repeated.
        if (frag != null  &&  !frag.initialised)
            frag.onInitFinished();
    }

    @Override protected void initContentLayout()
    {
        super.initContentLayout();
        initFragment();
    }

    @Override public void onDrawerItemSelected(int itemIdx)
    {
        super.onDrawerItemSelected(itemIdx);
        if (frag != null)
            frag.onDrawerItemSelected(itemIdx);
    }

    @Override
    protected void onDestroy()
    {
        frag = null;
        super.onDestroy();
    }

    protected void initFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag first keeps a fragment the fragment manager restored on recreation, so
        // a second copy is not added to the container.
        frag = (F) fm.findFragmentByTag("frag");
        if (frag == null)
        {
            frag = getNewFragment();
            if (frag != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container, frag, "frag");
                ft.commit();
            }

        }
    }

    @Override
    public boolean isFinishingOrDestroyed() {
        return false;
    }

    protected F getNewFragment()
    {
        try
        {
            // Index 1 is the second type argument, F; Class.newInstance needs an accessible
            // no-argument constructor, and its checked failures are rethrown unchecked.
            return (F) _getBasicActivityGenericType(1).newInstance();
        }
        catch (InstantiationException e) { throw new RuntimeException(e); }
        catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    private <T> Class<T> _getBasicActivityGenericType(int idx)
    {
        Class<T>[] cls = GenericClasses.resolveRawArguments(ContentBaseActivity.class, this);
        return cls[idx];
    }

    @Override protected void onConsentDialogClosed() {
        if (isFinishing())
            return;
        frag.onConsentDialogClosed();
    }
}
