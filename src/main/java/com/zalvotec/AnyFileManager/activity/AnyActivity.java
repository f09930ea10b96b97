/*
 * Drives a tabbed file manager in which each tab is an AnyDocument showing one folder, beside a
 * sidebar built from rows of the libraries table plus fixed computer and network entries and,
 * while jobs run, a progress entry. onCreateFinished creates the fixed folder entries, the
 * database, the drive list, the sidebar and the open/save picker state, and onFirstStart then
 * opens the first tab and processes the launching intent, so that order must hold. A grid
 * selection travels from gridSelectedItems through the action mode menu into userAction and
 * userMarkedItems, and processFiles hands those to a worker thread whose progress updates a
 * DialogProgress and the sidebar. Remote files are played through a local HTTP server created on
 * first use, and a status bar shows a stack of nested progress steps.
 */
package com.zalvotec.AnyFileManager.activity;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseAdapter;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;
import com.solvelin.appsupport.activity.tabbed.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileFactory;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogConnection;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.dialog.FileDetailsDialog;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;
import com.zalvotec.AnyFileManager.document.FilesProcessorRunnable;
import com.zalvotec.AnyFileManager.helper.Constant;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.AnyFileManager.helper.StorageOptions;
import com.zalvotec.AnyFileManager.helper.ZipArchiver;
import com.zalvotec.AnyFileManager.helper.ZipExtractor;
import com.zalvotec.AnyFileManager.server.NanoHTTPD;
import com.zalvotec.AnyFileManager.state.MainActivityState;
import com.zalvotec.AnyFileManager.utils.ErrorDescriptor;
import com.zalvotec.AnyFileManager.utils.MemoryTrimmer;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.Helper;
import com.zalvotec.helpers.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jftp.net.BasicConnection;

/**
 * The type arguments bind this activity to its application object, the AnyDocument tab type and
 * MainActivityState, which TabbedBaseActivity works with.
 */
public abstract class AnyActivity extends TabbedBaseActivity<AnyApplication<TabbedBaseApplicationState<AnyDocument>>, AnyDocument, MainActivityState> {

    /**
     * The operation processFiles applies to userMarkedItems: MOVE and DUPLICATE are set by Cut and
     * Copy, DELETE by the delete confirmation, and NONE is the value before any of them.
     */
    public enum UserAction {NONE, MOVE, DUPLICATE, DELETE}

    /**
     * Set in onCreateFinished; every library, favorites and saved-connection lookup below queries
     * it, so nothing that reads it may run earlier.
     */
    public DB db = null;
    /**
     * Filled by reloadConnections; getConnection and getConnectionData load it on demand while it
     * is still null.
     */
    public List<ConnectionData> mConnections = null;
    /**
     * Non-system drives plus driveSystem, rebuilt from scratch by updateDrives;
     * isOnSecondaryStorage throws while this is null, so newGFile cannot be used before the first
     * updateDrives.
     */
    public List<GFile> mDrives = null;
    /**
     * Mounts judged to be system partitions; addDrive sums their used and total bytes into
     * systemUsed and systemTotal, which driveSystem then shows.
     */
    public List<GFile> systemDrives = null;
    /**
     * Space entries built at the end of updateDrives: the first merges primary volumes and the
     * system drive, then one entry follows per secondary drive.
     */
    public List<GFile> disks = null;
    /**
     * Every mount getDrive accepted, duplicates included; updateDrives then passes each to
     * addDrive, which drops duplicates.
     */
    public List<GFile> mAllDrives = null;
    public GFile driveSystem = null;
    /**
     * View type for new tabs that open anywhere but startFolder; initModalData sets it to "list"
     * when the activity runs as a picker.
     */
    public String defaultView = "tile"; // tile, list or thumb
    public String startView = "tile"; // tile, list or thumb
    /**
     * Library rows in depth-first order, each followed by its sub-libraries; updateSidebar copies
     * them ahead of the fixed entries.
     */
    public List<GFile> sidebarLibraryItems = new ArrayList<>();
    /**
     * The grid selection the action mode menu acts on; most single-item actions take element 0,
     * and closeActionMode(false) leaves the list intact so a pending confirmation can still read
     * it.
     */
    public List<GFile> gridSelectedItems = new ArrayList<>();
    public boolean gridActionModeActive = false;

    /**
     * Set by Copy, Cut or Delete before processFiles runs; it also decides whether the marks
     * survive processing.
     */
    public UserAction userAction = UserAction.NONE;
    /**
     * Last non-path query typed in the search bar, read back through getSearchQuery.
     */
    public String searchQuery = "";
    public boolean searchBarIsOpened = false;

    public static final int SOUND_OPEN_FOLDER = 1;

    /**
     * volatile because progress can be reported from worker threads; handleProcessError calls
     * onEndProgress only when this is set.
     */
    public volatile boolean isInProgress = false;
    /**
     * Set by cancelCurrentProgress and reset by both onStartProgress and onEndProgress; nothing
     * here stops running work, so whoever reads it decides what a cancel does.
     */
    public volatile boolean isProgressCanceled = false;

    protected SidebarAdapter sidebarAdapter = null;
    protected List<GFile> sidebarItems = new ArrayList<>();
    /**
     * The files a Paste hands to processFiles: filled by mark_selection, or replaced by the
     * snapshot taken when a delete is confirmed.
     */
    protected List<GFile> userMarkedItems = new ArrayList<>();
    /**
     * When set, the next back press clears it instead of moving the tab up a folder.
     */
    protected boolean backKeyLongPressed = false;

    // content layout
    public BeMediaPlayer beMediaPlayer;
    protected RelativeLayout body;

    // ui
    public LinearLayout footer;
    protected LinearLayout footerBottom;
    public RelativeLayout mainLayout;
    protected ListView sidebarListView;

    protected ViewGroup tabsHolder;
    protected SearchView searchView;

    protected View statusView;
    protected TextView statusText;
    protected ProgressBar statusProgress;
    public String[] connTypesValues;
    public ConnectionHolder defaultConHolder;
    /**
     * Host and port of the local streaming server; getServerPath builds every playback URL from
     * these same two fields, so they must match the port the server is created with.
     */
    String streamingHost = "127.0.0.1";
    int streamingPort = 7649;

    // save bar
    protected LinearLayout llSaveAsBar;
    protected EditText txtFilename;
    protected Button btnSave;

    /**
     * Folder the first tab opens at instead of dirComputer: the parent of a save path, the
     * pictures library for image picks, or the parent of a launching file; nothing here clears it,
     * so later tabs opened without a path start there too.
     */
    GFile startFolder = null;
    /**
     * Name prefilled in the save bar by onResume; initModalData fills it from the "filepath"
     * extra.
     */
    String saveFilename = "";
    /**
     * Faders for the status bar, its progress bar and its text; onDestroy nulls them and the
     * progress methods skip null ones.
     */
    PersistentAlphaAnimation statusFader;
    PersistentAlphaAnimation statusProgressFader;
    PersistentAlphaAnimation statusTextFader;
    /**
     * Text field inside the search view, looked up in initSearchView; select-all, paste and
     * toggleSearchBar act on it.
     */
    EditText abs__search_src_text;

    /**
     * Created the first time the streaming server asks for a connection holder and reused
     * afterwards.
     */
    GConnectionHolder streamingConLis;
    /**
     * Found in insertTabLayout, which puts the tab strip inside it; onCreateFinished hides it in
     * picker mode.
     */
    public LinearLayout taskbar;
    public MenuItem mnuLayerChangeText;
    public ActionModeListener gridActionModeListener;
    public ActionModeCompat actionModeCompat;

    public GFile dirNetwork;
    public GFile dirComputer;
    public GFile dirApplications;

    public GFile dirPictures, dirMusic, dirVideos, dirDocuments, dirDownloads;

    /**
     * Created lazily by getServerPath; stays null when creation fails, so the next call tries
     * again.
     */
    NanoHTTPD streamingNanoHttpd;
    /**
     * Sums over systemDrives, reset at the start of each updateDrives.
     */
    long systemUsed = 0, systemTotal = 0;
    /**
     * Largest total among non-system drives and the applications entry; with the real-HDD setting
     * every drive's bar is scaled against it.
     */
    long biggest_total = 0;
    public ActivityManager actMan;

    @Override
    protected void showConsentDialog() {
        // Consent is not asked while the activity serves another app as an open or save picker.
        if (app.modal == Modal.NONE)
            super.showConsentDialog();
    }

    @Override
    public String getActionbarTitle() {
        // Width in dp is pixels divided by density: 1080 px at density 3.0 is 360 dp, so the title
        // is empty, while 1440 px at 2.0 is 720 dp and shows the device label.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        return dpWidth > 400 ? getString(R.string.t_Device) : "";
    }

    @Override
    public void applySettings(boolean reload) {
        super.applySettings(reload);
    }

    public String string(int resId, Object... formatArgs) {
        // Uses the resource's format syntax, so a "%1$s" placeholder is filled from formatArgs;
        // t() below uses "$1" placeholders instead.
        return getResources().getString(resId, formatArgs);
    }

