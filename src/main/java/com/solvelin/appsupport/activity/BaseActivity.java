package com.solvelin.appsupport.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import com.javax.genericclasses.GenericClasses;
import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConsent;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Activity of the support library. onCreate() runs the hooks in this order: loadSettings(),
 * initContentLayout() (the toolbar and rootLayout, into which getLayoutId() is inflated),
 * initTabLayout(), onCreateFinished(), onFirstStart() on a first start, then the consent screen
 * until the user has accepted the privacy policy. The activity state AS (the second generic
 * argument's class) is kept in the saved instance state.
 */
public abstract class BaseActivity<APP extends BaseApplication, AS extends BaseActivityState> extends AppCompatActivity {

    private static final String STATE_KEY = "activityState";
    private static final int PERMISSIONS_REQUEST_CODE = 7301;

    public APP app;
    public AS state;
    /** The options menu, under the names the subclasses use. */
    public Menu menu, menu_2, optionsMenu;
    public boolean initialised;
    public MenuToolbar menuToolbar;
    public ViewGroup rootLayout;
    public ActivityFullscreenAdListener interstitialAdEventsListener;

    private OnPermissionsGrantedListener onPermissionsGrantedListener;

    public interface OnPermissionsGrantedListener {
        void onPermissionsGranted(boolean granted, int[] grantResults);
    }

    /**
     * Enabled while the activity wants back presses (registerOnBackPressed()); it hands them to
     * onBackPressed(), whose default then finishes the activity.
     */
    private boolean backRegistered;
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            setEnabled(false);
            onBackPressed();
            setEnabled(backRegistered);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (APP) getApplication();
        initLanguage();
        AH.prepareActivity(this, ThemeInfo.themesListInitialiser);
        app.settTheme = AH.setTheme(this, getSettings(), false);
        app.settThemeResid = AH.getThemeResId(this, app.settTheme);
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new BaseActivityUncaughtExceptionHandler(this));
        interstitialAdEventsListener = new ActivityFullscreenAdListener(this);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        initState(savedInstanceState, getIntent());
        loadSettings();
        initContentLayout();
        initTabLayout();
        onCreateFinished();
        if(savedInstanceState == null)
            onFirstStart();
        initialised = true;
        if(!app.settHasPPConsent)
            showConsentDialog();
    } //END.onCreate()

    /**
     * The state saved with the activity, or a new one.
     */
    protected void initState(Bundle savedInstanceState, Intent intent) {
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY))
            state = BaseActivityState.readStateFromBundle(savedInstanceState, STATE_KEY);
        else try {
            state = (AS) GenericClasses.resolveRawArguments(BaseActivity.class, this)[1].newInstance();
        } catch(ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    } //END.initState()

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseActivityState.writeStateToBundle(state, outState, STATE_KEY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        runHandled(new Runnable() {
            @Override
            public void run() {
                onPersistState();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // applied here, also on the first start: settings may have changed in the settings screen; handled, as a
        // recovered tab is not attached yet while the user is asked whether to restore it
        if(initialised)
            runHandled(new Runnable() {
                @Override
                public void run() {
                    loadAndApplySettings();
                }
            });
    }

    /**
     * The app opened again from outside it (no activity of the process was started; not the return from one of its own
     * screens or a full-screen ad): the app-open ad shows, once the user has accepted the privacy policy.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(app.settHasPPConsent && app.startedActivities == 0) {
            app.initAdManager();
            app.adManager.showInterstitialAdWithProgressSafe(this, app.getNewAdInfo(AdType.AppOpen, false, false), interstitialAdEventsListener);
        }
    }

    /** Saves what must outlive the activity: the application's state. */
    public void onPersistState() {
        app.persistState();
    }

    ///////////////////////////////// SETTINGS //////////////////////////////////////

    public SharedPreferences getSettings() {
        return app.getSettings();
    }

    public void loadSettings() {
    }

    public void applySettings(boolean isResuming) {
        updateBackgroundColor();
        updateTitle();
    }

    public void loadAndApplySettings() {
        loadSettings();
        applySettings(true);
    }

    void updateBackgroundColor() {
    }

    /** The settings screen, or null for none. */
    public Class<?> getPreferenceClass() {
        return null;
    }

    public void openSettings() {
        Class<?> preferenceClass = getPreferenceClass();
        if(preferenceClass != null)
            startActivity(new Intent(this, preferenceClass));
    }

    ///////////////////////////////// LANGUAGE //////////////////////////////////////

    /** Version of the user's translations the activity shows; TranslationActivity counts it up on saving them. */
    public int currentUserTranslationVersion;
    private BaseResources baseResources;

    /** Puts the app's language on the activity's resources and reads which version of the user's translations they show. */
    protected void initLanguage() {
        if(!app.settLanguage.equals(getResources().getConfiguration().locale.getLanguage()))
            LG.setContextLanguage(this, app.settLanguage);
        currentUserTranslationVersion = getSettings().getInt("user_translation_version", 0);
    }

    /** The activity's resources, whose strings are the user's translations where there are some (BaseResources). */
    @Override
    public Resources getResources() {
        if(baseResources == null) {
            Resources res = super.getResources();
            baseResources = new BaseResources(res.getAssets(), res, this);
        }
        return baseResources;
    }

    /** Starts the activity anew, e.g. to show it in a changed language or translation. */
    public void reload() {
        recreate();
    }

    ///////////////////////////////// LAYOUT //////////////////////////////////////

    /** Layout of the screen's own content, put into rootLayout; 0 for none. */
    protected int getLayoutId() {
        return 0;
    }

    protected void initContentLayout() {
        setContentView(R.layout.activity_basic_content);
        menuToolbar = findViewById(R.id.toolbar);
        menuToolbar.setActivity(this);
        setSupportActionBar(menuToolbar);
        showActionbarIcon();
        rootLayout = findViewById(R.id.container);
        if(getLayoutId() != 0)
            getLayoutInflater().inflate(getLayoutId(), rootLayout);
    } //END.initContentLayout()

    public ViewGroup getContainerView() {
        return rootLayout;
    }

    protected void initTabLayout() {
    }

    protected void showActionbarIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isMainAppActivity());
    }

    public boolean isMainAppActivity() {
        return false;
    }

    protected void onCreateFinished() {
    }

    /** Runs on a start that recovers no saved instance state. */
    public void onFirstStart() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu_2 = optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    public String getActionbarTitle() {
        return String.valueOf(getTitle());
    }

    public boolean canShowSingleTabTitleInActionbar() {
        return true;
    }

    public void updateTitle() {
        menuToolbar.setTitle(getActionbarTitle());
    }

    /** The toolbar's themed context, for views put in the toolbar. */
    public Context getActionbarContext() {
        return getSupportActionBar().getThemedContext();
    }

    public boolean useCustomToolbarHeight() {
        return false;
    }

    public int getToolbarHeightPx() {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true);
        return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }

    protected boolean hasDrawer() {
        return false;
    }

    public void closeDrawer() {
        View drawer = findViewById(R.id.drawer_layout);
        if(drawer instanceof DrawerLayout)
            ((DrawerLayout) drawer).closeDrawers();
    }

    public void onDrawerItemSelected(int id) {
        closeDrawer();
    }

    ///////////////////////////////// TABS //////////////////////////////////////

    public void recoverTabs() {
    }

    public void onTabsReset() {
        updateTitle();
    }

    public void registerOnBackPressed() {
        backRegistered = true;
        onBackPressedCallback.setEnabled(true);
    }

    public void unregisterOnBackPressed() {
        backRegistered = false;
        onBackPressedCallback.setEnabled(false);
    }

    ///////////////////////////////// CONSENT //////////////////////////////////////

    /** The start screen that asks for privacy-policy consent; the activity goes on after Accept. */
    protected void showConsentDialog() {
        DialogConsent.show(this, null, new Runnable() {
            @Override
            public void run() {
                onConsentDialogClosed();
            }
        });
    }

    protected void onConsentDialogClosed() {
    }

    ///////////////////////////////// MESSAGES //////////////////////////////////////

    public void showMessage(String msg) {
        showMessage(msg, false);
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    public void showMessage(final String msg, final boolean longDuration) {
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(android.R.id.content), msg, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /** A message with an action button; the action runs onAction, if any, and closes the message. */
    public void showActionMessage(final String msg, final String action, final View.OnClickListener onAction) {
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE).setAction(action, onAction != null ? onAction : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
            }
        });
    }

    ///////////////////////////////// ERRORS //////////////////////////////////////

    /** Reports the exception; one the program survives is also shown to the user. */
    public void handleException(Throwable ex, boolean isFatal) {
        D.e(ex);
        A.sendException(ex, isFatal);
        if(!isFatal && !isFinishingOrDestroyed())
            showMessage("Error: " + ex.getMessage());
    }

    public void logNonFatalException(Throwable ex) {
        D.e(ex);
        A.sendNonFatalException(ex);
    }

    /** Runs r, reporting what it throws instead of passing it on. */
    public void runHandled(Runnable r) {
        try {
            r.run();
        } catch(Throwable ex) {
            logNonFatalException(ex);
        }
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    ///////////////////////////////// PERMISSIONS //////////////////////////////////////

    /** Asks for the permissions not granted yet; the listener hears at once if all are granted. */
    public void runWithPermissions(String[] permissions, OnPermissionsGrantedListener listener) {
        int[] grantResults = new int[permissions.length];
        boolean granted = true;
        for(int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            granted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if(granted)
            listener.onPermissionsGranted(true, grantResults);
        else {
            onPermissionsGrantedListener = listener;
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
        }
    } //END.runWithPermissions()

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == PERMISSIONS_REQUEST_CODE && onPermissionsGrantedListener != null) {
            boolean granted = grantResults.length > 0;
            for(int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            OnPermissionsGrantedListener listener = onPermissionsGrantedListener;
            onPermissionsGrantedListener = null;
            listener.onPermissionsGranted(granted, grantResults);
        }
    } //END.onRequestPermissionsResult()

    /** Results of the requests that AH starts (file access) go back to AH. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AH.onActivityResult(this, requestCode, resultCode, data);
    }

    /** Runs r with storage read and write permissions (granted by scoped storage from Android 11). */
    public void runHandledWithReadWritePermissions(final Runnable r) {
        if(Build.VERSION.SDK_INT >= 30)
            runHandled(r);
        else
            runWithPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new OnPermissionsGrantedListener() {
                @Override
                public void onPermissionsGranted(boolean granted, int[] grantResults) {
                    if(granted)
                        runHandled(r);
                    else
                        showMessage("Permission denied to access storage");
                }
            });
    } //END.runHandledWithReadWritePermissions()

    /** Asks the user whether the activity may restart now to apply changes; the answer goes to onAnswer. */
    public void requestRestartActivityPermission(final Runnable1<Boolean> onAnswer) {
        DialogConfirm.show(this, null, "Restart the screen to apply the changes?", "Restart", "Later", new LIS.OnFinishedListener() {
            @Override
            public void onFinished(boolean ok) {
                onAnswer.run(ok);
            }
        });
    }

    ///////////////////////////////// DEBUG //////////////////////////////////////

    public static boolean isDebugDialogEnabled(Context context) {
        return D.isDebugBuild || D.isDebugDevice;
    }

    public void showDebugDialog() {
        DialogInfo.show(this, "Debug", "activity=" + getClass().getName() + "\nstate=" + state + "\napp.state=" + app.getStateIfAny() + D.getStandardInfo());
    }

    ///////////////////////////////// ADS //////////////////////////////////////

    /** An interstitial ad may open only over a living activity. */
    public boolean onInterstitialAdBeforeOpened() {
        return !isFinishingOrDestroyed();
    }

    public void onInterstitialAdOpened() {
        A.sendAdEvent("interstitial", "opened");
    }

    public void onInterstitialAdLeftApplication(String reason, int count) {
        A.sendAdEvent("interstitial", "left application: " + reason + " #" + count);
    }

    public void onInterstitialAdFinished(int count) {
        A.sendAdEvent("interstitial", "finished #" + count);
    }

    public void onInterstitialAdRewarded() {
        A.sendAdEvent("interstitial", "rewarded");
    }
}
