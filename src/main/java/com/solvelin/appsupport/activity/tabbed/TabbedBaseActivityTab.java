/*
 * A tab kept in the application state that builds, shows, hides and detaches its own content view
 * for a tabbed activity. The activity calls addContentView, which records a weak link to the
 * activity, attaches the view created by createContentView to the container, and then calls
 * restoreState; if restoring throws, the tab asks the activity to remove it. The activity then
 * shows or hides the view through setVisible and calls destroy on removal, which only detaches the
 * view. Resume callbacks from selection and activity resume share callOnResumeIfNotJustCalled,
 * which drops calls arriving within one second of the last one.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DO;

import java.lang.ref.WeakReference;

public abstract class TabbedBaseActivityTab<ACT extends TabbedBaseActivity> extends ThumbItem {

    public static String DEFAULT_TAB_NAME = "Untitled";
    private static final long serialVersionUID = -627885607600374309L;

    /**
     * The weak reference keeps a tab held in application state from keeping a finished activity
     * alive, and transient keeps it out of serialized state.
     */
    private transient WeakReference<ACT> activityRef;
    public transient View contentView;
    /**
     * Not transient, so the flag is saved with the tab; the activity sets it on recovery and
     * clears it when it attaches the view on selection.
     */
    public boolean pendingAddContentView;


    public TabbedBaseActivityTab() {
    }

    public TabbedBaseActivityTab(String name) {
        super(name, false, 0);
    }

    public TabbedBaseActivityTab(String name, int resId) {
        super(name, false, resId);
    }


    protected TabbedBaseActivityTab(Parcel p) {
        readFromParcel(p);
    }

    public void setActivity(ACT activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Throws when no activity was ever set or the activity has been garbage collected;
     * getActivityIfAny returns null in those cases instead.
     */
    public ACT getActivity() {
        ACT res = getActivityIfAny();
        if(res == null)
            throw new IllegalStateException("No editor activity found");
        else
            return res;
    } //END.getActivity()

    public ACT getActivityIfAny() {
        return activityRef == null ? null : activityRef.get();
    } //END.getActivityIfAny()


    public void addContentView(ACT activity, ViewGroup contentContainer) {
        setActivity(activity);

        // createContentView runs on every call. A view already in this container stays put, one in
        // another container is moved, and a new one is added filling the container.
        contentView = createContentView(contentContainer);
        ViewParent currParent = contentView.getParent();
        if(contentContainer != currParent) {
            if(currParent != null)
                ((ViewGroup)currParent).removeView(contentView); // reattach contentView if old container
            contentContainer.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // A restore failure shows a message, reports the error, and removes this tab through the
        // activity, which also destroys its view.
        try {
            restoreState();
        } catch(Throwable ex) {
            D.e(ex);
            ACT tabbedActivity = activity;
            tabbedActivity.showMessage(R.string.t_read_persisted_state_error_toast_v2);
            A.sendNonFatalException(ex);
            // dispose of editorTab views
            tabbedActivity.removeTab(this);
        }
    } //END.addContentView()

    /**
     * Return name specified when constructing, can be null
     **/
    public String getName() { return name; }

    public String getUsableName() { return getName() != null ? getName() : DEFAULT_TAB_NAME; }

    /* Selection */
    public void setVisible(boolean value) {
        // GONE rather than INVISIBLE, so hidden tabs take no layout space in the shared container.
        if(contentView != null)
            contentView.setVisibility(value ? View.VISIBLE : View.GONE);
    } //END.setVisible()

//////////////////////

    public View getContentView() {
        return contentView;
    }


    /**
     * Override to create your own ui
     */
    public abstract View createContentView(ViewGroup parent);


    public void restoreState() {
    } //END.restoreState()

    public void onPersistState() {
    }
    //////////////////////////


    /**
     * Called when removing tab, must free resources
     */
    public void destroy() {
        // Only detaches the view from its parent; other resources are left for overrides to free.
        if (contentView != null) {
            ViewGroup parentView = (ViewGroup) contentView.getParent();
            if (parentView != null)
                parentView.removeView(contentView);
        }
    } //END.destroy()

    public Uri getUri() { // must be overriden by tab to provide uri to model(file) the tab represents
        return null;
    }

    @Override
    public String toString() {
        return DO.d(this) + "(" + getPropertiesDebug() + ")";
    }

    public String getPropertiesDebug() {
        String res = "name=\"" + name + "\"";
        return res;
    }

    /**
     * Called when the tab gets selected; resumes it unless it was just resumed.
     */
    public void onSelected() {
        callOnResumeIfNotJustCalled();
    }

    //Override onResume() with desired action
    long lastResumeMs;

    public void onResume() {
    };

    public void callOnResumeIfNotJustCalled() {
        long currMs = System.currentTimeMillis();
        // lastResumeMs starts at 0, so the first call always runs. Example: a resume at t=0 ms
        // runs, a selection at t=600 ms is skipped, and one at t=1500 ms runs.
        if(currMs - lastResumeMs > 1000) {
            lastResumeMs = currMs;
            onResume();
        } else
            D.w("skipped onResume() because was just called before");
        return;
    }

    
    public void applySettings() {
    }
}