    /**
     * Derives app.modal from the launching intent; loadSettings calls it before anything reads
     * app.modal.
     */
    private void initModal() {
        Intent intent = getIntent();
        // GET_CONTENT opens the picker in open mode, turned into save mode by an int extra
        // "operation" equal to 1; POST_CONTENT is always save mode; any other or missing action,
        // or no intent, leaves normal browsing.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("android.intent.action.GET_CONTENT")) {
            app.modal = Modal.DIALOG_OPEN;
            if (intent.getIntExtra("operation", 0) == 1)
                app.modal = Modal.DIALOG_SAVE;
        } else if (intent != null && intent.getAction() != null
                && intent.getAction().equals("android.intent.action.POST_CONTENT")) {
            app.modal = Modal.DIALOG_SAVE;
        } else
            app.modal = Modal.NONE;
    }

    @Override
    public void onBackPressed() {
        D.w();
        // handleBackPressed returns false only when the selected tab's upward() does, so the
        // default back behavior runs only then.
        if (!handleBackPressed()) {
            D.w("calling super");
            super.onBackPressed();
        }
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // The base settings load first, then the picker mode is fixed, so the window is shaped
        // before _loadSettings reads the app's own preferences.
        initModal();
        if (app.modal != Modal.NONE) {
            // As a picker the window dims what lies behind it at half strength and takes a size of
            // 300 by 400 passed through DIM.px, written into the attributes object getAttributes
            // returned.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = DIM.px(this, 300);
            params.height = DIM.px(this, 400);
            params.alpha = 1.0f;
            params.dimAmount = 0.5f;
        }
        _loadSettings();
    }

    @Override
    protected void onConsentDialogClosed() {
        D.w();
        // The selected tab's first refresh waits until the consent dialog has closed.
        getSelectedTab().onFirstRefresh();
    }

    @Override
    public Class<?> getPreferenceClass() {
        return AnyPreferenceActivity.class;
    }

    /**
     * Checks the last three letters of the lowercased name plus a "jpeg" ending: "Photo.JPG" gives
     * "jpg" and true, "a.webp" gives "ebp" and false; names shorter than three characters return
     * true without any check.
     */
    public static boolean isNativeImageFormat(String filename) {
        if (filename.length() < 3)
            return true;
        String lower = filename.toLowerCase(Locale.US);
        String ext = lower.substring(lower.length() - 3);
        return ext.equals("jpg") || lower.endsWith("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp");
    }

    public static void setTextIsSelectable(EditText text) {
        text.setTextIsSelectable(true);
    }

    /**
     * Opens the system chooser over apps that return an image; the answer arrives in
     * onActivityResult under requestCode.
     */
    static void showImageActivityChooser(AnyActivity activity, int requestCode, int titleResId) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        activity.startActivityForResult(Intent.createChooser(intent, activity.string(titleResId)), requestCode);
    }

    static void _setColorPreviewBackground(View view, int color) {
        // Only a LayerDrawable whose layer 1 is a GradientDrawable is recolored; any other
        // background is left as it is.
        if (view.getBackground() instanceof LayerDrawable) {
            LayerDrawable background = (LayerDrawable) view.getBackground();
            if (background.getDrawable(1) instanceof GradientDrawable) {
                ((GradientDrawable) background.getDrawable(1)).setColor(color);
                view.invalidate();
            }
        }
    }

    protected void sidebarOpen(GFile item) {
        A.sendBehaviorEvent("sidebar", item.name + ": " + item.path, false, 0.01f);
        // Opens the sidebar item in the selected tab, drops the grid selection of the previous
        // folder, then redraws the sidebar so its highlight follows.
        getSelectedTab().open(item);
        deselectGridItems();
        sidebarAdapter.notifyDataSetChanged();
    }

    /**
     * Subclasses may return another menu; updateTabMenu inflates whatever this returns.
     */
    protected int getMenuResource() {
        return R.menu.menu_document;
    }

    @Override
    protected void updateTabMenu() {
        if (isFinishing() || menu_2 == null) // menu not yet created: onCreateOptionsMenu() updates it
            return;
        // Clearing first stops items being added twice each time the tab menu is rebuilt; the
        // fresh items need their listeners and the search view bound again, hence the two calls
        // after inflating.
        menu_2.clear();
        getMenuInflater().inflate(getMenuResource(), menu_2);
        setMainMenuListeners(this);
        initSearchView();
    }

    @Override
    public void onFirstStart() {
        super.onFirstStart();

        // Needs actionModeCompat, which onCreateFinished creates before the first start.
        gridActionModeListener = new GridActionMode(actionModeCompat);

        // the intent is processed once the first tab has listed its folder (a handed file's, as startFolder)
        if (getTabs().size() == 0)
            addNewDocAndTab("", null, true, false, defaultView, new Runnable2<AnyDocument, Throwable>() {
                @Override
                public void run(AnyDocument doc, Throwable e) {
                    _processIntent(getIntent());
                }
            });
        else
            _processIntent(getIntent());
    }

    public void setMainMenuListeners(final AnyActivity activity) {
        // Binds each action-bar item by id; every id looked up here must exist in the inflated
        // menu, because a missing item makes findItem return null and its binding throws.
        if (activity == null)
            throw new Error("activity=" + activity);

        listenRefresh(menu_2.findItem(R.id.action_Refresh));

        MenuItem action_cancel = menu_2.findItem(R.id.action_Cancel);
        // Cancel starts hidden; its own listener hides it again and shows the search item.
        listenCancel(action_cancel);
        action_cancel.setVisible(false);

        listenSearchSelectAll(menu_2.findItem(R.id.action_SearchSelectAll));
        listenSearchCopy(menu_2.findItem(R.id.action_SearchCopy));
        listenSearchPaste(menu_2.findItem(R.id.action_SearchPaste));

        listenNewFolder(menu_2.findItem(R.id.action_NewFolder));
        listenNewRootLibrary(menu_2.findItem(R.id.action_NewLibrary));

        listenPaste(menu_2.findItem(R.id.action_Paste));
        listenNewTextFile(menu_2.findItem(R.id.action_NewTextFile));
        listenNewConnection(menu_2.findItem(R.id.action_NewConnection));

        listenViewList(menu_2.findItem(R.id.action_ViewList));
        listenViewTiles(menu_2.findItem(R.id.action_ViewTiles));
        listenViewThumbs(menu_2.findItem(R.id.action_ViewThumbs));

        listenGroupName(menu_2.findItem(R.id.action_GroupName));
        listenGroupParent(menu_2.findItem(R.id.action_GroupParent));
        listenGroupType(menu_2.findItem(R.id.action_GroupType));
        listenGroupSize(menu_2.findItem(R.id.action_GroupSize));
        listenSortName(menu_2.findItem(R.id.action_SortName));
        listenSortParent(menu_2.findItem(R.id.action_SortParent));
        listenSortType(menu_2.findItem(R.id.action_SortType));
        listenSortSize(menu_2.findItem(R.id.action_SortSize));
        listenClose(menu_2.findItem(R.id.action_close), true);

        // Settings stay unbound in picker mode.
        if (app.modal == Modal.NONE)
            listenSettings(menu_2.findItem(R.id.action_Settings));
    }

    public void toast(String message) {
        AH.msg(this, message);
    }

    public void toast(int resourceId) {
        toast(getResources().getString(resourceId));
    }

    protected void initSearchView() {
        searchView = WH.initSearchView(AnyActivity.this, state, R.id.action_Search, new WH.OnSearchListener() {
            @Override
            public void onSearch(String query, Boolean submitedByUser) {
                D.w("search=" + query);
                D.w("submitedByUser=" + submitedByUser);
                // A null query is ignored and a bare "*" becomes an empty query, so "*" turns
                // search mode on with no search text.
                if (query != null) {
                    if (query.equals("*"))
                        query = "";
                    search(query);
                }
            }
        }, new WH.OnToggleVisibilityListener() {
            @Override
            public void onToggleVisibility(Boolean visible) {
                D.w("visible=" + visible);
                toggleSearchBar(visible);

                // Closing the bar takes the selected tab out of search mode and refreshes it.
                if (!visible)
                    getSelectedTab().setSearchAndRefresh(false, true);
            }
        });
        // The field is reached through the id search_src_text inside the search view; select-all
        // and paste below need it.
        abs__search_src_text = (EditText) searchView.findViewById(R.id.search_src_text);
    }

    protected void toggleSearchBar(boolean visible) {
        // While the bar is open the search options show and the new-folder, paste, view and
        // options items hide; closing reverses each one.
        searchBarIsOpened = visible;

        menu_2.findItem(R.id.search_options).setVisible(visible);
        menu_2.findItem(R.id.action_NewFolder).setVisible(!visible);
        menu_2.findItem(R.id.action_Paste).setVisible(!visible);
        menu_2.findItem(R.id.menu_options_View).setVisible(!visible);
        menu_2.findItem(R.id.menu_options).setVisible(!visible);

        // On opening, the field is filled with the current folder's path and fully selected, so
        // typing replaces it.
        if (visible) {
            updateFolderPath();
            abs__search_src_text.selectAll();
        }
    }

    protected void updateFolderPath() {
        // Skipped while the tab is searching so the typed query is not overwritten; false sets the
        // text without submitting it.
        if (searchView != null
                && getSelectedTab() != null
                && !getSelectedTab().searchOn)
            searchView.setQuery(getSelectedTab() != null && getSelectedTab().getDir() != null ? getSelectedTab().getDir().path : "", false);
    }

    protected void search(String query) {
        D.w("query=" + query);
        if (query == null)
            return;

        // Any "/" or "://" makes the query a location: "/sdcard/Music" opens that folder in the
        // tab, while "holiday" becomes the search text and turns on search mode.
        boolean isPath = query.indexOf("/") > -1 || query.indexOf("://") > -1;
        // With no selected tab the search is dropped with a message.
        if (getSelectedTab() == null) {
            AH.msg(this, "Search error. Try again.");
            A.sendNonFatalException(new Error("Search error, getSelectedTab() =" + getSelectedTab() + ", query=" + query));
            return;
        }

        if (isPath)
            getSelectedTab().openFolderAndCloseSearch(query);
        else {
            searchQuery = query;
            getSelectedTab().setSearchAndRefresh(true, true);
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    void startGridActionMode() {
        startActionMode(gridActionModeListener);
    }

    protected void startActionMode(ActionModeListener actionModeListener) {
        D.w("");
        // However the mode ends, the closed listener routes through closeActionMode, so selection
        // flags and gridActionModeActive are reset the same way as a close from code.
        actionModeListener.setOnClosedActionModeListener(new Runnable2<ActionModeListener, Boolean>() {
            @Override
            public void run(ActionModeListener actionModeListener, Boolean selectionDeleted) {
                closeActionMode();
            }
        });
        actionModeCompat.startActionMode(actionModeListener, false, true);
    }

    protected void closeActionMode() {
        closeActionMode(false);
    }

    public void closeActionMode(boolean deselectAll) {
        // An open mode is finished and the compat wrapper closed; deselectGridItems then clears
        // every selected flag in the tab, while gridSelectedItems itself is emptied only when
        // deselectAll is true.
        if (actionModeCompat.isActionModeOpened()) {
            actionModeCompat.getActionModeListener().actionMode.finish();
            onCloseActionMode();
        }
        deselectGridItems();
        if (deselectAll) {
            gridSelectedItems.clear();
        }
        gridActionModeActive = false;
    }

    void onCloseActionMode() {
        if (actionModeCompat.isActionModeOpened()) {
            actionModeCompat.closeActionMode();
        } else
            D.e("curMode is null");

        // After closing, the tab strip is redrawn and the layer hook below gets its chance to
        // reopen a mode.
        updateActionBar();
        restartLayersActionModeIfLayerSelected();
    }

    void restartLayersActionModeIfLayerSelected() {
    }

    /**
     * Replaces dots, underscores and hyphens with spaces, cuts the text at the first match of the
     * pattern below and trims it.
     */
    private String extractName(String name) {
        D.i("");
        String str = name
                .replace('.', ' ')
                .replace('_', ' ')
                .replace('-', ' ');
        // The cut falls at the first listed tag (whole words only), an opening bracket or
        // parenthesis, or any 19xx or 20xx digit run: "Some.Movie.2010.720p.mkv" becomes "Some
        // Movie 2010 720p mkv" and is cut at "2010" to "Some Movie".
        Pattern p = Pattern.compile("\\b(1080p|720p|RETAIL|ENGLISH|PACK|German|Bamboocha|TL|BLURAY|PROPER|BLUERAY|X264|PDTV|XVID|AC3|DIVX|DIVX6|HDTV|HATRED|Cracked|MULTI|ZRY|AVENGED|DEVIANCE|CPY|ASCENSION|PROCYON|FLT|FULL|REPACK|VERSION|OUTLAWS|FASISO|RIP|UNLEASHED|NOGRP|WARG|SKIDROW|RELOADED|RAZOR|RAZOR1911|VITALITY|GOW)\\b|\\[|\\(|(19|20)[\\d]{2}");
        D.w("pattern=" + p);
        Matcher m = p.matcher(str);
        D.w("matcher=" + m);

        if (m.find()) {
            D.w("matcher.start()=" + m.start());
            str = str.substring(0, m.start());
        }
        D.w("str=" + str);

        String trimmed = str.trim();
        D.w("str=" + trimmed);

        D.w("str.length()=" + trimmed.length());
        // If the cut leaves nothing, as for "2010.mkv", the untouched original name is returned.
        if (trimmed.length() == 0)
            trimmed = name;
        D.w("str=" + trimmed);
        return trimmed;
    }

    /**
     * Shows adapter in a dialog built from the open_with layout; a tap cancels the dialog and
     * hands the tapped row, cast unchecked to T, to onSelectDo, so the adapter's getItem must
     * return T.
     */
    public <T> void showListDialog(String dialogName, final List<T> items, BaseAdapter adapter, final Action1<T> onSelectDo) {
        A.sendBehaviorEvent("list dialog", "open", false, 0.1f);

        MaterialAlertDialogBuilder openWithBuilder = new MaterialAlertDialogBuilder(this);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.open_with, null);

        final ListView extensions_apps = (ListView) view.findViewById(R.id.openwith_apps);
        extensions_apps.setAdapter(adapter);

        openWithBuilder.setTitle(dialogName);
        openWithBuilder.setView(view);
        openWithBuilder.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog openWithDialog = openWithBuilder.create();

        openWithDialog.show();

        // Set after show(), which still precedes any tap, since both run on the UI thread before a
        // touch can be dispatched.
        extensions_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int posApp, long id) {
                D.i("");
                openWithDialog.cancel();

                onSelectDo.call((T) extensions_apps.getItemAtPosition(posApp));
            }
        });
    }

    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Hides the soft keyboard of the window holding view; flags 0 put no condition on how the
     * keyboard was opened.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }

    /**
     * "/sdcard/a/b.txt" gives "b.txt"; a path without a separator comes back whole, and one ending
     * in a separator gives "".
     */
    protected String extractFilename(String path) {
        int idx = path.lastIndexOf(File.separator);
        if (idx > -1)
            return path.substring(idx + 1);
        return path;
    }

    /**
     * The title depends on mode: a picker shows "Save File" or "Open File", an open action mode
     * shows the selection, and otherwise getActionbarTitle applies.
     */
    public void updateActionBarTitleOnly() {
        String title = getActionbarTitle();
        if (getSelectedTab() != null) {
            if (app.modal != Modal.NONE) {

                title = app.modal == Modal.DIALOG_SAVE ? "Save File" : "Open File";

            } else if (actionModeCompat.isActionModeOpened()) {
                // Sizes are summed over flagged items in the tab; any flagged item without a
                // positive size adds a "+" to mark the total as a lower bound.
                long totalBytes = 0;
                String plus = "";
                int selectionCount = 0;
                if (getSelectedTab().items != null) {
                    for (int i = 0; i < getSelectedTab().items.size(); i++)
                        if (getSelectedTab().items.get(i).selected) {
                            selectionCount++;
                            long fileSize = getSelectedTab().items.get(i).fileSize;
                            if (fileSize > 0)
                                totalBytes += fileSize;
                            else
                                plus = "+";
                        }
                }
                if (selectionCount > 0) {
                    // The count shown is gridSelectedItems.size(): one item shows its name; three
                    // items of 1024, 2048 and 0 bytes show "3", the selected label passed through
                    // AH.shrink, and the size of 3072 bytes followed by "+".
                    int currFocusCount = gridSelectedItems.size();
                    if (currFocusCount == 1)
                        title = gridSelectedItems.get(0).name;
                    else
                        title = currFocusCount + " " + (totalBytes > 0 ? AH.shrink(t(R.string.t_selected), 5) : t(R.string.t_selected)) + (totalBytes > 0 ? ", " + F.getFileSize(totalBytes) + plus : "");
                }
            }
        }
        if (actionModeCompat.isActionModeOpened()) {
            actionModeCompat.getActionModeListener().actionMode.setTitle(title);
        } else
            setToolbarTitle(title);
    }

    public void setToolbarTitle(String title) {
        menuToolbar.setTitle(title);
    }

    /**
     * The item's clicks go to onContextItemSelected, whose result is returned as the handled flag.
     */
    public MenuItem setContextListener(MenuItem item) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onContextItemSelected(item);
            }
        });
        return item;
    }

    /**
     * Serializable is tested first, so an object that is both is written with Java serialization;
     * one that is neither shows a message and yields null.
     */
    public byte[] objectToBytes(Object o) throws IOException {
        if (Serializable.class.isInstance(o))
            return ser(o);
        if (Parcelable.class.isInstance(o))
            return parcelableToBytes((Parcelable) o);
        msg("ERROR: Argument must be Serializable or Parcelable, but it is " + o.getClass().getName());
        return null;
    }

    public byte[] parcelableToBytes(Parcelable parcelable) throws IOException {
        // The parcel is recycled only after marshall has returned its contents as a byte array, so
        // the array outlives the parcel.
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    protected Parcel bytesToParcel(byte[] bytes) throws IOException, ClassNotFoundException {
        // unmarshall leaves the position at the end, so it is rewound to 0 for a CREATOR to read
        // from the start; callers must recycle the parcel.
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }

    public byte[] ser(Object o) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new ObjectOutputStream(stream).writeObject(o);
        return stream.toByteArray();
    }

    /**
     * Expects bytes from parcelableToBytes of a Rect; the parcel is recycled once the Rect is
     * built.
     */
    protected Rect bytesToRect(byte[] bytes) throws IOException, ClassNotFoundException {
        Parcel parcel = bytesToParcel(bytes);
        Rect rect = Rect.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return rect;
    }

    protected RectF bytesToRectF(byte[] bytes) throws IOException, ClassNotFoundException {
        Parcel parcel = bytesToParcel(bytes);
        RectF rect = RectF.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return rect;
    }

    /**
     * null gives null; otherwise reads back one object written by ser.
     */
    protected Object unser(byte[] bytes) throws IOException, ClassNotFoundException {
        if (bytes == null)
            return null;
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        return new ObjectInputStream(stream).readObject();
    }

    @Override
    public boolean removeTab(AnyDocument doc) {
        // Removing the last tab opens a fresh one at once, after which the back handling is
        // recomputed for the new tab count.
        boolean removed = super.removeTab(doc);
        tabsUpdateActionInProgress();
        updateActionBar();
        if (getTabs().size() == 0)
            addNewDocAndTabMaximized();
        updatePredictiveBack();
        return removed;
    }

    /**
     * Looks the string up by resource name; an unknown name yields id 0, which t(int) rejects with
     * an Error.
     */
    protected String t(String name) {
        return t(getResources().getIdentifier(name, "string", getPackageName()));
    }

    public String t(int resourceId, String... replacements) {
        // Zero is never a valid resource id, so it is refused before getString is reached.
        if (resourceId == 0)
            throw new Error("invalid resourceId=" + resourceId);
        return replace(getResources().getString(resourceId), replacements);
    }

    /**
     * Replaces "$1", "$2" and so on with the replacement at that position: "Please fill in the $1"
     * with "Name" becomes "Please fill in the Name"; no replacements leave t unchanged.
     */
    protected String replace(String t, String... replacements) {
        if (replacements.length > 0) {
            for (int i = 0; i < replacements.length; i++)
                t = t.replace("$" + (i + 1), replacements[i]);
        }
        return t;
    }

    /**
     * Each call pushes a step, so nested operations show one line each; the bar's maximum follows
     * the newest step, and both faders jump to fully visible with duration 0.
     */
    public void onStartProgress(String statusMessage, int maxProgress) {
        statusSteps.add(new StatusStep(statusMessage, maxProgress));
        isInProgress = true;
        isProgressCanceled = false;

        _updateStatusText();
        statusProgress.setMax(maxProgress);

        statusView.bringToFront();

        statusView.setVisibility(View.VISIBLE);

        if (statusProgressFader != null)
            statusProgressFader.fadeTo(1f, 0);
        if (statusTextFader != null)
            statusTextFader.fadeTo(1f, 0);
    }

    public void onProgress(String statusMessage, int progressBytes) {
        // Only the bar and the newest step's counter change; older steps keep their last value.
        statusProgress.setProgress(progressBytes);
        if (statusSteps.size() > 0)
            statusSteps.get(statusSteps.size() - 1).progress = progressBytes;
        _updateStatusText();
    }

    void _updateStatusText() {
        // One lowercased line per step, oldest first, with progress appended only once above zero:
        // "Copying" at 0 and "Reading" at 3 of 10 give "copying" and a second line "reading"
        // followed by Str.progress of 3 and 10 in parentheses.
        StringBuffer buffer = new StringBuffer();
        for (StatusStep step : statusSteps) {
            if (buffer.length() > 0)
                buffer.append("\n");
            buffer.append(step.label.toLowerCase(Locale.ENGLISH));
            if (step.progress > 0)
                buffer.append(" (").append(Str.progress(step.progress, step.maxProgress)).append(")");
        }
        statusText.setText(buffer.toString());
    }

    public void onEndProgress() {
        onEndProgress(null);
    }

    public void onEndProgress(String statusMessage) {
        List<StatusStep> newSteps = statusSteps;
        // With a message, the newest step with that label and every step after it are dropped:
        // Load, Copy, Read ended with "Copy" leave Load and the bar stays up; ending "Load" then
        // empties the list and fades out. A label matching nothing changes nothing; null drops
        // every step.
        if (statusMessage != null) {
            for (int i = newSteps.size() - 1; i >= 0; i--) {
                if (statusSteps.get(i).label.equals(statusMessage)) {
                    // A copied list rather than a subList view, so later pushes do not write
                    // through to the old list.
                    statusSteps = new ArrayList<>(statusSteps.subList(0, i));
                    break;
                }
            }
            if (statusSteps.size() > 0)
                return;
        } else
            newSteps.clear();

        // Reached only when no step remains; the faders take 100 ms to reach zero.
        isInProgress = false;
        isProgressCanceled = false;
        if (statusProgressFader != null)
            statusProgressFader.fadeTo(0, 100, new DecelerateInterpolator());
        if (statusTextFader != null)
            statusTextFader.fadeTo(0, 100, new DecelerateInterpolator());
    }

    protected void cancelCurrentProgress() {
        isProgressCanceled = true;
    }

    /**
     * Reads the app's own flags from the shared settings; "tasks_on" is written with its default
     * the first time it is missing, so later readers find a value. Any failure goes to
     * handleProcessError.
     */
    public void _loadSettings() {
        try {
            final SharedPreferences sett = getSettings();
            settWhatsNewOn = sett.getInt("whatsnew_on", 0);
            settShowHidden = sett.getBoolean("show_hidden", false);
            if (!sett.contains("tasks_on"))
                AH.saveSetting(this, "tasks_on", getDefaultSettingTasksOn());
            sett_realhdd_on = sett.getBoolean("realhdd_on", false);
            sett_show_free_space = sett.getBoolean("show_free_space", false);
            use_builtin_player = sett.getBoolean("use_builtin_player", true);
        } catch (Throwable e) {
            handleProcessError(e);
        }
    }

    public int settWhatsNewOn;
    public boolean settShowHidden;
    public boolean sett_realhdd_on;
    public boolean sett_show_free_space;
    public boolean use_builtin_player;

    /**
     * First-run value of "tasks_on"; subclasses override it.
     */
    protected boolean getDefaultSettingTasksOn() {
        return true;
    }

    protected void saveSetting(String key, boolean on) {
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putBoolean(key, on);
        // commit writes synchronously and returns only after the value is stored, unlike apply.
        editor.commit();
    }

    public void handleProcessError(Throwable e) {
        handleProcessError(e, null);
    }

    protected void handleProcessError(Throwable e, String appState) {
        if (D.DEBUG)
            e.printStackTrace();
        // Builds a diagnostic text and adds a timestamp to it before passing it on.
        String msg = getExceptionInfo(e, appState, true);
        A.updateScreenSuffix(
                "error",
                " " + msg + " @" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
        A.sendException(new Exception(msg), false);
        e.printStackTrace();
        String msg2 = e.getMessage();
        // The user text falls back to the exception's class name when its message is null, empty
        // or the word "null": a NullPointerException without message shows "Error:
        // NullPointerException".
        msg("Error: " + (msg2 == null || msg2.length() == 0 || msg2.equals("null") ? e.getClass().getSimpleName() : msg2));
        // onEndProgress runs only when AH.isUiThread() holds; isInProgress is cleared either way.
        if (isInProgress && AH.isUiThread()) {
            onEndProgress();
        }
        isInProgress = false;
    }

    /**
     * Each probe has its own try, so one that fails appends a short note and the rest still run;
     * the result comes from D.getExceptionInfo with the collected notes as its extra text.
     */
    public String getExceptionInfo(Throwable e, String appState, boolean isFatal) {
        StringBuilder msg = new StringBuilder();
        try {
            msg.append("[BEFrag]");
            msg.append(" tool=").append("-");
            if (appState != null)
                msg.append(", extra=" + appState);
            try {
                msg.append(", docs=(" + getTabs().size() + ")");
            } catch (Throwable e2) {
                ErrorDescriptor.appendShortError(msg, "##docs:", e2);
            }
            try {
                // Memory figures are added only for OutOfMemoryError.
                if (e instanceof OutOfMemoryError) {
                    ActivityManager actman = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    msg.append(", mem=").append(
                            Str.octetUnits(Runtime.getRuntime().totalMemory(), 4) +
                                    "+" + Str.octetUnits(Runtime.getRuntime().freeMemory(), 4) +
                                    "/" + Str.octetUnits(Runtime.getRuntime().maxMemory(), 4)
                                    + "," + actman.getMemoryClass());
                }
            } catch (Throwable e2) {
                ErrorDescriptor.appendShortError(msg, "##oom:", e2);
            }
            try {
                // Storage figures are added only when the text built so far contains one of these
                // two phrases.
                if (msg.toString().contains("Data recycling could not be completed")
                        || msg.toString().contains("Insufficient free space left on device")) {
                    StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
                    // Block counts are widened to long before multiplying: 1,000,000 blocks of
                    // 4096 bytes make 4,096,000,000, beyond the int range.
                    long rootSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
                    long totalSpace = (long) stat.getBlockCount() * (long) stat.getBlockSize();
                    msg.append(", space=").append(Str.octetUnits(rootSpace, 4)
                            + "/" + Str.octetUnits(totalSpace, 4));
                }
            } catch (Throwable e2) {
                ErrorDescriptor.appendShortError(msg, "##datarec:", e2);
            }
            try {
                msg.toString().startsWith("java.lang.NullPointerException at tool.select.TextTool.draw()");
            } catch (Throwable e2) {
                ErrorDescriptor.appendShortError(msg, "##nullpe:", e2);
            }
            return D.getExceptionInfo(e, msg.toString());
        } catch (Throwable e2) {
            ErrorDescriptor.appendShortError(msg, "##", e2);
            return msg.toString();
        }
    }

    /**
     * LIBRARY
     */
    protected void updateSidebar() {
        // Rebuilds the sidebar with library rows reloaded, then resizes the list to fit its rows.
        D.w();
        updateSidebar(true);
        _adjustDrawerListHeight();
    }

    protected void updateSidebar(boolean updateLibraries) {
        // The order is fixed: library rows first, then the computer and network entries.
        sidebarItems.clear();
        if (updateLibraries)
            updateSidebarLibraryItems();

        for (int i = 0; i < sidebarLibraryItems.size(); i++)
            sidebarItems.add(sidebarLibraryItems.get(i));
        // The adapter is checked because the first updateSidebar runs in onCreateFinished before
        // sidebarAdapter exists.
        if (sidebarAdapter != null)
            sidebarAdapter.notifyDataSetChanged();

        sidebarItems.add(dirComputer);

        sidebarItems.add(dirNetwork);
        if (sidebarAdapter != null)
            sidebarAdapter.notifyDataSetChanged();
    }

    public void updateSidebarLibraryItems() {
        // Starts at parent id 0, the root rows, and walks every sub-library.
        sidebarLibraryItems.clear();
        updateLibraryItems(sidebarLibraryItems, defaultConHolder, 0, true, null, 0);
    }

    public void updateLibraryItems(List<GFile> items, ConnectionHolder conLis, int libaryId, boolean recursive, String extraSql, int tmp_beType) {
        try {
            // Rows come ordered by type, order_id, then id; extraSql, when given, is ANDed in
            // parentheses, so "type in(...)" restricts the walk to library rows.
            final Cursor r = db.query("SELECT * FROM libraries WHERE parent_id=" + libaryId + " " + (extraSql != null ? " and (" + extraSql + ") " : "") + "ORDER BY type, order_id asc, id asc", false);

            // The cursor must stand on its first row before the do-while reads it; an empty result
            // skips the loop.
            r.moveToFirst();
            if (r.getCount() > 0) {
                do {
                    GFile item = GFileFactory.newGItem(this, r, conLis, tmp_beType);
                    int id = r.getInt(DB.ColLibraries.index_id);
                    final String name = r.getString(DB.ColLibraries.index_name);
                    final int _type = r.getInt(DB.ColLibraries.index_type);
                    // System library rows with these names become the fields getGFile and
                    // initModalData use, so they stay null until this has run over the root rows.
                    if (_type == DB.TYPE.SYSTEM_LIBRARY) {
                        if (name.equals(DB.LIBRARY.Pictures)) {
                            dirPictures = item;
                        }
                        if (name.equals(DB.LIBRARY.Music)) {
                            dirMusic = item;
                        }
                        if (name.equals(DB.LIBRARY.Videos)) {
                            dirVideos = item;
                        }
                        if (name.equals(DB.LIBRARY.Downloads)) {
                            dirDownloads = item;
                        }
                        if (name.equals(DB.LIBRARY.Documents)) {
                            dirDocuments = item;
                        }
                    }

                    // The Favorites row itself is not listed, though a library-type Favorites row
                    // still has its children walked below.
                    if (!name.equals(DB.LIBRARY.Favorites))
                        items.add(item);

                    // Children of a library row follow it directly, giving a pre-order list: a
                    // root A with children A1 and A2, then B, yields A, A1, A2, B.
                    if (recursive && (_type == DB.TYPE.SYSTEM_LIBRARY || _type == DB.TYPE.LIBRARY))
                        updateLibraryItems(items, conLis, id, true, extraSql, tmp_beType);
                } while (r.moveToNext());
            }
            r.close();
        } catch (Throwable e) {
            e.printStackTrace();
            // A failure leaves whatever rows were read before it in items.
            msg("ERROR: unable to load saved favorites. If this problem persists, please reinstall this app.");
        }
    }

    public void reloadConnections() {
        // The existing list is reused when present, so holders of the reference see the reload.
        if (mConnections == null)
            mConnections = new ArrayList<>();
        else
            mConnections.clear();

        try {
            // Column positions 0 to 8 below follow the order of this SELECT, so changing one needs
            // the other.
            final Cursor r = db.query("SELECT id, name, domain, conType, prefix, host, user, pass, remoteFolder FROM connections ORDER BY name", false);
            r.moveToFirst();
            if (r.getCount() > 0) {
                do {
                    ConnectionData dir = new ConnectionData();
                    dir.id = r.getString(0);
                    dir.name = r.getString(1);
                    dir.domain = r.getString(2);
                    dir.conType = r.getString(3);
                    dir.prefix = r.getString(4);
                    dir.host = r.getString(5);
                    dir.user = r.getString(6);
                    dir.pass = r.getString(7);
                    dir.remoteFolder = r.getString(8);

                    mConnections.add(dir);
                } while (r.moveToNext());
            }
            r.close();
        } catch (Throwable e) {
            // A failure leaves the connections read before it.
            msg("ERROR: unable to load saved connections. If this problem persists, please reinstall this app.");
        }
    }

    public ConnectionData getConnectionData(String conType, String host) {
        // Loads lazily, then returns the first connection whose type and host both match, or null.
        if (mConnections == null)
            reloadConnections();
        ConnectionData dir;
        for (int i = 0; i < mConnections.size(); i++) {
            dir = mConnections.get(i);
            if (dir.conType.equals(conType) && dir.host.equals(host))
                return dir;
        }
        return null;
    }

    public ConnectionData getConnection(String id) {
        // Same lazy load; the match is on id alone.
        D.i("getConnection(" + id + ")");
        if (mConnections == null)
            reloadConnections();

        ConnectionData dir;
        for (int i = 0; i < mConnections.size(); i++) {
            dir = mConnections.get(i);
            D.i("gc.id=" + dir.id);
            if (dir.id.equals(id))
                return dir;
        }
        return null;
    }

    /**
     * "library" URIs map by host to the system library fields set by updateLibraryItems, giving
     * null for any other host; every other URI becomes a plain GFile of its full string.
     */
    private GFile getGFile(Uri uri) {
        if ("library".equals(uri.getScheme())) {
            String host = uri.getHost();
            if (host != null) {
                if (host.equals(DB.LIBRARY.Pictures)) {
                    return dirPictures;
                } else if (host.equals(DB.LIBRARY.Music)) {
                    return dirMusic;
                } else if (host.equals(DB.LIBRARY.Videos)) {
                    return dirVideos;
                } else if (host.equals(DB.LIBRARY.Downloads)) {
                    return dirDownloads;
                } else if (host.equals(DB.LIBRARY.Documents)) {
                    return dirDocuments;
                }
            }
        } else
            return newGFile(uri.toString());
        return null;
    }

    public GFile newGFile(String path) {
        // Needs mDrives to decide secondary storage, so updateDrives must have run.
        return new GFile(path, isOnSecondaryStorage(path), defaultConHolder);
    }

    public void setMultiSelectGrid(boolean multiSelect) {
        // Turning multi-select on starts the grid action mode; turning it off closes it without
        // emptying gridSelectedItems.
        if (multiSelect) {
            gridActionModeActive = true;
            startGridActionMode();
        } else {
            gridActionModeActive = false;
            closeActionMode();
        }
    }

    /**
     * Copies the flagged items into userMarkedItems, ends the action mode, and for a copy puts
     * their paths on the clipboard joined by "|": "/a/x.jpg" and "/a/y.jpg" give
     * "/a/x.jpg|/a/y.jpg".
     */
    public void mark_selection() {
        D.w("mMarkedItems.size()=" + gridSelectedItems.size());
        userMarkedItems.clear();
        String clipboardText = "";
        for (int i = 0; i < gridSelectedItems.size(); i++) {
            GFile d = gridSelectedItems.get(i);
            if (d.selected) {
                userMarkedItems.add(d);
                clipboardText += (clipboardText.length() > 0 ? "|" : "") + d.path;
            }
        }
        // Closing the mode clears the selected flags, which is why the flags are read before this
        // line; gridSelectedItems is kept, so callers can still count it.
        setMultiSelectGrid(false);
        D.w("(2)mMarkedItems.size()=" + gridSelectedItems.size());
        if (userAction == UserAction.DUPLICATE) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardText.length() > 0)
                clipboard.setText(clipboardText);
        }
    }

    public void deselectGridItems() {
        if (getSelectedTab() != null) {
            // The tab's item list is locked while its flags are cleared, so other code locking the
            // same list cannot change it mid-iteration.
            synchronized (getSelectedTab().items) {
                Iterator<GFile> iterator = getSelectedTab().items.iterator();
                while (iterator.hasNext())
                    iterator.next().selected = false;
            }
            getSelectedTab().gridAdapter.notifyDataSetChanged();
        }
    }

    public void deselect(boolean clearSelection) {
        D.i("");
        if (clearSelection)
            gridSelectedItems.clear();
        deselectGridItems();
    }

    public GFile getProcessGFile(String processName, int pid) {
        return new ProcessGFile(this, actMan, processName, pid, defaultConHolder);
    }

    public static final int ITEM_THUMB_WIDTH = 96;
    /**
     * Icon height 72 plus 6, 2 and 26 makes a thumb height of 106.
     */
    public static final int ITEM_THUMB_HEIGHT = 72 + 6 + 2 + 26;
    public static final int ITEM_THUMB_ICON_WIDTH = 96;
    public static final int ITEM_THUMB_ICON_HEIGHT = 72;

    /**
     * Needs drives for newGFile and the library fields for dirPictures, so onCreateFinished runs
     * it after updateDrivesAndSidebarItems.
     */
    private void initModalData() {
        Intent intent = getIntent();
        if (app.modal == Modal.DIALOG_SAVE) {
            String saveFilepath = intent.getStringExtra("filepath");
            // The "filepath" extra gives the save name and start folder; when its name part is
            // empty the whole given path becomes the name.
            if (saveFilepath != null && !saveFilepath.equals("")) {
                updateDrives();
                GFile file = newGFile(saveFilepath);
                if (!file.exists()) {
                    saveFilename = file.name != null && file.name.length() > 0 ? file.name : saveFilepath;
                    startFolder = file.getParentFile();
                } else {
                    saveFilename = file.name;
                    startFolder = file.getParentFile();
                }
            }
        }
        if (app.modal != Modal.NONE) {
            defaultView = "list";
            startView = "list";
            if (intent != null && "image/*".equals(intent.getType())) {
                startView = "thumb";
                if (startFolder == null) {
                    startFolder = dirPictures;
                }
            }
        }
    }

    protected void updateActionBar() {
        // Redraws the tab strip so tab names and count are current.
        tabbedBaseAdapter.notifyDataSetChanged();
    }

    protected void setViewLayoutParams(View view, int w, int h) {
        // A view without layout params is left untouched.
        final ViewGroup.LayoutParams param = view.getLayoutParams();
        if (param != null) {
            param.width = w;
            param.height = h;
            view.setLayoutParams(param);
        }
    }

    public AnyDocument addNewDocAndTabMaximized() {
        return addNewDocAndTab("", null, true, false);
    }

    public AnyDocument addNewDocAndTab(boolean maximized) {
        return addNewDocAndTab("", null, true, maximized);
    }

    protected AnyDocument addNewDocAndTab(final String tabName, final String defaultIePath, boolean maximized, boolean flickr) {
        return addNewDocAndTab(tabName, defaultIePath, maximized, flickr, defaultView, null);
    }

    protected AnyDocument addNewDocAndTab(final String tabName, final String defaultIePath, boolean maximized, boolean flickr, final String defaultViewType, Runnable2<AnyDocument, Throwable> onOpened) {
        // Folder choice, first match wins: an explicit path through GFileFactory, else startFolder
        // with startView, else the selected tab's folder, else dirComputer; no folder at all
        // throws.
        D.wc("name=" + tabName + ", filePath=" + defaultIePath);
        final GFile df;
        String currViewType = defaultViewType;
        if (defaultIePath != null) {
            df = GFileFactory.createFromPath(this, db, defaultIePath, defaultConHolder);
        } else {
            D.w("startFolder=" + startFolder);
            D.w("dirComputer=" + dirComputer);

            D.w("dirComputer.iconAttrId=" + dirComputer.iconResId);

            if (startFolder != null) {
                D.w("#startFolder");
                df = startFolder;
                currViewType = startView;
            } else if (getSelectedTab() != null) {
                D.w("#getSelectedTab");
                df = getSelectedTab().dir;
            } else {
                D.w("#dirComputer");
                df = dirComputer;
                if (df == null)
                    throw new Error("invalid dirComputer=" + dirComputer);
            }
        }
        if (df == null)
            throw new Error("f=" + df + " for filePath=" + defaultIePath);
        D.w("f=" + df);
        D.w("f.iconAttrId=" + df.iconResId);

        // The new tab is appended, so size minus one is its index when selected below;
        // tabsUpdateCurrentTab then updates its label and the sidebar progress entry.
        final AnyDocument ie = addNewDocOnly(maximized, df, flickr, currViewType, onOpened);
        updateActionBar();

        tabsSelect(getTabs().size() - 1, false);
        tabsUpdateCurrentTab(ie);
        return ie;
    }

    protected AnyDocument addNewDocOnly(boolean maximized, final GFile f, boolean flickr, String defaultViewType, Runnable2<AnyDocument, Throwable> onOpened) {
        if (f == null)
            throw new Error("f=" + f);

        // Wires the tab: gaining focus selects it unless it already is, a folder change updates
        // its label and the search field, and leaving search mode hides the keyboard.
        final AnyDocument ie = new AnyDocument(this, f, defaultViewType, onOpened);
        addTab(ie);
        ie.onFocusedListener = new Runnable() {
            @Override
            public void run() {
                if (getSelectedTab() != null && ie == getSelectedTab())
                    return;

                selectDoc(ie, false);
                updateFolderPath();
            }
        };

        ie.setOnDirChangeListener(new Action() {
            @Override
            public void call() {
                tabsUpdateCurrentTab(ie);
                updateFolderPath();
            }
        });
        ie.setOnSearchModeChangedListener(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean searchMode) {
                if (!searchMode)
                    hideKeyboard();
            }
        });
        // A maximized tab is selected; otherwise flickr only re-applies every tab's view type, and
        // with neither flag the current selection stays.
        if (maximized)
            selectDoc(ie, false);
        else if (flickr)
            updateDocVisibilityAndBkgr();

        return ie;
    }

    public int getSelectedNum(List<GFile> items) {
        int selectionCount = 0;
        // The count is zero while no action mode is open, whatever the flags say.
        if (actionModeCompat.isActionModeOpened()) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).selected) {
                    selectionCount++;
                }
        }
        return selectionCount;
    }

    public int getSelectedTabs(List<AnyDocument> items) {
        int selectionCount = 0;
        if (actionModeCompat.isActionModeOpened()) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).selected) {
                    selectionCount++;
                }
        }
        return selectionCount;
    }

    protected void openActionMode() {
        if (getSelectedTab() != null) {
            startGridActionMode();
        }
    }

    /**
     * === utils ===
     */

    public View findViewByName(String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        // An unknown name gives id 0 and null rather than a lookup.
        return id == 0 ? null : findViewById(id);
    }

    public float fitZoom(int w, int h, int containerWidth, int containerHeight) {
        // The smaller ratio keeps both sides inside: 400 by 300 into 800 by 900 gives min(2.0,
        // 3.0) = 2.0.
        return Math.min(containerWidth / (float) w, containerHeight / (float) h);
    }

    public enum Modal {NONE, DIALOG_OPEN, DIALOG_SAVE}

    public int filterR(String name) {
        // Builds a drawable name from the lowercased name: "Blur" looks up "effect_blur_128"; the
        // frame and sticker lookups below follow the same pattern with their own prefixes.
        return getDrawableId("effect_" + name.toLowerCase(Locale.US) + "_128");
    }

    public int bigFrameR(String name) {
        return getDrawableId("frame_" + name.toLowerCase(Locale.US));
    }

    public int stickerR(String name) {
        return getDrawableId("sticker_" + name.toLowerCase(Locale.US));
    }

    public int getDrawableId(String name) {
        return AH.getResourceId(this, name, "drawable");
    }

    public int getStyleId(String name) {
        return AH.getResourceId(this, name, "style");
    }

    void requestFocusWithoutKeyboard(View v) {
        v.requestFocus();
        hideKeyboard(v);
    }

    public void msg(int resId) {
        msg(t(resId));
    }

    public void msg(String msg) {
        D.w("message=" + msg);
        D.printCallers(3);
        // On other threads the call goes through AH.runOnUI instead of calling AH.msg directly, so
        // workers may call msg.
        if (AH.isUiThread()) {
            AH.msg(this, msg);
        } else
            AH.runOnUI(new Runnable() {
                @Override
                public void run() {
                    AH.msg(AnyActivity.this, msg);
                }
            });
    }

    /**
     * Prefers DCIM when it holds a visible file directly, else its first visible subfolder such as
     * DCIM/Camera, else the public Pictures folder; an unlistable DCIM also gives Pictures.
     */
    public File getDefaultPicturesFolder() {
        File shootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (shootDir.exists()) {
            String[] files = shootDir.list();
            if (files == null)
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            for (String file : files)
                if ((new File(shootDir.getAbsolutePath() + File.separator + file)).isFile()
                        && !(new File(shootDir.getAbsolutePath() + File.separator + file)).isHidden()) {
                    return shootDir;
                }
            for (String file : files)
                if ((new File(shootDir.getAbsolutePath() + File.separator + file)).isDirectory()
                        && !(new File(shootDir.getAbsolutePath() + File.separator + file)).isHidden()) {
                    return (new File(shootDir.getAbsolutePath() + File.separator + file));
                }
        }

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    protected Drawable themeDrwBkg(String title) {
        // The dark-bar themes use the "_light" variant for backgrounds; every other theme resolves
        // as themeDrw does.
        if (app.settTheme.equals("DarkBar")
                || app.settTheme.equals("DarkBarStyled"))
            return getResourceDrawable(getDrawableId(title + "_light"));
        else
            return themeDrw(title);
    }

    protected Drawable themeDrw(String title) {
        // Light themes swap in the "_light" variant, so "folder" becomes "folder_light"; other
        // themes keep the name.
        if (app.settTheme.equals("Light")
                || app.settTheme.equals("LightStyled"))
            return getResourceDrawable(getDrawableId(title + "_light"));
        else
            return getResourceDrawable(getDrawableId(title));
    }

    protected List<Integer> readLayers(String layers) {
        // "1,2,x,4" gives [1, 2, 4]; each bad entry goes to handleProcessError and is skipped.
        List<Integer> layer = new ArrayList<Integer>();
        String[] l = layers.split(",");
        for (String _l : l) {
            try {
                layer.add(Integer.parseInt(_l));
            } catch (Throwable e) {
                handleProcessError(e);
            }
        }
        return layer;
    }

    public boolean isMediaFile(GFile file) {
        // The comparison is exact, so the case of extention decides: "MP3" does not match.
        return file.extention.equals("mp3") || file.extention.equals("mp4") || file.extention.equals("avi")
                || file.extention.equals("mpg") || file.extention.equals("mpeg") || file.extention.equals("mkv")
                || file.extention.equals("m2ts") || file.extention.equals("wmv") || file.extention.equals("vob")
                || file.extention.equals("3gp") || file.extention.equals("ts");
    }

    public GFile getOpenableGFile(GFile file) {
        // A file with a connection type other than http is replaced by a local URL from the
        // streaming server; local files, whose conType is empty, and http files pass through.
        if (file.conType.length() > 0 && !file.conType.equals("http"))
            return newGFile(getServerPath(file));
        return file;
    }

    public String getServerPath(GFile file) {
        return getServerPath(file.conType, file.host, file.rootPath, file.fileSize);
    }

    /**
     * Starts the local streaming server on first use and returns the local URL serving the remote file.
     */
    public String getServerPath(String conType, String host, String rootPath, long fileSize) {
        // Creation happens once; a failure is shown and leaves the server null for a retry, while
        // the URL below is still returned.
        if (streamingNanoHttpd == null) {
            try {
                streamingNanoHttpd = new NanoHTTPD(streamingPort, new File("/")) {
                    @Override
                    public ConnectionHolder getConnectionListener() {
                        if (streamingConLis == null)
                            streamingConLis = new GConnectionHolder(AnyActivity.this);
                        return streamingConLis;
                    }
                };
            } catch (Throwable e) {
                D.w("server start error");
                e.printStackTrace();
                msg("Streaming server could not be started: " + e.getMessage());
            }
        }
        // Path segments are size, type, then host plus root path: size 5000, type "smb", host
        // "nas" and root path "/music/a.mp3" give "/5000/smb/nas/music/a.mp3" on streamingHost and
        // streamingPort; an empty type becomes "file".
        String type = conType.length() == 0 ? "file" : conType;
        return "http://" + streamingHost + ":" + streamingPort + "/" + fileSize + "/" + type + "/" + host + rootPath;
    }

    protected void registerForDrag(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts a drag carrying a fixed text item and a fixed URI item
                // rather than anything taken from the view.
                String[] mimeTypes = {"text/plain", "text/uri-list"};
                ClipData data = new ClipData(getLocalClassName(), mimeTypes, new ClipData.Item("Drag & Drop"));
                data.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));
                return v.startDrag(data, new View.DragShadowBuilder(), null, 0);
            }
        });
    }

    protected void deselect_all_views(LinearLayout layout, View selectedView) {
        // Only the child equal to selectedView ends selected; a selectedView outside the layout
        // leaves none selected.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setSelected(child == selectedView);
        }
    }

    // custom rename
    void renameLibraryItem(final GFile item) {
        // Rows without an id are entries not stored in the libraries table and are refused, as are
        // system libraries and folders once their type is read from the table.
        if (item == null)
            return;

        if (item.id == null || item.id.length() == 0) {
            msg(R.string.t_Cannot_rename_system_library);
            return;
        }
        final int typeId = db.getInt("SELECT " + DB.ColLibraries.name_type + " FROM libraries WHERE " + DB.ColLibraries.name_id + "=" + item.id);
        if (typeId == DB.TYPE.SYSTEM_LIBRARY || typeId == DB.TYPE.SYSTEM_FOLDER) {
            msg(R.string.t_Cannot_rename_system_library);
            return;
        }

        DialogPrompt.show(AnyActivity.this, t(R.string.t_dialog_file_rename_title), item.name, false, new DialogPrompt.OnConfirmListener() {

            @Override
            public boolean onConfirm(String filename) {
                // An empty name returns false; the path column is written back unchanged, so only
                // the name changes.
                if (filename.length() == 0)
                    return false;
                ContentValues values = new ContentValues();
                values.put("name", filename);
                values.put("path", item.path);
                db.update("libraries", item.id, values);

                updateLibraryLists();

                return true;
            }
        });
    }

    void deleteLibraryItems(final List<GFile> items) {

        // Items are handled in order: the first non-empty or system library stops the loop with a
        // message, leaving earlier items deleted, later ones untouched and the lists not
        // refreshed.
        for (final GFile item : items) {

            Cursor r = db.query("SELECT * FROM libraries WHERE parent_id=" + item.id);
            if (r.getCount() > 0) {
                r.close();
                msg("Can not delete non-empty library.");
                return;
            }
            r.close();

            r = db.query("SELECT * FROM libraries WHERE id=" + item.id);
            final int typeId = r.getInt(DB.ColLibraries.index_type);
            r.close();
            if (typeId == DB.TYPE.SYSTEM_LIBRARY || typeId == DB.TYPE.SYSTEM_FOLDER) {
                msg("Can not delete system library.");
                return;
            }
            db.delete("libraries", item.id);
        }

        updateLibraryLists();
    }

    void updateLibraryLists() {
        // After a library change the sidebar is rebuilt and each tab whose folder equals
        // dirComputer is refreshed.
        updateSidebar();
        for (AnyDocument ie : getTabs())
            if (ie.getDir().equals(dirComputer))
                ie.refresh();
    }

    /**
     * actionbar actions
     */

    void tabsAdd(String name) {
        addNewDocAndTabMaximized();
    }

    public void tabsUpdateCurrentTab(final AnyDocument ie) {
        if (ie != null) {
            // notifyDirChanged updates the tab for its current folder; a null tab only brings the
            // progress entry up to date.
            ie.notifyDirChanged();
        }
        tabsUpdateActionInProgress();
    }

    int curTabIndex() {
        AnyDocument doc2 = getSelectedTab();
        // -1 when no tab is selected.
        return doc2 != null ? getTabs().indexOf(doc2) : -1;
    }

    // shows the progress entry in the sidebar once an action has been running long enough
    private void tabsUpdateActionInProgress() {
        if (actionInProgress) {
            if (tabProgressItem == null) {
                // The entry appears only after actionStartedDelayedTabMs since processFiles
                // started: a call at 1500 ms does nothing and one at 2100 ms adds it, which is why
                // processFiles calls back after 2000 ms.
                if (System.currentTimeMillis() - actionStartedTime > actionStartedDelayedTabMs) {
                    tabProgressItem = new GFile("dir://processing", false, defaultConHolder);
                    tabProgressItem.iconResId = AH.getCurrentThemeAttrRid(this, R.attr.progressIcon);
                    tabProgressItem.selected = true;
                    sidebarItems.add(tabProgressItem);
                    _adjustDrawerListHeight();
                    sidebarAdapter.notifyDataSetChanged();
                }
            }
        } else if (tabProgressItem != null) {
            // Removed once no job is left; the list height follows the row count, so it is
            // adjusted on both add and remove.
            sidebarItems.remove(tabProgressItem);
            tabProgressItem = null;
            _adjustDrawerListHeight();
            sidebarAdapter.notifyDataSetChanged();
        }
    }

    protected void tabsSelect(final int newIndex, boolean tabClick) {
        // Indexes at or past the tab count are read from sidebarItems and must hold a
        // ProcessGFile.
        if (newIndex < getTabs().size()) {
            if (newIndex >= getTabs().size())
                throw new Error("invalid newIndex=" + newIndex + ", getTabs().size()=" + getTabs().size());

            final AnyDocument sdoc = getTabs().get(newIndex);
            // A tap on the tab already selected changes nothing; a programmatic call selects it
            // again.
            if (curTabIndex() == newIndex && tabClick == true) {
                D.w("already selected: doc=" + sdoc + ", newIndex=" + newIndex);
            } else {
                selectDoc(sdoc, false);
            }
        } else {
            final ProcessGFile gf = (ProcessGFile) sidebarItems.get(newIndex);
            switchToProcess(gf.packageName, gf.name);
        }
    }

    private void showActionDialogProgress() {
        // Reached only while the progress entry exists; it marks the entry selected and opens the
        // job dialog.
        tabProgressItem.selected = true;
        tabsUpdateCurrentTab(getSelectedTab());
        userActionDialogProgress.show();
    }

    public void switchToProcess(String packageName, String name) {
        // For this app's own package a new tab opens only when the current tab shows the
        // applications entry; any other package is passed to Helper.openApp.
        if (packageName.equals(getPackageName())) {
            if (getSelectedTab() != null && getSelectedTab().getDir() == dirApplications)
                addNewDocAndTabMaximized();
        } else
            Helper.openApp(this, packageName);
    }

    protected void updateDocVisibilityAndBkgr() {
        for (final AnyDocument doc : getTabs()) {
            doc.updateViewType();
        }
    }

    // === tabs ===
    public void selectDoc(AnyDocument doc, boolean openCurMedia) {
        D.wc("doc=" + doc);

        // A null doc is refused with a message; after selectTab the doc must be among the tabs, or
        // an Error is thrown.
        if (doc == null) {
            msg("Error: null ie can not be selected");
            return;
        }
        selectTab(doc);

        if (curTabIndex() == -1)
            throw new Error("You can not select a doc before adding it to tabs!");
        updateDocVisibilityAndBkgr();
        tabsUpdateCurrentTab(doc);

        // openCurMedia reloads the newly selected tab.
        if (openCurMedia)
            getSelectedTab().refresh();
        updateActionBarTitleOnly();
    }

    /**
     * Runs the pending Copy, Cut or Delete of userMarkedItems into the selected tab's writable
     * folder on a worker thread, with one row per job in the shared progress dialog.
     */
    public void processFiles() {
        if (userMarkedItems == null
                || userMarkedItems.size() == 0) {
            msg("No files selected");
        } else {
            // getWritableFolder maps libraries to a real folder and refuses the computer, network
            // and applications entries with null.
            final GFile mCurDir = getWritableFolder(getSelectedTab().getDir());
            if (mCurDir != null) {
                // These two fields let tabsUpdateActionInProgress show the sidebar entry; the
                // helper thread below sleeps 2000 ms, matching actionStartedDelayedTabMs, and then
                // rechecks on the UI thread.
                actionInProgress = true;
                D.w(">actionInProgress=" + actionInProgress);
                actionStartedTime = System.currentTimeMillis();
                D.w("#action started#");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        D.w("#action started thread#");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        D.w("#showing progress button#");
                        AH.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                tabsUpdateCurrentTab(getSelectedTab());
                            }
                        });
                    }
                }).start();

                // show dialog & start copy
                if (userActionDialogProgress == null)
                    userActionDialogProgress = new DialogProgress(this);
                // Each run adds its own row, so several jobs can share the one dialog.
                final ProgressGFile gfProgress = userActionDialogProgress.addProcess();
                gfProgress.name = "Loading...";

                // Runs when the job ends or everything is canceled: removes this row, keeps
                // actionInProgress true while rows remain, and refreshes the tab and the progress
                // entry.
                final Runnable onCancelProcessAction = new Runnable() {
                    @Override
                    public void run() {
                        D.w("");
                        userActionDialogProgress.removeProcess(gfProgress);
                        userActionDialogProgress.notifyDataSetChanged();
                        actionInProgress = userActionDialogProgress.items.size() > 0;
                        D.w(">actionInProgress=" + actionInProgress);
                        getSelectedTab().refresh();
                        tabsUpdateCurrentTab(getSelectedTab());
                    }
                };

                // A copy, because userMarkedItems is cleared below for moves and deletes while the
                // worker still reads its list.
                final List<GFile> filesToProcess = new ArrayList<>();
                for (int i = 0; i < userMarkedItems.size(); i++) {
                    D.w("userMarkedItems.get(" + i + ")=" + userMarkedItems.get(i).path);
                    filesToProcess.add(userMarkedItems.get(i));
                }

                // Progress arrives on the worker thread and goes through the throttled
                // updateProgressDialogAction; end and error go through AH.runOnUI, and errors are
                // not shown once this job's holder was canceled.
                final FilesProcessorRunnable processFilesRunnable = new FilesProcessorRunnable(filesToProcess, mCurDir, userAction) {
                    @Override
                    public void onProgress(GFile item, long progressBytes, String verb) {
                        AnyActivity.this.updateProgressDialogAction(gfProgress, progressBytes, item, verb);
                    }

                    @Override
                    public void onEndProgress() {
                        AH.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                D.w("#MSG_onEndProgress#");
                                onCancelProcessAction.run();
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable e) {
                        AH.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (!gfProgress.connHolder.isCanceled()) {
                                    D.w("#MSG_onError#: " + e.getMessage());
                                    D.printCallers();
                                    AH.msg(AnyActivity.this, e.getMessage());
                                }
                            }
                        });
                    }
                };
                // A holder per job lets pause and cancel reach only this job; a "FAILED" update
                // becomes onError, prefixed "Operation failed. " unless the message is the
                // user-cancel text, so "disk full" shows "Operation failed. disk full".
                GConnectionHolder conHolder = new GConnectionHolder(this) {
                    @Override
                    public void updateProgress(String title, String type, long progressBytes, String msg) {
                        if (type == "FAILED")
                            processFilesRunnable.onError(new Error((msg.equals("Operation canceled by user") ? "" : "Operation failed. ") + msg));
                        AnyActivity.this.updateProgressDialogAction(gfProgress, progressBytes, null, null);
                    }
                };
                processFilesRunnable.setConnectionHolder(conHolder);
                gfProgress.connHolder = conHolder;
                final Thread workthread = new Thread(processFilesRunnable);
                userActionDialogProgress.init(new DialogProgress.DialogProgressListener() {
                    @Override
                    public void onCancelAll() {
                        // Cancel-all cancels the holder of every row in the dialog, not only this
                        // job's, then runs this job's cleanup.
                        D.w("#cancel all#");
                        userActionDialogProgress.dismissIfNoProcesses();
                        if (workthread != null) {
                            D.w("interrupting");
                            for (final GFile file : userActionDialogProgress.items) {
                                file.connHolder.cancel();
                            }
                        }
                        onCancelProcessAction.run();
                    }

                    @Override
                    public void onHide() {
                        // Hiding cancels nothing; it only unmarks the sidebar entry and brings it
                        // up to date.
                        userActionDialogProgress.dismissIfNoProcesses();

                        if (tabProgressItem != null)
                            tabProgressItem.selected = false;
                        tabsUpdateCurrentTab(getSelectedTab());
                    }

                    @Override
                    public void onProcessPaused(ProgressGFile progressGFile) {
                        // Pausing toggles this job's holder; it throws rather than act on
                        // defaultConHolder or its connection, which the tabs' files are created
                        // with.
                        BasicConnection basicCon = progressGFile.connHolder.getBasicCon();
                        if (progressGFile.connHolder == defaultConHolder) {
                            D.printCallers();
                            throw new Error("invalid state: progressGFile.connHolder==defaultConHolder");
                        }
                        if (basicCon != null && basicCon == defaultConHolder.getBasicCon()) {
                            D.printCallers();
                            throw new Error("invalid state: progressGFile.connHolder.getBasicCon()==defaultConHolder.getBasicCon()==" + basicCon);
                        }

                        if (!progressGFile.connHolder.isPaused()) {
                            progressGFile.connHolder.pause();
                        } else {
                            progressGFile.connHolder.resume();
                        }
                        userActionDialogProgress.notifyDataSetChanged();
                    }

                    @Override
                    public void onProcessCanceled(ProgressGFile progressGFile) {
                        D.w("");
                        progressGFile.connHolder.cancel();
                    }
                });
                // The worker starts only after the row, holder and dialog listeners are in place,
                // so its first progress report has a row to update.
                userActionDialogProgress.notifyDataSetChanged();
                userActionDialogProgress.show();
                workthread.start();
            } else {
                // A folder that cannot take files gets a message naming the action, such as "You
                // can not move files here".
                msg("You can not " + (userAction == UserAction.MOVE ? "move" : (userAction == UserAction.DUPLICATE ? "duplicate" : "process")) + " files here");
            }

            // keep the marked items after a copy so they can be pasted again
            if (userAction != UserAction.DUPLICATE)
                userMarkedItems.clear();
        }
    }

    /**
     * Shared by all jobs, so the 500 ms throttle below limits dialog updates overall, not per job.
     */
    long lastProgressDialogUpdateTimeMs = 0;

    void updateProgressDialogAction(ProgressGFile gfProgress, long progressBytes, GFile file, String dialogDesc) {
        // A non-null file means a new file started: the row takes its label, size and icon and
        // restarts its time estimate.
        if (file != null) {
            gfProgress.name = dialogDesc;
            gfProgress.total = file.fileSize;
            gfProgress.icon = file.icon;
            gfProgress.iconResId = file.iconResId;

            gfProgress.resetETA();
        }
        long millis = System.currentTimeMillis();
        // Updates within 500 ms of the last applied one are dropped: after an idle second, reports
        // at 0, 300 and 600 ms apply at 0 and 600 only.
        if (millis - lastProgressDialogUpdateTimeMs > 500) {
            lastProgressDialogUpdateTimeMs = millis;
            gfProgress.progress = progressBytes;
            gfProgress.calcEstimatedTime(AnyActivity.this);
            if (tabProgressItem != null) {
                // Percent is progress times 100 over total: 250 of 1000 bytes shows "25%".
                int percent = (int) ((float) (gfProgress.progress * 100) / (float) gfProgress.total);
                tabProgressItem.name = percent + "%";
            }
            // This runs on the worker, so the adapters are notified through AH.runOnUI.
            AH.runOnUI(new Runnable() {
                @Override
                public void run() {
                    if (userActionDialogProgress != null)
                        userActionDialogProgress.notifyDataSetChanged();
                    sidebarAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void updateDrivesAndSidebarItems() {
        // Drives are always rebuilt; the sidebar only while it has no library rows yet.
        updateDrives();
        if (sidebarLibraryItems.size() == 0)
            updateSidebar(true);
    }

    public void updateDrives() {
        // Fresh lists and zeroed sums on each call, so repeated calls never accumulate old drives.
        mDrives = new ArrayList<>();
        systemDrives = new ArrayList<>();
        disks = new ArrayList<>();
        mAllDrives = new ArrayList<>();
        biggest_total = 0;
        systemUsed = 0;
        systemTotal = 0;

        // get all possible drives
        final List<VolumeInfo> allMounts = new ArrayList<>();

        // From API 30 the storage volumes with a directory are used, a description "Internal
        // shared storage" shown as "Storage"; a volume without a directory is skipped; /system and
        // /mnt/runtime are added for the system total.
        if (Build.VERSION.SDK_INT >= 30) {
            StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);

            for (StorageVolume volume : sm.getStorageVolumes()) {
                String desc = volume.getDescription(this);
                if ("Internal shared storage".equals(desc))
                    desc = "Storage";

                File file = volume.getDirectory();
                if (file != null)
                    allMounts.add(new VolumeInfo(desc, file.getAbsolutePath(), volume.isPrimary(), volume.getState(), true));
                else
                    A.sendException(new Error("dir=" + file + " for storageVolume=" + volume), false);
            }
            allMounts.add(new VolumeInfo("/system", false));
            allMounts.add(new VolumeInfo("/mnt/runtime", false));
        } else {

            // Before API 30 the mounts come from fixed system partitions, /data, what
            // AH.getVolumesInfo returns, the StorageOptions paths, every entry under /mnt and a
            // fixed USB path.
            allMounts.add(new VolumeInfo("/boot", false));
            allMounts.add(new VolumeInfo("/system", false));
            allMounts.add(new VolumeInfo("/recovery", false));
            allMounts.add(new VolumeInfo("/cache", false));
            allMounts.add(new VolumeInfo("/misc", false));

            allMounts.add(new VolumeInfo("/data", true));
            try {
                final ArrayList<VolumeInfo> system_mounts = AH.getVolumesInfo(this);
                if (system_mounts != null)
                    allMounts.addAll(system_mounts);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            StorageOptions.determineStorageOptions();
            for (int i = 0; i < StorageOptions.paths.length; i++) {
                final String path = StorageOptions.paths[i];
                allMounts.add(new VolumeInfo(path, true));
            }

            final File[] mntFiles = new File("/mnt").listFiles();
            if (mntFiles != null)
                for (final File file : mntFiles) {
                    allMounts.add(new VolumeInfo(file.getAbsolutePath(), true));
                }
            allMounts.add(new VolumeInfo("/sdcard/usbStorage", true));
        }

        for (int i = 0; i < allMounts.size(); i++)
            getDrive(allMounts.get(i));

        getDrivesFromPath("/storage", 0);

        ArrayList<GFile> mAllDrivesCopy = new ArrayList<>(mAllDrives);
        // addDrive drops duplicates, so of two mounts of one volume only the first in allMounts
        // order is kept.
        for (GFile drive : mAllDrivesCopy)
            addDrive(drive);

        // driveSystem is added after deduplication, so it is not compared against anything; its
        // bar shows the system sums.
        driveSystem = new GFile("/", false, t(R.string.t_System), true, defaultConHolder, true, R.attr.systemIcon);
        driveSystem.progress = systemUsed;
        driveSystem.total = systemTotal;

        mDrives.add(driveSystem);

        // With the real-HDD setting every bar shares the largest total, so drives of 32 GB and 128
        // GB are both drawn against 128 GB; without it each uses its own total.
        for (int i = 0; i < mDrives.size(); i++)
            mDrives.get(i).biggest_total = sett_realhdd_on ? biggest_total : mDrives.get(i).total;

        // disks
        GFile mainSpaceItem = new GFile("/", true, defaultConHolder);
        disks.add(mainSpaceItem);
        // Primary volumes and driveSystem merge into the first disk entry, so a 64 GB primary
        // volume plus a 4 GB system total give 68 GB; each secondary drive gets its own entry, and
        // drive.disk links every drive to the entry it counts in.
        for (GFile drive : mDrives)
            if (!drive.isPrimaryVolume && drive != driveSystem) {
                drive.disk = new GFile(drive.path, true, defaultConHolder);
                drive.disk.progress = drive.progress;
                drive.disk.total = drive.total;

                disks.add(drive.disk);
            } else {
                mainSpaceItem.progress += drive.progress;
                mainSpaceItem.total += drive.total;
                drive.disk = mainSpaceItem;
            }
    }

    public boolean isOnSecondaryStorage(String path) {
        // Throws while drives are unknown; true when the path starts with the path of a drive that
        // needs document-file permissions, such as anything under "/storage/sdcard1" when that
        // drive does.
        if (mDrives == null)
            throw new Error("invalid state: mDrives=" + mDrives);

        for (GFile drive : mDrives) {
            if (drive.needsDocumentFilePermissions && path.startsWith(drive.path))
                return true;
        }
        return false;
    }

    protected boolean isWritable(String path) {
        // File.canWrite on the path, which is also false for a path that does not exist.
        return new File(path).canWrite();
    }

    protected void getDrive(VolumeInfo mountVolume) {
        getDrive(mountVolume, 0, "");
    }

    protected void getDrive(VolumeInfo mountVolume, int level, String propName) {
        // A path StatFs cannot read throws, and the catch below skips that mount.
        try {
            StatFs stat = new StatFs(mountVolume.path);
            long free = stat.getFreeBytes();
            long total = stat.getTotalBytes();
            long used = total - free;

            if (mountVolume.equals("/data")) {
                dirApplications.progress = used;
                dirApplications.total = total;
                dirApplications.name = t(R.string.t_Installed_applications);
                dirApplications.parentPath = "Applications";
                dirApplications.parentName = "Applications";
                biggest_total = Math.max(biggest_total, dirApplications.total);

            } else if (total > 0) {
                // Mounts reporting zero bytes are skipped; a non-system mount that is neither
                // writable nor under a storage, sdcard or usb folder is demoted to a system mount.
                if (mountVolume.isNonSystemDrive
                        && !isWritable(mountVolume.path)
                        && !pathContainsFolder(mountVolume.path, "storage")
                        && !pathContainsFolder(mountVolume.path, "sdcard")
                        && !pathContainsFolder(mountVolume.path, "usb")) {
                    mountVolume.isNonSystemDrive = false;
                }
                if (mountVolume.isNonSystemDrive) {
                    GFile f = new GFile(mountVolume.path, mountVolume.primary != null && !mountVolume.primary, defaultConHolder);
                    f.setIsDrive(true);
                    f.progress = used;
                    f.total = total;
                    f.parentPath = "Drives";
                    f.parentName = "Drives";
                    f.iconResId = R.attr.diskIcon;
                    // A null primary flag counts as not primary.
                    f.isPrimaryVolume = mountVolume.primary == null ? false : mountVolume.primary == true;

                    // Name order: the volume's own name, else propName from a scanned USB folder,
                    // else "Removable Disk"; an unnamed primary volume or /mnt/sdcard is then
                    // called "Local Disk".
                    if (mountVolume.name != null)
                        f.name = mountVolume.name;
                    else {
                        if (propName.length() > 0)
                            f.name = propName;
                        else
                            f.name = t(R.string.t_Removable_Disk);
                        if (mountVolume.primary != null && mountVolume.primary == true
                                || mountVolume.equals("/mnt/sdcard"))
                            f.name = t(R.string.t_Local_Disk);
                    }
                    mAllDrives.add(f);
                } else {
                    GFile f = new GFile(mountVolume.path, mountVolume.primary == null || mountVolume.primary == true ? false : true,
                            defaultConHolder);
                    f.isNonSystemDrive = false;
                    f.progress = used;
                    f.total = total;
                    mAllDrives.add(f);

                    // System mounts are still scanned for USB folders beneath them, one level
                    // deeper.
                    getDrivesFromPath(mountVolume.path, level);
                }
            }
        } catch (Throwable e) {
            // unreadable mount points are skipped
        }
    }

    protected void addDrive(GFile drive) {
        if (!driveExists(drive, mDrives)) {
            // Non-system drives go to mDrives and raise biggest_total; system ones are summed once
            // each into the system totals.
            if (drive.isNonSystemDrive) {
                biggest_total = Math.max(biggest_total, drive.total);
                mDrives.add(drive);
            } else {
                if (!driveExists(drive, systemDrives)) {
                    systemDrives.add(drive);
                    systemUsed += drive.progress;
                    systemTotal += drive.total;
                }
            }
        }
    }

    boolean pathContainsFolder(String path, String check) {
        // "/mnt/usb" and "/a/usb/b" match "usb" while "/mnt/usb1" does not; the leading slash
        // stops "/mnt/myusb" from matching.
        return path.endsWith("/" + check) || path.contains("/" + check + "/");
    }

    void getDrivesFromPath(String path0, int level) {
        // Only paths containing "usb" are listed, and only below level 3, which bounds the
        // recursion through getDrive; each child folder is offered as a non-system drive named
        // after its capitalized folder name.
        if (level < 3 && path0.toLowerCase(Locale.US).indexOf("usb") > -1) {
            File extDir = new File(path0);
            File[] extDirs = extDir.listFiles();
            if (extDirs != null) {
                for (File dirItem : extDirs) {
                    getDrive(new VolumeInfo(dirItem.getAbsolutePath(), true), level + 1, Str.capitalize(dirItem.getName()));
                }
            }
        }
    }

    private boolean driveExists(GFile drive, List<GFile> mDrives) {
        boolean exists = false;
        for (int i = 0; i < mDrives.size(); i++) {
            GFile tmpDrive = mDrives.get(i);
            long progressDiff = Math.abs(tmpDrive.progress - drive.progress);
            // Same path, or same total with used space within 1 MiB, counts as the same volume:
            // totals of 32,000,000,000 with used bytes differing by 500,000 match, a difference of
            // 2,000,000 does not.
            if (tmpDrive.path.equals(drive.path) || (tmpDrive.total == drive.total && progressDiff <= 1024 * 1024)) {
                exists = true;
                break;
            }
        }
        if (exists)
            return true;
        return exists;
    }

    boolean actionInProgress = false;
    long actionStartedTime = 0;
    /**
     * Delay in ms before the sidebar progress entry may appear.
     */
    long actionStartedDelayedTabMs = 2000;
    /**
     * Sidebar entry for running jobs, present from that delay until the last job ends; tapping it
     * opens the job dialog.
     */
    protected GFile tabProgressItem;
    /**
     * Created by the first processFiles and reused for later jobs.
     */
    public DialogProgress userActionDialogProgress;

    /**
     * NATIVE_MAKE_DIR refreshes the tab and OPEN_URL sets a folder icon when their results come
     * back.
     */
    public static class RequestCodes {
        public final static int NATIVE_MAKE_DIR = 2;

        public final static int SAVE_AS_PICTURE = 1;
        public final static int OPEN_URL = 8;
    }

    public int getConTypeValueIndex(String conType) {
        // An unknown type yields 0, the first entry of conn_types_values.
        for (int i = 0; i < connTypesValues.length; i++)
            if (connTypesValues[i].equals(conType))
                return i;
        return 0;
    }

    public int getColumnWith(String currViewType) {
        // The thumb view uses ITEM_THUMB_WIDTH, tile and list both 320, each through DIM.px; a
        // null type throws.
        if (currViewType == null)
            throw new Error("viewType=" + currViewType);
        return currViewType.equals("thumb") ? DIM.px(this, ITEM_THUMB_WIDTH)
                : (currViewType.equals("tile") ? DIM.px(this, 320)
                : DIM.px(this, 320));
    }

    public DirProcessorRunnable getNewDirProcessor(AnyDocument doc, GFile dir, Runnable2<AnyDocument, Throwable> onOpened) {
        // Overridable factory for the runnable that lists a folder into a tab.
        return new DirProcessorRunnable(doc, dir, onOpened);
    }

    // =====
    protected void _adjustDrawerListHeight() {
        // Height is (row + divider) times rows minus one divider: rows of 48 px, a 2 px divider
        // and 5 items give 50 × 5 − 2 = 248. It needs a laid-out first row, so before layout only
        // the adapter is notified, and onResume retries a second later.
        if (sidebarItems != null) {
            final ViewGroup.LayoutParams lp = sidebarListView.getLayoutParams();
            final View child0 = sidebarListView.getChildAt(0);
            if (child0 != null) {
                final int height = child0.getHeight();
                final int dividerHeight = sidebarListView.getDividerHeight();
                lp.height = (height + dividerHeight) * sidebarItems.size() - dividerHeight;
                sidebarListView.setLayoutParams(lp);
            }
        }
        sidebarAdapter.notifyDataSetChanged();
    }

    protected boolean isSearchAction() {
        return false;
    }

    protected boolean isDrawerOpened() {
        return false;
    }

    @Override
    protected void showActionbarIcon() {
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    protected boolean hideSingleTab() {
        return false;
    }

    @Override
    public void unregisterOnBackPressedWhenAllTabsRemoved() {
    }

    protected void _unsetClickListener(int viewId) {
    }

    protected void actionAutocrop() {
    }

    protected void initViewVars() {
        // Finds the views and creates the faders; must run before any progress or save-bar code
        // touches them.
        footer = (LinearLayout) findViewById(R.id.footer);
        footerBottom = (LinearLayout) findViewById(R.id.footer_bottom);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        body = (RelativeLayout) findViewById(R.id.body);
        tabsHolder = (ViewGroup) findViewById(R.id.tabsHolder);
        statusView = findViewById(R.id.status_bar);
        statusText = (TextView) findViewById(R.id.status_text);
        statusProgress = (ProgressBar) findViewById(R.id.status_progress);

        statusFader = new PersistentAlphaAnimation(statusView);
        statusProgressFader = new PersistentAlphaAnimation(statusProgress);
        statusTextFader = new PersistentAlphaAnimation(statusText);

        llSaveAsBar = (LinearLayout) findViewById(R.id.llSaveAsBar);
        txtFilename = (EditText) findViewById(R.id.txtFilename);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D.w("");
                A.sendBehaviorEvent("Save Bar", "Save");
                // An empty name is refused with a message.
                if (txtFilename.getText().length() == 0) {
                    msg(t(R.string.t_Please_enter_the_new_file_name));
                    return;
                }
                GFile dir = getSelectedTab().getDir();
                // A library has no folder of its own, so the parent of its first listed item is
                // the target; an empty library refuses the save.
                if (dir instanceof LibraryGFile) {
                    if (getSelectedTab().items.size() > 0)
                        dir = getSelectedTab().items.get(0).getParentFile();
                    else {
                        msg(R.string.t_Can_not_save_here);
                        return;
                    }
                }
                GFile newFile = dir.getSubfile(txtFilename.getText().toString());
                newFile.isDir = false;
                // A trailing GFile.s is cut off so the new path names a file.
                if (newFile.path.endsWith(GFile.s))
                    newFile.path = newFile.path.substring(0, newFile.path.length() - GFile.s.length());

                // Saving goes ahead only when the folder exists as a local File; otherwise it is
                // refused with a message.
                if (dir.file != null && dir.file.exists())
                    getSelectedTab().openStandardLocalFileNow(newFile, false, null, false);
                else
                    AH.msg(AnyActivity.this, F.t(AnyActivity.this, R.string.t_You_can_not_save_here));
            }
        });

        // == audio ==
        beMediaPlayer = new BeMediaPlayer(this);
        beMediaPlayer.initViewVars(this, rootLayout, menuToolbar);

        sidebarListView = (ListView) findViewById(R.id.sidebar);
        if (sidebarListView == null)
            throw new Error("sidebarListView=" + sidebarListView);

        findViewById(R.id.new_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D.w("");
                A.sendBehaviorEvent("Main Menu", "New tab");
                addNewDocAndTabMaximized();
            }
        });
    }

    public boolean handleBackPressed() {
        D.w("initialised=" + initialised);
        // Back is handled in priority order: before initialisation the activity finishes, then the
        // drawer, the fullscreen player, the action mode, and finally going up a folder; only that
        // last step can return false.
        if (!initialised)
            exit();
        else if (isDrawerOpened())
            closeDrawer();
        else if (beMediaPlayer.isMediaFullscreen)
            beMediaPlayer.toggleFullScreen(false);
        else if (actionModeCompat.isActionModeOpened())
            closeActionMode();
        else if (getSelectedTab() != null && !backKeyLongPressed)
            return getSelectedTab().upward();
        else
            backKeyLongPressed = false;
        return true;
    }

    @Override
    public void registerOnBackPressedWhenAddingTab() {
        updatePredictiveBack();
    }

    public void updatePredictiveBack() {
        // The back callback is unregistered only when a single tab shows dirComputer, and
        // registered in every other case; the check is by identity, which onCreateFinished makes
        // hold for restored tabs.
        AnyDocument selectedTab = getSelectedTab();
        if (getTabs().size() == 1 && selectedTab != null && selectedTab.dir == dirComputer)
            unregisterOnBackPressed();
        else
            registerOnBackPressed();
    }

    public void exit() {
        D.w("");
        D.printCallers();
        finish();
    }

    @Override
    protected void initContentLayout() {
        // Created before super.initContentLayout so anything the base builds there can already use
        // it.
        defaultConHolder = new GConnectionHolder(this);
        super.initContentLayout();
    }

    @Override
    protected void onCreateFinished() {
        Thread.currentThread().setName("AnyActivityThread");
        actionModeCompat = new ActionModeCompat(this);
        initViewVars();
        // The steps depend on one another: the fixed entries need t(), drives and the sidebar need
        // db and dirComputer, initModalData needs drives and the library fields, and the intent's
        // file overrides the start folder last.
        db = new DB(this);
        dirNetwork = new GFile("dir://network", false, t(R.string.t_Network), true, defaultConHolder, true, R.attr.networkIcon);
        dirComputer = new GFile("dir://computer", false, t(R.string.t_Device), true, defaultConHolder, true, R.attr.computerIcon);
        dirApplications = new GFile("/data", false, t(R.string.t_Applications), true, defaultConHolder, false, R.attr.applicationsIcon);
        // The applications entry keeps an info text only when it counts as a drive.
        if (!dirApplications.isDrive)
            dirApplications.info = "";
        connTypesValues = getResources().getStringArray(R.array.conn_types_values);
        // Restored tabs with a folder equal to dirComputer get this instance, so identity checks
        // such as updatePredictiveBack and getWritableFolder work for them.
        for (AnyDocument doc : getTabs())
            if (dirComputer.equals(doc.dir))
                doc.dir = dirComputer;
        updatePredictiveBack();
        updateDrivesAndSidebarItems();
        initModalData();
        GFile intentFile = getIntentFile(getIntent());
        // A launching file's parent replaces any start folder set by initModalData.
        if (intentFile != null)
            startFolder = intentFile.getParentFile();
        actMan = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Created after updateSidebar filled sidebarItems, which is why updateSidebar checks for a
        // null adapter.
        sidebarAdapter = new SidebarAdapter(this, sidebarItems);
        if (sidebarListView == null)
            throw new Error("invalid sidebarListView=" + sidebarListView);
        sidebarListView.setAdapter(sidebarAdapter);
        sidebarListView.setItemsCanFocus(true);
        actionModeCompat.prepareListViewForMultiSelect(new ActionModeCompat.OnListItemClickListener<GFile>() {
            @Override
            public void onListItemClick(GFile item) {
                // Tapping the progress entry opens the job dialog; items with an empty path do
                // nothing.
                if (item == tabProgressItem) {
                    showActionDialogProgress();
                    return;
                }
                if (!item.path.isEmpty())
                    sidebarOpen(item);
            }
        }, new ListActionModeListener(actionModeCompat, "sidebar", sidebarListView, sidebarAdapter, true) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                D.w("");
                // The sidebar's action mode menu acts on its selection: Delete goes to
                // deleteLibraryItems, while Rename and Copy Link use the first selected item.
                final ArrayList selectedItems = getSelectedItems(GFile.class);
                if (!selectedItems.isEmpty()) {
                    final GFile firstSelectedItem = (GFile) selectedItems.get(0);
                    AnyActivity.this.getMenuInflater().inflate(R.menu.menu_sidebar, menu);
                    AnyActivity.this.listenSidebarMenuItem(menu.findItem(R.id.action_Delete), "Delete", new Action() {
                        @Override
                        public void call() {
                            AnyActivity.this.deleteLibraryItems(selectedItems);
                            closeListActionMode();
                        }
                    });
                    AnyActivity.this.listenSidebarMenuItem(menu.findItem(R.id.action_SelectAll), "Select All", new Action() {
                        @Override
                        public void call() {
                            selectAll();
                        }
                    });
                    AnyActivity.this.listenSidebarMenuItem(menu.findItem(R.id.action_Rename), "Rename", new Action() {
                        @Override
                        public void call() {
                            AnyActivity.this.renameLibraryItem(firstSelectedItem);
                            closeListActionMode();
                        }
                    });
                    AnyActivity.this.listenSidebarMenuItem(menu.findItem(R.id.action_CopyLink), "Copy Link", new Action() {
                        @Override
                        public void call() {
                            ((ClipboardManager) AnyActivity.this.getSystemService(Context.CLIPBOARD_SERVICE))
                                    .setText(firstSelectedItem.path);
                            AnyActivity.this.msg("File path address copied to clipboard");
                            closeListActionMode();
                        }
                    });
                    MenuItem newSubLibraryItem = menu.findItem(R.id.action_NewSubLibrary);
                    newSubLibraryItem.setVisible(firstSelectedItem instanceof LibraryGFile);
                    AnyActivity.this.listenSidebarMenuItem(newSubLibraryItem, "New SubLibrary", new Action() {
                        @Override
                        public void call() {
                            final GFile parent = firstSelectedItem;
                            closeListActionMode();
                            DialogPrompt.show(AnyActivity.this, "Create a library", AnyActivity.this.t(R.string.t_NewLibrary), false,
                                    new DialogPrompt.OnConfirmListener() {
                                        @Override
                                        public boolean onConfirm(String input) {
                                            String name = input.trim();
                                            if (name.isEmpty()) {
                                                AnyActivity.this.msg("Please fill in the name.");
                                                return false;
                                            }
                                            Cursor r = AnyActivity.this.db.query("SELECT * FROM libraries WHERE id=" + parent.id);
                                            ContentValues values = new ContentValues();
                                            values.put(DB.ColLibraries.name_parent_id, parent.id);
                                            values.put(DB.ColLibraries.name_level, r.getInt(DB.ColLibraries.index_level) + 1);
                                            values.put(DB.ColLibraries.name_name, name);
                                            values.put(DB.ColLibraries.name_path, "library://" + name);
                                            values.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
                                            AnyActivity.this.db.insert("libraries", values);
                                            r.close();
                                            AnyActivity.this.updateSidebar();
                                            AnyActivity.this.msg("Library created");
                                            closeListActionMode();
                                            return true;
                                        }
                                    });
                        }
                    });
                    AnyActivity.this.listenSidebarMenuItem(menu.findItem(R.id.action_MultiscreenAdd), "Multiscreen Add", new Action() {
                        @Override
                        public void call() {
                            for (GFile f : (ArrayList<GFile>) selectedItems) {
                                D.w("listenMultiscreenAdd f.path=" + f.path);
                                // Multiscreen Add opens every selected entry that is not a file in
                                // a new, unselected tab.
                                if (!f.isFile())
                                    AnyActivity.this.addNewDocAndTab("", f.path, false, true);
                            }
                            closeListActionMode();
                            AnyActivity.this.closeDrawer();
                        }
                    });
                }
                return true;
            }
        });
        reloadConnections();
        // The save bar shows only in save mode, and the tab strip is hidden in both picker modes.
        if (app.modal != Modal.NONE)
            llSaveAsBar.setVisibility(app.modal == Modal.DIALOG_SAVE ? View.VISIBLE : View.GONE);
        else
            llSaveAsBar.setVisibility(View.GONE);
        hideKeyboard();
        taskbar.setVisibility(app.modal != Modal.NONE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        // player
        if (beMediaPlayer.isMediaPreviewOn)
            beMediaPlayer.savePlayingPosition();
        // While a preview plays its position is saved before pausing.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a null tab only the sidebar progress entry is brought up to date.
        tabsUpdateCurrentTab(null);
        // player
        if (beMediaPlayer.isMediaPreviewOn)
            beMediaPlayer.resumePlayback();
        if (app.modal == Modal.DIALOG_SAVE) {
            if (saveFilename == null)
                saveFilename = "";
            txtFilename.setText(saveFilename);
            // The part before the last dot is selected so typing keeps the extension: "report.pdf"
            // selects "report"; no dot or a leading dot, as in ".bashrc", selects all.
            int dotIndex = saveFilename.lastIndexOf(".");
            if (dotIndex < 1)
                txtFilename.selectAll();
            else
                txtFilename.setSelection(0, dotIndex);
            txtFilename.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput((EditText) findViewById(R.id.txtFilename), 0);
                }
            }, 200);
        }
        // By then the sidebar rows are laid out, so _adjustDrawerListHeight can measure one.
        sidebarListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                _adjustDrawerListHeight();
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        // Clears the static hook, then saves the play position and drops the faders so the
        // progress methods' null checks skip them.
        MemoryTrimmer.onTrimMemory = null;
        try {
            if (beMediaPlayer.isMediaPreviewOn)
                beMediaPlayer.savePlayingPosition();
            statusFader = null;
            statusProgressFader = null;
            statusTextFader = null;
            System.gc();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        D.w("");
        // A new intent while running is handled like the launching one.
        _processIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        D.i("requestCode=" + requestCode + ", resultCode=" + resultCode + ", initialised=" + initialised + ", data=" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // A folder made by another activity shows once the tab is refreshed.
        if (requestCode == RequestCodes.NATIVE_MAKE_DIR && resultCode == RESULT_OK) {
            D.w("intent.getData()=" + data.getData());
            getSelectedTab().refresh();
        }
        _processActivityResult(requestCode, resultCode, data);
    }

    protected void _processActivityResult(int requestCode, int resultCode, Intent data) {
        D.w("requestCode=" + requestCode);
        // The returned "url" extra becomes the icon of the tab's firstSelectedItem, which is then
        // cleared.
        if (requestCode == RequestCodes.OPEN_URL && resultCode == RESULT_OK) {
            getSelectedTab().set_folder_icon(getSelectedTab().firstSelectedItem, data.getExtras().getString("url"));
            getSelectedTab().firstSelectedItem = null;
        }
    }

    /**
     * Tries in order: a document ID looked up in MediaStore images, the "_data" column of a
     * content URI, "_data" again for any scheme, then the raw URI path; a file-scheme URI for
     * /sdcard/a.jpg falls through to the raw path "/sdcard/a.jpg".
     */
    protected String _getUriFilepath(Uri uri) {
        if (uri != null) {
            String path = _getDocumentContractPath(uri);
            if (path != null)
                return path;
            if ("content".equals(uri.getScheme())) {
                String realPath = _getRealPathFromURI(uri);
                if (realPath != null)
                    return realPath;
            }
            String dataPath = _getPath(uri);
            if (dataPath != null)
                return dataPath;
            String uriPath = uri.getPath();
            if (uriPath != null)
                return uriPath;
        }
        return null;
    }

    public String _getRealPathFromURI(Uri uri) {
        if (uri == null)
            return null;
        // A file URI needs no lookup; any other URI returns the "_data" column of its first row,
        // or null when there is none or the query fails.
        if (uri.getScheme().equals("file"))
            return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } catch (Throwable e) {
            // no readable data column
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public String _getPath(Uri uri) {
        try {
            Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                // getColumnIndexOrThrow throws when the column is missing, which the catch turns
                // into null.
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                if (cursor.getColumnCount() > columnIndex) {
                    cursor.moveToFirst();
                    String path = cursor.getString(columnIndex);
                    cursor.close();
                    return path;
                }
                cursor.close();
            }
        } catch (Throwable e) {
            // no readable data column
        }
        return null;
    }

    protected String _getDocumentContractPath(Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            String documentId;
            try {
                // URIs that are not documents make getDocumentId throw, giving null.
                documentId = DocumentsContract.getDocumentId(uri);
            } catch (IllegalArgumentException e) {
                return null;
            }
            // A document ID of the form "image:42" gives "42", matched against _id in the external
            // images table; other media types find no row and return null.
            String id = documentId.split(":")[1];
            String[] column = {"_data"};
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, "_id=?", new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst())
                path = cursor.getString(columnIndex);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }

    protected void _processIntent(Intent intent) {
        _processIntent(intent, null);
    }

    protected void _processIntent(Intent intent, Integer requestCode) {
        // A launching file opens its folder and then plays; otherwise a data URI opens as a
        // library or path with the item flagged focused and selected.
        final GFile intentFile = getIntentFile(intent);
        if (intentFile != null) {
            // the player's playlist is the media of the file's folder, listed in the selected tab
            getSelectedTab().openFolderAndCloseSearch(intentFile.getParentFile(), new Runnable2<AnyDocument, Throwable>() {
                @Override
                public void run(AnyDocument doc, Throwable e) {
                    beMediaPlayer.openMediaFile(intentFile, true);
                }
            });
        } else {
            Uri data = intent.getData();
            if (data != null) {
                GFile gFile = getGFile(data);
                if (gFile != null) {
                    gFile.focus = true;
                    gFile.selected = true;
                    sidebarAdapter.notifyDataSetChanged();
                    getSelectedTab().open(gFile);
                }
            }
        }
        _logIntent(intent, intentFile != null);
    }

    GFile getIntentFile(Intent intent) {
        // ACTION_MAIN carries no file; SEND takes its stream extra, other actions their data URI,
        // and the path is used only if the file exists locally.
        if (intent == null)
            return null;
        try {
            if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
                String filepath;
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                    filepath = uri != null ? _getRealPathFromURI(uri) : null;
                } else if (intent.getData() != null)
                    filepath = _getUriFilepath(intent.getData());
                else
                    filepath = null;
                D.w("filepath=" + filepath);
                if (!Str.isEmpty(filepath)) {
                    if (new File(filepath).exists())
                        return newGFile(filepath);
                } else if (app.modal == Modal.NONE) {
                    // An empty path outside picker mode shows a message; in picker mode it is
                    // silent.
                    msg("No image to open.");
                    D.e("ERROR no filepath=" + filepath);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            msg("Error reading image: " + e.getMessage());
        }
        return null;
    }

    protected void _logIntent(Intent intent, boolean found) {
        // The first MAIN intent is described only once, tracked by a setting; other intents each
        // time they arrive.
        if (intent != null && intent.getAction() != null) {
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                if (getSettings().getBoolean("store_firstMainIntentLogged", false))
                    return;
                saveSetting("store_firstMainIntentLogged", true);
            }
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append(_cleanIntentString(intent.getAction()));
                buffer.append(" (");
                buffer.append("found=" + found);
                if (intent.getFlags() != 0)
                    buffer.append(", flags=" + Integer.toHexString(intent.getFlags()));
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    buffer.append(", extras=[");
                    int count = 0;
                    for (String key : extras.keySet()) {
                        if (count++ > 0)
                            buffer.append(", ");
                        buffer.append(_cleanIntentString(key)).append('=');
                        Object value = extras.get(key);
                        // Integers, booleans and null print bare, strings in quotes, URIs with
                        // "media/<number>" replaced by "%d", and other values prefixed with their
                        // class name.
                        if (value != null && !(value instanceof Integer) && !(value instanceof Boolean)) {
                            if (value instanceof String)
                                buffer.append('"').append(_cleanIntentString(value)).append('"');
                            else if (value instanceof Uri)
                                buffer.append("(Uri) " + _cleanIntentString(value).replaceAll("media/\\d+", "%d"));
                            else
                                buffer.append("(" + value.getClass().getName() + ") " + _cleanIntentString(value));
                        } else
                            buffer.append(_cleanIntentString(value));
                    }
                    buffer.append(']');
                }
                if (intent.getData() != null)
                    buffer.append(", data=" + intent.getData());
                buffer.append(')');
            } catch (Throwable e) {
                handleProcessError(e);
            }
        }
    }

    String _cleanIntentString(Object o) {
        if (o == null)
            return "" + o;
        // "android.intent.action.VIEW" becomes "aia.VIEW", extras get "aie.", line breaks become a
        // literal backslash-n, and null becomes "null".
        return o.toString().replaceAll("^android[.]intent[.]extra[.]", "aie.")
                .replaceAll("^android[.]intent[.]action[.]", "aia.").replaceAll("\r\n|\r|\n", "\\\\n");
    }

    protected MenuItem listenRefresh(MenuItem item) {
        return listenMainMenuItem(item, "Refresh", new Action() {
            @Override
            public void call() {
                // Refresh acts only when a tab is selected.
                if (getSelectedTab() != null)
                    getSelectedTab().refresh();
            }
        });
    }

    protected MenuItem listenCancel(MenuItem item) {
        return listenMainMenuItem(item, "Cancel", new Action() {
            @Override
            public void call() {
                menu_2.findItem(R.id.action_Cancel).setVisible(false);
                menu_2.findItem(R.id.action_Search).setVisible(true);
            }
        });
    }

    protected MenuItem listenSearchSelectAll(MenuItem item) {
        return listenMainMenuItem(item, "Cancel", new Action() {
            @Override
            public void call() {
                abs__search_src_text.selectAll();
                // The selection is applied now and once more after 500 ms.
                abs__search_src_text.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        abs__search_src_text.selectAll();
                    }
                }, 500);
            }
        });
    }

    protected MenuItem listenSearchCopy(MenuItem item) {
        return listenMainMenuItem(item, "Cancel", new Action() {
            @Override
            public void call() {
                GFile dir = getSelectedTab().getDir();
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(dir.path);
                msg("File path address copied to clipboard");
            }
        });
    }

    protected MenuItem listenSearchPaste(MenuItem item) {
        return listenMainMenuItem(item, "Cancel", new Action() {
            @Override
            public void call() {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Paste puts the clipboard text into the search field without submitting it.
                abs__search_src_text.setText(clipboard.getText());
            }
        });
    }

    protected MenuItem listenClose(MenuItem item, boolean closeTab) {
        return listenMainMenuItem(item, "Close", new Action() {
            @Override
            public void call() {
                closeCurrentTab();
            }
        });
    }

    public void closeCurrentTab() {
        // removeTab opens a fresh tab if this was the last one.
        removeTab(getSelectedTab());
    }

    protected MenuItem listenSettings(MenuItem item) {
        return listenMainMenuItem(item, "Settings", new Action() {
            @Override
            public void call() {
                openSettings();
            }
        });
    }

    protected MenuItem listenNewFolder(MenuItem item) {
        return listenGridMenuItem(item, "New Folder", new Action() {
            @Override
            public void call() {
                D.w("");
                DialogPrompt.show(AnyActivity.this, t(R.string.t_dialog_create_folder_title), "New folder", false, new DialogPrompt.OnConfirmListener() {
                    @Override
                    public boolean onConfirm(String input) {
                        // A blank trimmed name returns false, as does a folder that cannot take
                        // files; otherwise the folder is created under the writable folder's path.
                        String name = input.trim();
                        if (name.length() == 0) {
                            msg(t(R.string.t_Please_fill_in_the_X, t(R.string.t_Name)));
                            return false;
                        }
                        D.w("getSelectedTab().getDir().path=" + getSelectedTab().getDir().path);
                        GFile dstFolder = getWritableFolder(getSelectedTab().getDir());
                        D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
                        if (dstFolder == null) {
                            msg(R.string.t_Can_not_save_here);
                            return false;
                        }
                        GFile newFolder = newGFile(dstFolder.path + name);
                        getSelectedTab().createFolder(newFolder);
                        return true;
                    }
                });
            }
        });
    }

    public GFile getWritableFolder(GFile dir) {
        // Identity checks: dirComputer, dirNetwork and dirApplications take no files and give
        // null.
        if (dir == dirComputer)
            return null;
        if (dir == dirNetwork || dir == dirApplications)
            return null;
        // A library resolves to its first user folder, else the public directory named by
        // getSystemDirType, else null; any other folder is returned unchanged.
        if (dir instanceof LibraryGFile) {
            List<GFile> userFolders = DirProcessorRunnable.getLibraryUserFolders(this, dir);
            GFile firstFolder = userFolders.size() > 0 ? userFolders.get(0) : null;
            if (firstFolder != null)
                return firstFolder;
            String type = DirProcessorRunnable.getSystemDirType(dir);
            D.w("type=" + type);
            if (type != null) {
                File publicDir = Environment.getExternalStoragePublicDirectory(type);
                return new GFile(publicDir, isOnSecondaryStorage(publicDir.getAbsolutePath()), defaultConHolder);
            }
            return null;
        }
        return dir;
    }

    protected MenuItem listenNewRootLibrary(MenuItem item) {
        return listenGridMenuItem(item, "New Root Library", new Action() {
            @Override
            public void call() {
                DialogPrompt.show(AnyActivity.this, "Create a library", "New Library", false, new DialogPrompt.OnConfirmListener() {
                    @Override
                    public boolean onConfirm(String input) {
                        String name = input.trim();
                        if (name.length() == 0) {
                            msg("Please fill in the name.");
                            return false;
                        }
                        ContentValues values = new ContentValues();
                        values.put(DB.ColLibraries.name_parent_id, 0);
                        values.put(DB.ColLibraries.name_level, 0);
                        values.put(DB.ColLibraries.name_name, name);
                        values.put(DB.ColLibraries.name_path, "library://" + name);
                        values.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
                        db.insert("libraries", values);
                        updateLibraryLists();
                        msg(R.string.t_Library_created);
                        return true;
                    }
                });
            }
        });
    }

    protected MenuItem listenPaste(MenuItem item) {
        return listenGridMenuItem(item, "Paste", new Action() {
            @Override
            public void call() {
                processFiles();
            }
        });
    }

    protected void addToLibrary(Integer libraryId, List<GFile> items) {
        // One row per item, one level below the library, typed folder or file; the library row is
        // read per item and the sidebar rebuilt after each insert.
        for (GFile item : items) {
            ContentValues values = new ContentValues();
            Cursor row = db.getRow("libraries", libraryId.intValue());
            values.put(DB.ColLibraries.name_parent_id, libraryId);
            values.put(DB.ColLibraries.name_level, row.getInt(DB.ColLibraries.index_level) + 1);
            values.put(DB.ColLibraries.name_name, item.name);
            values.put(DB.ColLibraries.name_path, item.path);
            values.put(DB.ColLibraries.name_type, item.isDir ? DB.TYPE.FOLDER : DB.TYPE.FILE);
            row.close();
            db.insert("libraries", values);
            updateSidebar();
        }
    }

    protected MenuItem listenGridAddToFavorites(MenuItem item) {
        return listenGridMenuItem(item, "Add To Favorites", new Action() {
            @Override
            public void call() {
                // Favorites is found by its row and the grid selection added under it, then the
                // mode closes.
                addToLibrary(db.getLibraryRow(db.cvFavorites).getInt(DB.ColLibraries.index_id), gridSelectedItems);
                closeActionMode();
                msg("Shortcut added to favorites");
            }
        });
    }

    protected MenuItem listenGridAddToLibrary(MenuItem item) {
        return listenGridMenuItem(item, "Add To Library", new Action() {
            @Override
            public void call() {
                List<GFile> libraries = new ArrayList<>();
                GFileAdapter adapter = new GFileAdapter<>(AnyActivity.this, null, libraries);
                // Lists only library-type rows, built with type 1, and adds the selection under
                // the chosen one by its numeric id.
                updateLibraryItems(libraries, defaultConHolder, 0, true,
                        "type in(" + DB.TYPE.LIBRARY + ", " + DB.TYPE.SYSTEM_LIBRARY + ")", 1);
                showListDialog("Libraries", libraries, adapter, new Action1<GFile>() {
                    @Override
                    public void call(GFile library) {
                        addToLibrary(Integer.parseInt(library.id), gridSelectedItems);
                        closeActionMode();
                    }
                });
            }
        });
    }

    protected MenuItem listenNewTextFile(MenuItem item) {
        return listenGridMenuItem(item, "New Text File", new Action() {
            @Override
            public void call() {
                DialogPrompt.show(AnyActivity.this, t(R.string.t_dialog_new_txt_title), t(R.string.t_dialog_new_txt_name), false, new DialogPrompt.OnConfirmListener() {
                    @Override
                    public boolean onConfirm(String filename) {
                        // An empty name or a folder that cannot take files returns false;
                        // otherwise the text file is created under the writable folder.
                        if (filename.length() == 0)
                            return false;
                        GFile dstFolder = getWritableFolder(getSelectedTab().getDir());
                        D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
                        if (dstFolder == null) {
                            msg(R.string.t_Can_not_save_here);
                            return false;
                        }
                        GFile newFile = dstFolder.getSubfile(filename);
                        getSelectedTab().createTxtFile(newFile);
                        return true;
                    }
                });
            }
        });
    }

    protected MenuItem listenNewConnection(MenuItem item) {
        return listenGridMenuItem(item, "New Connection", new Action() {
            @Override
            public void call() {
                DialogConnection.show(AnyActivity.this, "", "", "", true);
            }
        });
    }

    protected MenuItem listenViewList(MenuItem item) {
        return listenGridMenuItem(item, "New Folder", new Action() {
            @Override
            public void call() {
                getSelectedTab().setView("list");
            }
        });
    }

    protected MenuItem listenViewTiles(MenuItem item) {
        return listenGridMenuItem(item, "View Tiles", new Action() {
            @Override
            public void call() {
                getSelectedTab().setView("tile");
            }
        });
    }

    protected MenuItem listenViewThumbs(MenuItem item) {
        return listenGridMenuItem(item, "View Thumbs", new Action() {
            @Override
            public void call() {
                getSelectedTab().setView("thumb");
            }
        });
    }

    protected MenuItem listenGroupName(MenuItem item) {
        // Grouping and sorting each pass one key to the selected tab: name, parent, type or size.
        return listenGridMenuItem(item, "Group Name", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setGroupBy("name");
            }
        });
    }

    protected MenuItem listenGroupParent(MenuItem item) {
        return listenGridMenuItem(item, "Group Parent", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setGroupBy("parent");
            }
        });
    }

    protected MenuItem listenGroupType(MenuItem item) {
        return listenGridMenuItem(item, "Group Type", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setGroupBy("type");
            }
        });
    }

    protected MenuItem listenGroupSize(MenuItem item) {
        return listenGridMenuItem(item, "Group Size", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setGroupBy("size");
            }
        });
    }

    protected MenuItem listenSortName(MenuItem item) {
        return listenGridMenuItem(item, "Sort Name", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setSortBy("name");
            }
        });
    }

    protected MenuItem listenSortParent(MenuItem item) {
        return listenGridMenuItem(item, "Sort Parent", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setSortBy("parent");
            }
        });
    }

    protected MenuItem listenSortType(MenuItem item) {
        return listenGridMenuItem(item, "Sort Type", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setSortBy("type");
            }
        });
    }

    protected MenuItem listenSortSize(MenuItem item) {
        return listenGridMenuItem(item, "Sort Size", new Action() {
            @Override
            public void call() {
                D.w("");
                getSelectedTab().setSortBy("size");
            }
        });
    }

    protected MenuItem listenGridCopy(MenuItem item) {
        return listenGridMenuItem(item, "Copy", new Action() {
            @Override
            public void call() {
                userAction = UserAction.DUPLICATE;
                mark_selection();
                // The message counts gridSelectedItems, which mark_selection leaves intact.
                msg(gridSelectedItems.size() + " items marked for duplication");
            }
        });
    }

    protected MenuItem listenGridCut(MenuItem item) {
        return listenGridMenuItem(item, "Cut", new Action() {
            @Override
            public void call() {
                D.w("");
                userAction = UserAction.MOVE;
                mark_selection();
                msg(gridSelectedItems.size() + " items marked for movement");
            }
        });
    }

    protected MenuItem listenGridDelete(MenuItem item) {
        return listenGridMenuItem(item, "Delete", new Action() {
            @Override
            public void call() {
                D.w("");
                // marked on Yes: No leaves the marks of an earlier Copy or Cut
                final List<GFile> selection = new ArrayList<>();
                // The flagged items are snapshotted now because closeActionMode below clears the
                // flags before the user answers; gridSelectedItems survives, so the dialog text
                // and the confirmation can still read it.
                for (GFile f : gridSelectedItems)
                    if (f.selected)
                        selection.add(f);
                if (gridSelectedItems.size() > 0) {
                    // One item shows its name, several show the count.
                    String what = gridSelectedItems.size() > 1 ? gridSelectedItems.size() + " items selected"
                            : gridSelectedItems.get(0).getName();
                    DialogConfirm.show(AnyActivity.this, t(R.string.t_dialog_file_delete_title),
                            t(R.string.t_dialog_file_delete_message, what), new Runnable() {
                                @Override
                                public void run() {
                                    // The kind of the first item decides for the whole selection:
                                    // library rows, saved connections, processes and apps each
                                    // take their own path, and anything else is deleted as files
                                    // through processFiles.
                                    if (gridSelectedItems.size() > 0) {
                                        GFile first = gridSelectedItems.get(0);
                                        if (first instanceof LibraryGFile) {
                                            deleteLibraryItems(gridSelectedItems);
                                            return;
                                        }
                                        if (first.isConnection) {
                                            D.w("mMarkedItems.get(0).isConnection=" + first.isConnection);
                                            for (int i = 0; i < gridSelectedItems.size(); i++) {
                                                D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(i).id);
                                                // Connection rows are removed from the connections
                                                // table by id.
                                                db.delete("connections", gridSelectedItems.get(i).id);
                                            }
                                            getSelectedTab().refresh();
                                            return;
                                        }
                                        if (first instanceof ProcessGFile) {
                                            for (int i = 0; i < gridSelectedItems.size(); i++) {
                                                D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(i).id);
                                                GFile f = gridSelectedItems.get(i);
                                                if (f instanceof ProcessGFile) {
                                                    // Process and app entries are stopped by id and
                                                    // package, skipping items of another kind.
                                                    getSelectedTab().killProcess(Integer.parseInt(f.id), ((ProcessGFile) f).packageName);
                                                    getSelectedTab().refresh();
                                                }
                                            }
                                            getSelectedTab().refresh();
                                            return;
                                        }
                                        if (first instanceof AppGFile) {
                                            for (int i = 0; i < gridSelectedItems.size(); i++) {
                                                D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(i).id);
                                                GFile f = gridSelectedItems.get(i);
                                                if (f instanceof AppGFile) {
                                                    getSelectedTab().killProcess(Integer.parseInt(f.id), ((AppGFile) f).packageName);
                                                    getSelectedTab().refresh();
                                                }
                                            }
                                            getSelectedTab().refresh();
                                            return;
                                        }
                                        userAction = UserAction.DELETE;
                                        userMarkedItems = selection;
                                        processFiles();
                                    }
                                }
                            });
                }
                closeActionMode();
            }
        });
    }

    protected MenuItem listenTabsClose(MenuItem item) {
        return listenTabsMenuItem(item, "Close", new Action() {
            @Override
            public void call() {
                closeActionMode();
                closeCurrentTab();
            }
        });
    }

    protected MenuItem listenGridClose(MenuItem item) {
        return listenGridMenuItem(item, "Close", new Action() {
            @Override
            public void call() {
                D.w("activeTabIndex=" + curTabIndex());
                closeActionMode();
                // Stops the process named by the first item's host.
                getSelectedTab().killProcess(gridSelectedItems.get(0).host);
            }
        });
    }

    protected MenuItem listenTabsUninstal(MenuItem item) {
        return listenTabsMenuItem(item, "Uninstal", new Action() {
            @Override
            public void call() {
                closeActionMode();
                // The selected tab's folder host serves as the package name.
                uninstallProcess(getTabs().get(curTabIndex()).dir.host);
            }
        });
    }

    protected MenuItem listenGridUninstal(MenuItem item) {
        return listenGridMenuItem(item, "Uninstal", new Action() {
            @Override
            public void call() {
                closeActionMode();
                uninstallProcess(gridSelectedItems.get(0).host);
            }
        });
    }

    protected MenuItem listenTabsProperties(MenuItem item) {
        return listenTabsMenuItem(item, "Properties", new Action() {
            @Override
            public void call() {
                closeActionMode();
                showInstalledAppDetails(getTabs().get(curTabIndex()).dir.host);
            }
        });
    }

    protected MenuItem listenGridProcessProperties(MenuItem item) {
        return listenGridMenuItem(item, "Properties File", new Action() {
            @Override
            public void call() {
                closeActionMode();
                showInstalledAppDetails(gridSelectedItems.get(0).host);
            }
        });
    }

    public void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // A package URI opens the app's details page in system settings.
        intent.setData(Uri.fromParts("package", packageName, null));
        startActivity(intent);
    }

    public void uninstallProcess(String packageName) {
        Uri packageUri = Uri.fromParts("package", packageName, null);
        Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE", packageUri);
        // A failure to start the uninstaller is shown as a message.
        try {
            startActivity(intent);
        } catch (Throwable e) {
            msg("Error uninstalling: " + e.getMessage());
        }
    }

    protected MenuItem listenGridMultiscreenAdd(MenuItem item) {
        return listenGridMenuItem(item, "MultiscreenAdd File", new Action() {
            @Override
            public void call() {
                // The tab's flags are cleared first; each selected directory then opens in a new,
                // unselected tab.
                Iterator<GFile> iterator = getSelectedTab().items.iterator();
                while (iterator.hasNext())
                    iterator.next().selected = false;
                for (GFile f : gridSelectedItems) {
                    D.w("listenMultiscreenAdd f.path=" + f.path);
                    if (f.isDir)
                        addNewDocAndTab("", f.path, false, true);
                }
                closeActionMode();
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAddNew(MenuItem item) {
        return listenTabsMenuItem(item, "MultiscreenAddNew", new Action() {
            @Override
            public void call() {
                multiscreenAddNew();
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAddNewFullscreen(MenuItem item) {
        return listenTabsMenuItem(item, "MultiscreenAddNewFullscreen", new Action() {
            @Override
            public void call() {
                multiscreenAddNewFullscreen();
            }
        });
    }

    protected void multiscreenAddNew() {
        closeActionMode();
        // addNewDocAndTab(true) selects the new tab; the fullscreen variant passes false and
        // leaves the current one selected.
        addNewDocAndTab(true);
    }

    protected void multiscreenAddNewFullscreen() {
        closeActionMode();
        addNewDocAndTab(false);
    }

    protected MenuItem listenTabsFullscreen(MenuItem item) {
        return listenGridMenuItem(item, "Fullscreen Tabs", new Action() {
            @Override
            public void call() {
                // Re-selects the current tab.
                closeActionMode();
                selectDoc(getTabs().get(curTabIndex()), false);
                msg("Window maximized.");
            }
        });
    }

    protected MenuItem listenGridSelectAll(MenuItem item) {
        return listenGridMenuItem(item, "SelectAll File", new Action() {
            @Override
            public void call() {
                // Flags every unflagged item and adds it to gridSelectedItems once, counting how
                // many changed.
                int newlySelected = 0;
                for (int i = 0; i < getSelectedTab().items.size(); i++) {
                    GFile f = getSelectedTab().items.get(i);
                    if (!f.selected) {
                        f.selected = true;
                        if (gridSelectedItems.indexOf(f) == -1)
                            gridSelectedItems.add(f);
                        newlySelected++;
                    }
                }
                // all were already selected: toggle to none
                if (newlySelected == 0) {
                    for (int i = 0; i < getSelectedTab().items.size(); i++)
                        getSelectedTab().items.get(i).selected = false;
                    gridSelectedItems.clear();
                }
                // The tab's list and the title are refreshed and the tab's selection listener is
                // told.
                getSelectedTab().notifyFilesListChanged(false, false);
                if (getSelectedTab().onSelectedListener != null)
                    getSelectedTab().onSelectedListener.call();
                updateActionBarTitleOnly();
            }
        });
    }

    protected MenuItem listenGridEdit(MenuItem item) {
        return listenGridMenuItem(item, "Edit", new Action() {
            @Override
            public void call() {
                // Opens the first item with the EDIT action.
                GFile f = gridSelectedItems.get(0);
                closeActionMode();
                getSelectedTab().openFile(f, false, "android.intent.action.EDIT", false);
            }
        });
    }

    protected MenuItem listenGridRename(MenuItem item) {
        return listenGridMenuItem(item, "Rename", new Action() {
            @Override
            public void call() {
                // Libraries are renamed as rows, connections through the connection dialog,
                // everything else as files.
                final GFile mItem = gridSelectedItems.get(0);
                closeActionMode();
                if (mItem instanceof LibraryGFile) {
                    renameLibraryItem(mItem);
                    return;
                }
                if (mItem.isConnection) {
                    if (mItem.id.length() > 0)
                        DialogConnection.show(AnyActivity.this, "", "", mItem.id, false);
                } else if (mItem != null) {
                    DialogPrompt.show(AnyActivity.this, t(R.string.t_dialog_file_rename_title), mItem.name, false, new DialogPrompt.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(String filename) {
                            GFile parent = mItem.getParentFile();
                            // The same name, ignoring case, returns true with no change; an empty
                            // name returns false.
                            if (filename.equalsIgnoreCase(mItem.name))
                                return true;
                            if (filename.length() == 0) {
                                msg(t(R.string.t_Please_fill_in_the_X, t(R.string.t_Name)));
                                return false;
                            }
                            GFile newFile = parent.getSubfile(filename);
                            String newPath = newFile.path;
                            D.w("newFile=" + newFile);
                            // Only local targets, with empty conType, are checked for an existing
                            // file; the result of renameTo, or its exception, is reported through
                            // AH.runOnUI.
                            if (newFile.conType.length() == 0 && newFile.exists()) {
                                AH.msg(AnyActivity.this, "A file with the same name already exists here");
                            } else {
                                try {
                                    if (mItem.renameTo(newPath)) {
                                        AH.runOnUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                getSelectedTab().refresh();
                                            }
                                        });
                                    } else {
                                        AH.runOnUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                AH.msg(AnyActivity.this, "Moving file failed");
                                            }
                                        });
                                    }
                                } catch (final Throwable ex) {
                                    AH.runOnUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            AH.msg(AnyActivity.this, ex.getLocalizedMessage());
                                        }
                                    });
                                }
                            }
                            return true;
                        }
                    });
                }
            }
        });
    }

    protected MenuItem listenGridShare(MenuItem item) {
        return listenGridMenuItem(item, "Share", new Action() {
            @Override
            public void call() {
                GFile f = gridSelectedItems.get(0);
                // The MIME type of the first item is used for all; one item goes as SEND, several
                // as SEND_MULTIPLE, both granting read access to the URIs.
                String mimeType = Constant.getMIMEType(f);
                if (gridSelectedItems.size() == 1) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, f.getUri(AnyActivity.this));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType(mimeType);
                    startActivity(intent);
                } else {
                    ArrayList uris = new ArrayList<>();
                    for (GFile selected : gridSelectedItems)
                        uris.add(selected.getUri(AnyActivity.this));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType(mimeType);
                    startActivity(intent);
                }
                closeActionMode();
            }
        });
    }

    protected MenuItem listenGridOpenWith(MenuItem item) {
        return listenGridMenuItem(item, "Open With", new Action() {
            @Override
            public void call() {
                GFile f = gridSelectedItems.get(0);
                closeActionMode();
                // Calls openFile like Edit, but with its second argument set and no action.
                getSelectedTab().openFile(f, true, null, false);
            }
        });
    }

    protected MenuItem listenGridSetDefaultApp(MenuItem item) {
        return listenGridMenuItem(item, "Set Default App", new Action() {
            @Override
            public void call() {
                GFile f = gridSelectedItems.get(0);
                closeActionMode();
                getSelectedTab().openFile(f, false, null, true);
            }
        });
    }

    protected MenuItem listenGridArchive(MenuItem item) {
        return listenGridMenuItem(item, "Archive", new Action() {
            @Override
            public void call() {
                AnyActivity activity = AnyActivity.this;
                if (activity != null && !activity.isFinishing()) {
                    // Archiving needs a local File on the first item; the whole selection is then
                    // zipped into the current tab.
                    GFile f = gridSelectedItems.get(0);
                    closeActionMode();
                    if (f.file != null) {
                        ArrayList<File> srcFiles = new ArrayList<>();
                        for (GFile selected : gridSelectedItems)
                            srcFiles.add(selected.file);
                        D.w("srcFiles.size()=" + srcFiles.size());
                        new ZipArchiver().zipFiles(srcFiles, activity, getSelectedTab());
                        return;
                    }
                    msg("Archiving network archives not yet available");
                }
            }
        });
    }

    protected MenuItem listenGridExtract(MenuItem item) {
        return listenGridMenuItem(item, "Extract", new Action() {
            @Override
            public void call() {
                AnyActivity activity = AnyActivity.this;
                if (activity != null && !activity.isFinishing()) {
                    GFile f = gridSelectedItems.get(0);
                    closeActionMode();
                    // Only the first item is extracted, and only when it is a local file.
                    if (f.file != null) {
                        new ZipExtractor().unzipFile(f.file, activity, getSelectedTab());
                        return;
                    }
                    msg("Unzip for network archives not yet available");
                }
            }
        });
    }

    protected MenuItem listenGridCopyLink(MenuItem item) {
        return listenGridMenuItem(item, "Copy Link", new Action() {
            @Override
            public void call() {
                GFile f = gridSelectedItems.get(0);
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(f.path);
                closeActionMode();
                msg("File path address copied to clipboard");
            }
        });
    }

    protected MenuItem listenGridOpenLocation(MenuItem item) {
        return listenGridMenuItem(item, "Properties", new Action() {
            @Override
            public void call() {
                D.w("");
                final GFile selected = gridSelectedItems.get(0);
                GFile parent;
                // A parentPath that is neither a URL nor absolute, such as the "Drives" label
                // getDrive sets, opens dirComputer; otherwise the item's parent opens in a new tab
                // with the current view type, which scrolls to and selects the item once it listed
                // without error.
                if (selected.parentPath.indexOf("://") <= -1 && !selected.parentPath.startsWith("/"))
                    parent = dirComputer;
                else
                    parent = selected.getParentFile();
                D.w("selected.parentPath=" + selected.parentPath);
                D.w("parent.path=" + parent.path);
                addNewDocAndTab(parent.name, parent.path, true, true, getSelectedTab().viewType,
                        new Runnable2<AnyDocument, Throwable>() {
                            @Override
                            public void run(AnyDocument doc, Throwable e) {
                                D.w("e=" + e);
                                if (e == null)
                                    doc.scrollToAndSelect(selected.path);
                            }
                        });
                closeActionMode();
            }
        });
    }

    protected MenuItem listenGridProperties(MenuItem item) {
        return listenGridMenuItem(item, "Properties", new Action() {
            @Override
            public void call() {
                FileDetailsDialog.show(AnyActivity.this, gridSelectedItems.get(0));
                closeActionMode();
            }
        });
    }

    protected MenuItem listenMainMenuItem(MenuItem item, String label, Action action) {
        // Main, grid, sidebar and tab items differ only in the category passed on; all use a rate
        // of 0.01.
        return listenMenuItem(item, "main menu", label, action, 0.01f);
    }

    protected MenuItem listenGridMenuItem(MenuItem item, String label, Action action) {
        return listenMenuItem(item, "file menu", label, action, 0.01f);
    }

    protected MenuItem listenSidebarMenuItem(MenuItem item, String label, Action action) {
        return listenMenuItem(item, "sidebar menu", label, action, 0.01f);
    }

    protected MenuItem listenTabsMenuItem(MenuItem item, String label, Action action) {
        return listenMenuItem(item, "tab menu", label, action, 0.01f);
    }

    protected MenuItem listenMenuItem(MenuItem item, final String eventAction, final String eventLabel, final Action action,
                                      final float eventSamplingFrequency) {
        // Every click is reported as handled; an exception from the action goes to
        // handleProcessError instead of escaping the listener.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clickedItem) {
                try {
                    if (eventAction != null)
                        A.sendBehaviorEvent(eventAction, eventLabel, false, eventSamplingFrequency);
                    action.call();
                } catch (Throwable e) {
                    handleProcessError(e);
                }
                return true;
            }
        });
        return item;
    }

    public Drawable getResourceDrawable(int resId) {
        // An id of 0 or below gives null; a failing load is passed to handleProcessError and gives
        // null too.
        if (resId > 0) {
            try {
                return getResources().getDrawable(resId);
            } catch (Throwable e) {
                handleProcessError(e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected void initTabLayout() {
        super.initTabLayout();
    }

    @Override
    public TabLayout insertTabLayout() {
        // The strip is inserted at child index 1 of the taskbar, after its first child, and
        // scrolls with labels beside icons.
        taskbar = (LinearLayout) findViewById(R.id.taskbar);
        TabLayout tabLayout = new TabLayout(this);
        taskbar.addView(tabLayout, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setInlineLabel(true);
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        return tabLayout;
    }

    @Override
    protected TabbedBaseAdapter<AnyDocument> createTabAdapter(TabLayout tabLayout) {
        return new TabsAdapter<>(tabLayout, getTabs(), false, this, new TabsAdapter.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                // Any open action mode closes first so the old tab's selection does not carry
                // over; the index is read under the tab-list lock and one out of range is ignored.
                if (actionModeCompat.isActionModeOpened())
                    AnyActivity.this.closeActionMode();
                ArrayList<AnyDocument> tabs = getTabs();
                AnyDocument doc;
                synchronized (tabs) {
                    doc = index < tabs.size() ? tabs.get(index) : null;
                }
                if (doc != null)
                    AnyActivity.this.selectTab(doc);
            }
        });
    }

    @Override
    public void onTabsReset() {
        super.onTabsReset();
        // A reset tab list gets one fresh tab at once.
        addNewDocAndTabMaximized();
    }

    /**
     * One line of the status bar with its label and counters; toString gives, for example,
     * "{StatusStep Copying 3/10}".
     */
    class StatusStep {

        public String label;
        public int maxProgress, progress;

        public StatusStep(String label, int maxProgress) {
            this.label = label;
            this.maxProgress = maxProgress;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "{" + StatusStep.class.getSimpleName() + " %s %d/%d}", label, progress, maxProgress);
        }
    }

    /**
     * Stack of steps; the newest is last and is the one onProgress updates.
     */
    List<StatusStep> statusSteps = new ArrayList<>();
    private static int tabProgressItemStartColor = Color.argb(150, 99, 153, 108);
    private static int tabProgressItemEndColor = Color.argb(150, 74, 229, 53);

    void updateToolColor(final int color) {
    }

    /**
     * Builds the grid action menu from the first selected item and binds each entry to its listen
     * method.
     */
    protected final class GridActionMode extends ActionModeListener {
        public GridActionMode(ActionModeCompat compat) {
            super(compat, "grid");
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // An empty selection starts no mode.
            if (gridSelectedItems.size() == 0) {
                A.sendNonFatalException(new Error("gridSelectedItems.size=" + gridSelectedItems.size()));
                return false;
            }
            GFile first = gridSelectedItems.get(0);
            // Apps and processes get the memory menu with details and uninstall, its Close item
            // hidden; everything else gets the file menu.
            if (!(first instanceof AppGFile) && !(first instanceof ProcessGFile)) {
                AnyActivity.this.getMenuInflater().inflate(R.menu.menu_grid, menu);
                boolean isConnection = first.isConnection;
                boolean isDrive = first.isDrive;
                boolean isZip = first.extention.equals("zip");
                boolean isDir = first.isDir;
                boolean isLibrary = first instanceof LibraryGFile;
                boolean isModal = ((AnyApplication) AnyActivity.this.app).modal != Modal.NONE;

                MenuItem copyItem = menu.findItem(R.id.action_Copy);
                AnyActivity.this.listenGridCopy(copyItem);
                // Drives hide copy, cut, delete and rename unless they are libraries; zip files
                // show extract; directories hide edit, share and the open-with items; multiscreen
                // shows for directories outside picker mode.
                copyItem.setVisible(!isDrive);
                MenuItem cutItem = menu.findItem(R.id.action_Cut);
                AnyActivity.this.listenGridCut(cutItem);
                cutItem.setVisible(!isDrive);
                MenuItem deleteItem = menu.findItem(R.id.action_Delete);
                AnyActivity.this.listenGridDelete(deleteItem);
                deleteItem.setVisible(isLibrary || !isDrive);
                MenuItem selectAllItem = menu.findItem(R.id.action_SelectAll);
                AnyActivity.this.listenGridSelectAll(selectAllItem);
                MenuItem archiveItem = menu.findItem(R.id.action_Archive);
                AnyActivity.this.listenGridArchive(archiveItem);
                archiveItem.setVisible(!isConnection && !isDrive);
                MenuItem extractItem = menu.findItem(R.id.action_Extract);
                AnyActivity.this.listenGridExtract(extractItem);
                extractItem.setVisible(!isConnection && !isDrive && isZip);
                MenuItem favoritesItem = menu.findItem(R.id.action_AddToFavorites);
                AnyActivity.this.listenGridAddToFavorites(favoritesItem);
                favoritesItem.setVisible(!isLibrary);
                MenuItem libraryItem = menu.findItem(R.id.action_AddToLibrary);
                AnyActivity.this.listenGridAddToLibrary(libraryItem);
                libraryItem.setVisible(!isLibrary);
                MenuItem editItem = menu.findItem(R.id.action_Edit);
                AnyActivity.this.listenGridEdit(editItem);
                editItem.setVisible(!isConnection && !isDrive && !isDir);
                MenuItem renameItem = menu.findItem(R.id.action_Rename);
                AnyActivity.this.listenGridRename(renameItem);
                renameItem.setVisible(isLibrary || !isDrive);
                MenuItem shareItem = menu.findItem(R.id.action_Share);
                AnyActivity.this.listenGridShare(shareItem);
                shareItem.setVisible(!isConnection && !isDrive && !isDir);
                MenuItem openWithItem = menu.findItem(R.id.action_OpenWith);
                AnyActivity.this.listenGridOpenWith(openWithItem);
                openWithItem.setVisible(!isConnection && !isDrive && !isDir);
                MenuItem defaultAppItem = menu.findItem(R.id.action_SetDefaultApp);
                AnyActivity.this.listenGridSetDefaultApp(defaultAppItem);
                defaultAppItem.setVisible(!isConnection && !isDrive && !isDir);
                MenuItem copyLinkItem = menu.findItem(R.id.action_CopyLink);
                AnyActivity.this.listenGridCopyLink(copyLinkItem);
                MenuItem multiscreenItem = menu.findItem(R.id.action_MultiscreenAdd);
                AnyActivity.this.listenGridMultiscreenAdd(multiscreenItem);
                multiscreenItem.setVisible(isDir && !isModal);
                MenuItem openLocationItem = menu.findItem(R.id.action_OpenLocation);
                AnyActivity.this.listenGridOpenLocation(openLocationItem);
                openLocationItem.setVisible(true);
                MenuItem propertiesItem = menu.findItem(R.id.action_Properties);
                AnyActivity.this.listenGridProperties(propertiesItem);
            } else {
                AnyActivity.this.getMenuInflater().inflate(R.menu.menu_grid_memory, menu);
                MenuItem propertiesItem = menu.findItem(R.id.action_ProcessProperties);
                AnyActivity.this.listenGridProcessProperties(propertiesItem);
                MenuItem uninstallItem = menu.findItem(R.id.action_Uninstal);
                AnyActivity.this.listenGridUninstal(uninstallItem);
                MenuItem closeItem = menu.findItem(R.id.action_Close);
                AnyActivity.this.listenGridClose(closeItem);
                closeItem.setVisible(false);
            }
            return true;
        }
    }
}
