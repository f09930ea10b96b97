/*
 * Backs a tabbed file-manager screen: it builds virtual root folders, a sidebar list with a
 * multi-select action mode for library entries, and a process-wide uncaught-exception hook.
 * onCreate runs once per retained instance to load settings and install the hook, while
 * onCreateView rebuilds the connection holder, database, root folders and sidebar each time the
 * view is recreated. onActivityResult stores results that arrive before initialisation, and
 * onInitFinished later creates the tab and grid action-mode listeners, makes sure a tab exists,
 * and processes either that stored result or the launching intent. onDestroy closes every document
 * and puts back the previous exception handler. The menu helpers wrap actions that act on curTab
 * or on the tab at curAllTabsIndex.
 */
package com.zalvotec.AnyFileManager.activity;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.utils.ActivityResultData;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.debug.D;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract fragment whose tabs are AnyDocument objects, hosted by AnyActivity, and registered as a
 * SeekBar change listener.
 */
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {


    /**
     * Recreated in every onCreateView and shared by the root folders and by every GFile made
     * through newGFile.
     */
    public ConnectionHolder defaultConHolder;
    /**
     * Virtual roots built in onCreateView; dirComputer is compared by reference with startFolder,
     * so it must be the object created there.
     */
    public GFile dirApplications;
    public GFile dirComputer;
    public GFile dirNetwork;
    public BeMediaPlayer beMediaPlayer;

    public ActivityManager actMan;
    /**
     * Handler that was installed before onCreate replaced it; the replacement forwards to it, and
     * onDestroy reinstalls it.
     */
    Thread.UncaughtExceptionHandler mDefaultHandler;
    protected LinearLayout llSaveAsBar;
    PersistentAlphaAnimation statusFader, statusProgressFader, statusTextFader;

    /**
     * Only DUPLICATE changes what mark_selection does: the marked paths are then copied to the
     * clipboard.
     */
    public enum UserAction {NONE, MOVE, DUPLICATE, DELETE}

    public DB db = null;
    public String[] connTypesValues;


    /**
     * Candidate list scanned by mark_selection; only entries whose selected flag is set are taken
     * from it.
     */
    public List<GFile> gridSelectedItems = new ArrayList<>();
    public UserAction userAction = UserAction.NONE;

    /**
     * When onActivityResult() is called before initialised is true, postpone its processing
     */
    protected ActivityResultData postponedActivityResultData = null;


    protected SidebarAdapter sidebarAdapter = null;
    protected List<GFile> sidebarItems = new ArrayList<>();
    protected ArrayList<GFile> tabsAllItems = new ArrayList<>();
    /**
     * -1 means no tab is chosen; the tab menu actions index both tabs and tabsAllItems with it, so
     * it must hold a valid index before they run.
     */
    protected int curAllTabsIndex = -1;

    protected ActionModeListener tabsActionModeListener;
    protected ActionModeListener newTabActionModeListener;
    public ActionModeListener gridActionModeListener;
    /**
     * Cleared and refilled on every mark_selection call.
     */
    protected List<GFile> userMarkedItems = new ArrayList<>();


    public RelativeLayout mainLayout;
    protected ListView sidebarListView;


    /**
     * Set just before safelyExit, so code run during exit can tell a long-press exit apart.
     */
    protected boolean backKeyLongPressed = false;
    /**
     * Parent of the file carried by the intent, or null when the intent carries none.
     */
    GFile startFolder = null;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        // Created on attach so it already exists when onCreateView prepares the sidebar for
        // multi-select.
        actionModeCompat = new ActionModeCompat(activity);
    }

    /**
     * Starts in multi-window mode; MultiscreenAdd sets it back to MULTI_WINDOWS.
     */
    TabMode tabMode = AnyFragment.TabMode.MULTI_WINDOWS;

    /**
     * General initialisation, executed each time the fragment is created.
     * UI initialisation is done in onCreateView().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load settings
        _loadSettings();

        // Keeps this instance alive across configuration changes, so tabs and fields persist while
        // onCreateView rebuilds only the views.
        setRetainInstance(true);

        // The current handler is saved before it is replaced, so the wrapper below can chain to
        // it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // handleProcessError is guarded so that a failure inside it still lets the saved
                // handler receive the original exception.
                try {
                    handleProcessError(e, "UNCAUGHT");
                } catch (Throwable tf) {
                    tf.printStackTrace();
                }
                if (mDefaultHandler != null)
                    mDefaultHandler.uncaughtException(t, e);
            }
        });

    }


    // Executed every time the view is (re)created, e.g. after an orientation change
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created before super.onCreateView and before the root folders below, which are all bound
        // to this holder.
        defaultConHolder = new GConnectionHolder(this);

        super.onCreateView(inflater, container, savedInstanceState);

        db = new DB(activity);

        dirNetwork = new GFile("dir://network", false, t(R.string.t_Network), true, defaultConHolder, true, R.attr.networkIcon);

        dirComputer = new GFile("dir://computer", false, t(R.string.t_app_title), true, defaultConHolder, true, R.attr.computerIcon);

        dirApplications = new GFile("/data", false, t(R.string.t_Applications), true, defaultConHolder, true, R.attr.applicationsIcon);


        connTypesValues = getResources().getStringArray(R.array.conn_types_values);


        initModalData();

        // When the intent names a file, browsing starts in that file's parent folder.
        GFile intentFile = getIntentFile(getIntent());
        if (intentFile != null)
            startFolder = intentFile.getParentFile();

        // Reference check: drives and sidebar are refreshed here only when a start folder exists
        // and is not the computer root object.
        if (startFolder != null && startFolder != dirComputer) {
            updateDrivesAndSidebarItems();
        }

        actMan = (ActivityManager) ((Activity) activity).getSystemService(Context.ACTIVITY_SERVICE);

        initSounds();

        updateTasks();


        // set padding 0 on old API levels
        int apiVersion = Build.VERSION.SDK_INT;
        // Below API level 11 the main layout's padding is removed.
        if (apiVersion < 11) {
            mainLayout.setPadding(0, 0, 0, 0);
        }


        sidebarAdapter = new SidebarAdapter(activity, sidebarItems);

        // sidebarListView must already be set at this point; a null stops here with an Error
        // instead of failing later inside the adapter.
        if (sidebarListView == null)
            throw new Error("invalid sidebarListView=" + sidebarListView);
        // Views are rebuilt for the recreated list before the adapter is attached to it.
        sidebarAdapter.rebuildViews(sidebarListView);
        sidebarListView.setAdapter(sidebarAdapter);

        actionModeCompat.prepareListViewForMultiSelect(
                new ActionModeCompat.OnListItemClickListener<GFile>() {
                    @Override
                    public void onListItemClick(GFile f) {
                        // Clicked entries with an empty path are ignored; any other entry is
                        // opened through sidebarOpen.
                        if (f.path.length() > 0)
                            sidebarOpen(f);
                    }
                },
        new ListActionModeListener(actionModeCompat, "sidebar", sidebarListView, sidebarAdapter, true) {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            	D.w("");
                MenuInflater inflater = ((Activity) activity).getMenuInflater();
                inflater.inflate(R.menu.menu_sidebar, menu);

                // Delete passes every selected entry to deleteLibraryItems, then ends the action
                // mode.
                listenSidebarMenuItem(menu.findItem(R.id.action_Delete), "Delete", new Action() {
                    @Override
                    public void call() {
                        List<GFile> selectedItems = getSelectedItems(GFile.class);
                        deleteLibraryItems(selectedItems);
                        closeListActionMode();
                    }
                });
                listenSidebarMenuItem(menu.findItem(R.id.action_SelectAll), "Select All", new Action() {
                    @Override
                    public void call() {
                        selectAll();
                    }
                });
                // Rename and Copy Link act only on the first selected entry; any further
                // selections are ignored.
                listenSidebarMenuItem(menu.findItem(R.id.action_Rename), "Rename", new Action() {
                    @Override
                    public void call() {
                        List<GFile> selItms = getSelectedItems(GFile.class);
                        renameLibraryItem(selItms.get(0));
                        closeListActionMode();
                    }
                });
                listenSidebarMenuItem(menu.findItem(R.id.action_CopyLink), "Copy Link", new Action() {
                    @Override
                    public void call() {
                        List<GFile> selItms = getSelectedItems(GFile.class);
                        GFile f = selItms.get(0);
                        ClipboardManager clipboard = (ClipboardManager) AnyFragment.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(f.path);
                        msg("File path address copied to clipboard");
                        closeListActionMode();
                    }
                });

                // is ONLY for libraries
                MenuItem itmNewSubLibrary = menu.findItem(R.id.action_NewSubLibrary);
                // Visibility is decided once, when the mode starts, from the first selected entry,
                // which must exist: the item shows only for a LibraryGFile.
                List<GFile> selItms = getSelectedItems(GFile.class);
                itmNewSubLibrary.setVisible(selItms.get(0) instanceof LibraryGFile);

                listenSidebarMenuItem(itmNewSubLibrary, "New SubLibrary", new Action() {

                    @Override
                    public void call() {
                        // prompt library name
                        List<GFile> selItms = getSelectedItems(GFile.class);
                        final GFile f = selItms.get(0);
                        closeListActionMode();
                        DialogPrompt.show(ct, "Create a library",
                                t(R.string.t_NewLibrary),
                                new Function1<Boolean, String>() {
                                    @Override
                                    public Boolean run(String name) {
                                        // The name is trimmed, so a name made only of spaces is
                                        // rejected with a message and false is returned.
                                        name = name.trim();
                                        if (name.length() == 0) {
                                            msg("Please fill in the name.");
                                            return false;
                                        }


                                        Cursor cp = db.query("SELECT * FROM libraries WHERE id=" + f.id);
                                        ContentValues values = new ContentValues();
                                        values.put(DB.ColLibraries.name_parent_id, f.id);
                                        values.put(DB.ColLibraries.name_level, cp.getInt(DB.ColLibraries.index_level) + 1);
                                        values.put(DB.ColLibraries.name_name, name);
                                        values.put(DB.ColLibraries.name_path, "library://" + name);
                                        values.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
                                        db.insert("libraries", values);

                                        // The cursor is closed only after the insert, because the
                                        // level read from it is used while the values are built.
                                        cp.close();

                                        updateSidebar();
                                        msg("Library created");

                                        closeListActionMode();

                                        return true;
                                    }
                                });
                    }
                });

                listenSidebarMenuItem(menu.findItem(R.id.action_MultiscreenAdd), "Multiscreen Add", new Action() {

                    @Override
                    public void call() {
                        List<GFile> selItms = getSelectedItems(GFile.class);
                        // Each selected entry that is not a file gets a new document tab on its
                        // path, and files are skipped; the drawer closes afterwards.
                        for (GFile f : selItms) {
                            D.w("listenMultiscreenAdd f.path=" + f.path);
                            if (!f.isFile())
                                addNewDocAndTab("", f.path, false, false, true);
                        }
                        closeListActionMode();
                        closeDrawer();

                    }
                });


                return true;
            }
                });

        reloadConnections();

        // The save-as bar is shown only in the DIALOG_SAVE modal; every other modal, and NONE,
        // hide it.
        if (app.modal != AnyActivity.Modal.NONE) {
            if (app.modal == AnyActivity.Modal.DIALOG_SAVE)
                llSaveAsBar.setVisibility(View.VISIBLE);
            else
                llSaveAsBar.setVisibility(View.GONE);
        } else {
            llSaveAsBar.setVisibility(View.GONE);
        }
        hideKeyboard();


        // Set visibility of existing windows
        if (tabs.size() > 0) {
            // Each retained document reapplies its stored window visibility to the newly created
            // views.
            for (AnyDocument doc : tabs) {
                doc.setVisibility(doc.isWndVisible());

                doc.setVisibility(doc.isWndVisible());
            }
        }

        initCustomListeners();


        // Only for a view rebuilt after the first initialisation: the action bar and document
        // visibility are refreshed, and an active media preview resumes playing.
        if (initialisedFirstTime) {
            updateActionBar();
            updateDocVisibilityAndBkgr();


            // player
            if (beMediaPlayer.isMediaPreviewOn)
                beMediaPlayer.resumePlayback();
        }

        return fragRootLayout;
    }

    /**
     * The secondary-storage flag is derived from the path, and the GFile is bound to the default
     * connection holder.
     */
    public GFile newGFile(String path) {
        return new GFile(path, isOnSecondaryStorage(path), defaultConHolder);
    }

    @Override
    public void onDetach() {
        D.i("");


        // The activity reference is cleared before super.onDetach so this retained fragment does
        // not keep the old activity.
        activity = null;
        D.w("activity=" + activity);

        super.onDetach();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {

            // player
            if (beMediaPlayer.isMediaPreviewOn)
                beMediaPlayer.savePlayingPosition();


            // The count is read once and each pass closes the current last tab, so with 3 tabs the
            // closes hit indices 2, 1 and 0 while the list shrinks.
            int tabsCnt = tabs.size();
            for (int i = 0; i < tabsCnt; i++)
                closeDocument(tabs.get(tabs.size() - 1));


            unbindDrawables(findViewById(R.id.mainLayout));

            statusFader = null;
            statusProgressFader = null;
            statusTextFader = null;

            // Restores the handler saved in onCreate so the process no longer routes crashes
            // through this fragment.
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
            mDefaultHandler = null;

            if (mSoundPool != null)
                mSoundPool.release();

            // All cleanup sits in one try block, so a failure in any step still reaches
            // super.onDestroy.
            System.gc();
        } catch (Throwable e) {
            e.printStackTrace();
        }


        super.onDestroy();
    }

    // long press on the back key exits the application
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back sets the flag, exits and consumes the event; every other key
        // returns false and is left unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                backKeyLongPressed = true;
                safelyExit();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    // Processes intents delivered to the running application
    public void onNewIntent(Intent intent) {
        D.w("");

        _processIntent(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onInitFinished() {
        super.onInitFinished();

        // The tab, new-tab and grid action-mode listeners are created only after initialisation
        // finishes, not in onCreateView.
        tabsActionModeListener = new TabsActionMode(actionModeCompat);
        newTabActionModeListener = new NewTabActionMode(actionModeCompat);

        gridActionModeListener = new GridActionMode(actionModeCompat);



        // A maximized document is opened when no tab exists, so at least one tab is present before
        // any result or intent is processed.
        if (tabs.size() == 0) {
            addNewDocAndTabMaximized();
        }

        // A stored activity result takes precedence, and the launching intent is processed only
        // when none is waiting; clearing the field stops the result from being replayed.
        if (postponedActivityResultData != null) {
            _processActivityResult(
                    postponedActivityResultData.requestCode
                    , postponedActivityResultData.resultCode
                    , postponedActivityResultData.data);
            postponedActivityResultData = null;

        } else {
            _processIntent(getIntent());
        }


    }

    public enum TabMode {
        MULTI_WINDOWS,
        FULLSCREEN_WINDOW
    }

    /**
     * Serializable is checked first, so an object that is both goes through ser; an object that is
     * neither shows an error message and yields null.
     */
    public byte[] objectToBytes(Object obj) throws IOException {
        if (Serializable.class.isInstance(obj))
            return ser(obj);
        if (Parcelable.class.isInstance(obj))
            return parcelableToBytes((Parcelable) obj);
        msg("ERROR: Argument must be Serializable or Parcelable, but it is " + obj.getClass().getName());
        return null;
    }

    /**
     * Differs from multiscreenAddNew only in the flags passed: fullscreen true here, and the
     * second argument true there.
     */
    protected void multiscreenAddNewFullscreen() {
        // add new: ALWAYS fullscreen
        closeActionMode();
        addNewDocAndTab(true/*fullscreen*/, false);
    }

    protected void multiscreenAddNew() {
        // add new
        closeActionMode();
        addNewDocAndTab(false, true);
    }

    /**
     * The mode is closed only if open; otherwise an error is logged. Either way the action bar is
     * refreshed and the layers action mode restarts when a layer is selected.
     */
    void onCloseActionMode() {
        if (actionModeCompat.isActionModeOpened())
            actionModeCompat.closeActionMode();
        else
            D.e("curMode is null");
        updateActionBar();



        restartLayersActionModeIfLayerSelected();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        D.i("requestCode=" + requestCode + ", resultCode=" + resultCode + ", initialised=" + initialised + ", data=" + data);

        super.onActivityResult(requestCode, resultCode, data);
        // Before initialisation the result is stored for onInitFinished; a later result overwrites
        // an earlier unprocessed one.
        if (initialised)
            _processActivityResult(requestCode, resultCode, data);
        else
            postponedActivityResultData = new ActivityResultData(requestCode, resultCode, data);
    }

    protected MenuItem listenSortType(MenuItem mi) {
        return listenGridMenuItem(mi, "Sort Type", new Action() {

            @Override
            public void call() {
                D.w("");
                curTab.setSortBy("type");
            }
        });
    }

    /**
     * Closes the tab at curAllTabsIndex after ending the action mode.
     */
    protected MenuItem listenTabsClose(MenuItem mi) {
        return listenTabsMenuItem(mi, "Close", new Action() {

            @Override
            public void call() {
                D.w("curAllTabsIndex=" + curAllTabsIndex);
                closeActionMode();
                closeTab(curAllTabsIndex);
            }
        });
    }

    protected MenuItem listenTabsFullscreen(MenuItem mi) {
        return listenGridMenuItem(mi, "Fullscreen Tabs", new Action() {

            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();

                // The second argument to selectDoc is true here, the maximizing case, whereas
                // MultiscreenAdd passes false.
                AnyDocument doc = tabs.get(curAllTabsIndex);
                selectDoc(doc, true, false);
                msg("Window maximized.");
            }
        });
    }

    protected MenuItem listenTabsMultiscreenRemove(MenuItem mi) {
        return listenGridMenuItem(mi, "MultiscreenRemove", new Action() {

            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();

                AnyDocument doc = tabs.get(curAllTabsIndex);
                minimize(doc);
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAdd(MenuItem mi) {
        return listenTabsMenuItem(mi, "MultiscreenAdd Tabs", new Action() {

            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();

                AnyDocument doc = tabs.get(curAllTabsIndex);
                // Forces multi-window mode and makes the window visible, updating layout and
                // background before the document is selected.
                tabMode = AnyFragment.TabMode.MULTI_WINDOWS;
                doc.setWindowVisible(true);
                updateDocVisibilityAndBkgr();
                selectDoc(doc, false, false);
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAddNew(MenuItem mi) {
        return listenTabsMenuItem(mi, "MultiscreenAddNew", new Action() {

            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                multiscreenAddNew();
            }
        });
    }

    protected MenuItem listenTabsMultiscreenAddNewFullscreen(MenuItem mi) {
        return listenTabsMenuItem(mi, "MultiscreenAddNewFullscreen", new Action() {

            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                multiscreenAddNewFullscreen();
            }
        });
    }

    protected MenuItem listenTabsProperties(MenuItem mi) {
        return listenTabsMenuItem(mi, "Properties", new Action() {

            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                // Properties and Uninstal pass the host field of the tabsAllItems entry at
                // curAllTabsIndex.
                showInstalledAppDetails(tabsAllItems.get(curAllTabsIndex).host);
            }
        });
    }

    protected MenuItem listenTabsUninstal(MenuItem mi) {
        return listenTabsMenuItem(mi, "Uninstal", new Action() {

            @Override
            public void call() {
                D.w("activeTabIndex=" + curAllTabsIndex);
                closeActionMode();
                uninstallProcess(tabsAllItems.get(curAllTabsIndex).host);
            }
        });
    }

    protected MenuItem listenViewList(MenuItem mi) {
        return listenGridMenuItem(mi, "New Folder", new Action() {

            @Override
            public void call() {
                curTab.setView("list");
            }
        });
    }

    protected MenuItem listenViewThumbs(MenuItem mi) {
        return listenGridMenuItem(mi, "View Thumbs", new Action() {

            @Override
            public void call() {
                curTab.setView("thumb");
            }
        });
    }

    protected MenuItem listenViewTiles(MenuItem mi) {
        return listenGridMenuItem(mi, "View Tiles", new Action() {

            @Override
            public void call() {
                curTab.setView("tile");
            }
        });
    }

    /**
     * Tab menu items are registered under the "tab menu" group with the fixed value 0.01f.
     */
    protected MenuItem listenTabsMenuItem(MenuItem mi, String label, Action action) {
        return listenMenuItem(mi, "tab menu", label, action, 0.01f);
    }


    /**
     * Collects the selected paths joined with "|": selected entries a and b give "a|b". Grid
     * multi-select is then turned off, and the string goes to the clipboard only for DUPLICATE and
     * only when non-empty.
     */
    public void mark_selection() {
        D.w("mMarkedItems.size()=" + gridSelectedItems.size());

        userMarkedItems.clear();

        String cbStr = "";

        for (int i = 0; i < gridSelectedItems.size(); i++) {
            GFile f = gridSelectedItems.get(i);
            if (f.selected) {
                userMarkedItems.add(f);
                cbStr += (cbStr.length() > 0 ? "|" : "") + f.path;
            }
        }

        setMultiSelectGrid(false);

        D.w("(2)mMarkedItems.size()=" + gridSelectedItems.size());

        if (userAction == UserAction.DUPLICATE) {
            ClipboardManager clipboard = (ClipboardManager) ((Activity) activity).getSystemService(Context.CLIPBOARD_SERVICE);
            if (cbStr.length() > 0)
                clipboard.setText(cbStr);
        }
    }

    /**
     * Resolves the string resource through t and shows it with the text overload.
     */
    public void msg(int msgId) {
        msg(t(msgId));
    }

    /**
     * Delegates to the one-argument overload with null.
     */
    public void onEndProgress() {
        onEndProgress(null);
    }
}
