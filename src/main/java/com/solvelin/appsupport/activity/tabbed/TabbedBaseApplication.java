package com.solvelin.appsupport.activity.tabbed;

import android.content.SharedPreferences;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.LIS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class TabbedBaseApplication<S extends TabbedBaseApplicationState<?>> extends BaseApplication<S> {

    public String TAB_SUBJECTS = "projects";

    protected boolean promptToAutoRecoverTabs = true; // prompt to confirm if previous recovery attempt was less than RECOVERY_CONFIRM_TIMEOUT_MS earlier

    public static final long RECOVERY_CONFIRM_TIMEOUT_MS = 60000;

    /**
     * Recover prompt parameters
     */
    public static final String PREFS_LAST_RECOVERY_ATTEMPT_KEY = "persistence_last_recovery_attempt_stamp";

    public boolean tabsWereRecovered = false;

    /**
     * Prompt to confirm tab recovery, if the previous recovery attempt was made within RECOVERY_CONFIRM_TIMEOUT_MS.
     */
    public void recoverTabsSafe(final BaseActivity activity, boolean confirm) {
        // auto-recover if timeout from previous attempt expired
        final int tabCount = ((TabbedBaseApplicationState<?>) getState()).getTabs().size();
        // Does nothing when no tabs were saved.
        if(tabCount > 0) {
            final SharedPreferences prefs = activity.getSettings();
            // The stamp is written before every recovery. If the previous attempt was at most
            // 60000 ms ago, it probably crashed, so the user is asked. For example, a stamp at T
            // and a relaunch at T+30000 prompts, while T+120000 recovers directly. A missing key
            // reads as 0, so a first launch recovers without asking.
            if(confirm && System.currentTimeMillis() - prefs.getLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, 0) <= RECOVERY_CONFIRM_TIMEOUT_MS) {
                // last attempt not successful
                A.sendNonFatalException(new Error("recovery, confirm msg shown"));
                // runOnUiThread() fix for the rare cases this is called from a thread
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // With the default TAB_SUBJECTS the title reads, for example, "3 opened
                        // projects".
                        DialogConfirm.show(activity, tabCount + " opened " + TAB_SUBJECTS,
                                "If you close them without saving, you will lose any unsaved changes.", "Restore", "Close", true,
                                new LIS.OnFinishedListener() {
                                    public void onFinished(boolean restore) {
                                        A.sendNonFatalException(restore ? new Error("recovery: confirm recover") : new Error("recovery: confirm delete"));
                                        if(restore)
                                            // crash, try to recover tabs
                                            recoverTabs(activity, prefs);
                                        else {
                                            // get/create fresh state, resets everything
                                            resetState();
                                            // re-create tabAdapter, required when clearing actionbar tabs on failed recovery
                                            if(activity instanceof TabbedBaseActivity)
                                                ((TabbedBaseActivity)activity).initTabAdapter();
                                            activity.onTabsReset();
                                        }
                                    } // onFinished()
                                });// END.DialogConfirm.show", finishedListener
                    } // run
                }); // runOnUiThread() end
            }
            else
                // normal launch, or last attempt was more than RECOVERY_CONFIRM_TIMEOUT_MS ago
                recoverTabs(activity, prefs);
        } // tabCount > 0
    } //END.recoverTabsSafe()

    private void recoverTabs(BaseActivity activity, SharedPreferences prefs) {
        tabsWereRecovered = true;
        // write attempt stamp
        prefs.edit().putLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, System.currentTimeMillis()).commit();
        activity.recoverTabs();
    } //END.recoverTabs()


    @Override
    public void restoreOrCreateState() {
        super.restoreOrCreateState();
        D.w("state=" + state);
    }

    public Class<?> getTaskActivityClass() {
        return null;
    } // override to create multitasking behaviour

    public boolean isMultiTasks() { // override to create multitasking behaviour
        // False means a single activity holds all tabs; when true, getTaskActivityClass() must
        // also return the task activity.
        return false;
    }
}
