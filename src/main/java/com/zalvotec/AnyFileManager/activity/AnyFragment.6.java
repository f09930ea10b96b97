/*
 * Base class for the app's file-browser fragments. It runs file operations on marked items, shows
 * step-based status progress, plays sounds, loads saved connections and library rows from the
 * database, and sends search input either to folder navigation or to a search. processFiles copies
 * userMarkedItems into a FilesProcessorRunnable on a worker thread with its own GConnectionHolder.
 * The worker's callbacks are posted to the UI thread, where they update the shared DialogProgress
 * and the current tab. Callers must set userAction and userMarkedItems before processFiles, and db
 * before reloadConnections or renameLibraryItem.
 */
package com.zalvotec.AnyFileManager.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.FilesProcessorRunnable;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.sf.jftp.net.BasicConnection;

/**
 * Declared abstract and typed through the base class generics to AnyDocument tabs, AnyApplication
 * and AnyActivity, so only a concrete subclass is instantiated.
 */
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {

    /**
     * default holder for currently used connection
     */
    public ConnectionHolder defaultConHolder;

    /**
     * Dereferenced by reloadConnections and renameLibraryItem, so it must be assigned before
     * either runs.
     */
    public DB db = null;

    /**
     * cached connections list, filled by reloadConnections()
     */
    public List<ConnectionData> mConnections = null;

    /**
     * Read by processFiles: it is passed to the worker, chooses the wording when no writable
     * destination exists, and DUPLICATE alone keeps the marked list after the call.
     */
    public enum UserAction {
        NONE, MOVE, DUPLICATE, DELETE
    }

    public UserAction userAction = UserAction.NONE;

    /**
     * Set by search only for plain-text queries; input containing a slash leaves it unchanged.
     */
    public String searchQuery = "";
    /**
     * Volatile so writes are visible across threads; onStartProgress sets isInProgress and clears
     * isProgressCanceled for each new step.
     */
    public volatile boolean isInProgress = false;
    public volatile boolean isProgressCanceled = false;
    /**
     * When settSoundOn is false, playSound returns at once; settLowSounds divides the computed
     * gain by 8.
     */
    public boolean settSoundOn = false;
    public boolean settLowSounds = false;

    /**
     * action dialog
     */
    public DialogProgress userActionDialogProgress;

    /**
     * main layout
     */
    public RelativeLayout mainLayout;

    /**
     * Filled and partly selected in onResume when the application is in the DIALOG_SAVE modal
     * state.
     */
    protected EditText txtFilename;

    /**
     * MULTI_WINDOWS is the default; setCurrentWindowToFullscreen switches to FULLSCREEN_WINDOW.
     */
    public enum TabMode {
        MULTI_WINDOWS,
        FULLSCREEN_WINDOW
    }

    /**
     * status progressbar
     */
    protected ProgressBar statusProgress;
    /**
     * status progressbar container (for showing/hiding)
     */
    protected View statusView;
    /**
     * Used here only to post a delayed drawer-height adjustment from onResume.
     */
    protected ListView sidebarListView;

    /**
     * One entry is added per onStartProgress call, and onProgress writes only to the newest entry,
     * so the last element is the active job.
     */
    class StatusStep {
        public String label;
        public int maxProgress;
        public int progress;

        public StatusStep(String label, int maxProgress) {
            this.label = label;
            this.maxProgress = maxProgress;
        }

        @Override
        public String toString() {
            // With label "Copy", progress 3 and max 10 this yields {StatusStep Copy 3/10};
            // Locale.ENGLISH keeps the digit format independent of the device locale.
            return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
        }
    }

    protected List<GFile> userMarkedItems = new ArrayList<GFile>(); //files to be used in copy/cut/paste operations
    /**
     * Optional; onStartProgress checks both for null before fading them to full opacity.
     */
    PersistentAlphaAnimation statusProgressFader;
    PersistentAlphaAnimation statusTextFader;
    /**
     * onResume replaces a null value with an empty string before using it.
     */
    String saveFilename = "";
    TabMode tabMode = TabMode.MULTI_WINDOWS;
    protected GFile tabProgressItem;
    /**
     * Set when processFiles starts, then recomputed as "dialog still has rows" each time an
     * operation ends or is cancelled.
     */
    boolean actionInProgress = false;
    long actionStartedTime = 0;
    List<StatusStep> statusSteps = new ArrayList<>();

    /**
     * Progress is absolute, not incremental; if no step was started, only the bar changes, and the
     * status text is then rebuilt.
     */
    public void onProgress(String label, int progress) {
        statusProgress.setProgress(progress);
        if (statusSteps.size() > 0) {
            StatusStep last = statusSteps.get(statusSteps.size() - 1);
            last.progress = progress;
        }
        _updateStatusText();
    }
    @Override
    public void onResume() {
        super.onResume();
        updateTasks();
        tabsUpdateCurrentTab(null);

        //show keyboard for input name
        if (((AnyApplication) app).modal == AnyActivity.Modal.DIALOG_SAVE) {
            if (saveFilename == null)
                saveFilename = "";
            txtFilename.setText(saveFilename);
            // Selects the base name without its extension: for "photo.jpg" the dot is at index 5,
            // so characters 0 to 5 are selected; an index below 1 (no dot, or a leading dot as in
            // ".profile") selects the whole text.
            int index = saveFilename.lastIndexOf(".");
            if (index < 1)
                txtFilename.selectAll();
            else
                txtFilename.setSelection(0, index);

            // The keyboard is requested 200 ms later, and the field is looked up again by id
            // inside the delayed task.
            txtFilename.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput((EditText) findViewById(R.id.txtFilename), 0);
                }
            }, 200);
        }

        // The drawer list height is adjusted one second after resume, posted through the sidebar
        // list's message queue.
        sidebarListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                _adjustDrawerListHeight();
            }
        }, 1000);
    }
    /**
     * Adds a new step, so nested jobs stack; the bar's max is set before the status view is
     * brought to the front, and the faders go to opacity 1 with a duration argument of 0.
     */
    public void onStartProgress(String job, int maxProgress) {
        statusSteps.add(new StatusStep(job, maxProgress));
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
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // mainLayout stays null until state restoration has run.
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
    }
    /**
     * Does nothing when no tab is selected.
     */
    protected void openActionMode() {
        if (curTab != null)
            startGridActionMode();
    }

    /**
     * Takes a Parcel from the pool, writes the object with flags 0, copies its marshalled bytes
     * out, then recycles the parcel.
     */
    public byte[] parcelableToBytes(Parcelable parcelable) throws IOException {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }


    /**
     * checks if the path contains the folder<br/>
     * a folder can be both a start paths or parts of it<br/>
     * Usage: <pre>
     * path=/home/user/dir/
     * folder=home
     * returns: true
     * </pre>
     */
    boolean pathContainsFolder(String path, String folder) {
        // For path /home/user/dir/ and folder home, "/home/" is found, so the result is true; for
        // /data/homework neither test matches, so partial folder names never count.
        return path.endsWith("/" + folder) || path.contains("/" + folder + "/");
    }

    private AudioManager mAudioManager;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;

    /**
     * Gain is the music stream volume over its maximum: volume 6 of 15 gives 0.4, or 0.05 with low
     * sounds. Any failure, such as an unmapped sound id whose null value cannot be unboxed, is
     * caught and printed.
     */
    public void playSound(int soundID) {
        if (!settSoundOn)
            return;

        try {
            float gain = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (settLowSounds)
                gain /= 8f;
            mSoundPool.play(mSoundPoolMap.get(soundID), gain, gain, 1, 0, 1);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Changes the mode first so that the visibility and background update sees it.
     */
    protected void setCurrentWindowToFullscreen() {
        tabMode = TabMode.FULLSCREEN_WINDOW;
        updateDocVisibilityAndBkgr();
    }



    /**
     * Requires an attached activity, a non-empty marked list and a writable folder resolved from
     * the current tab's directory; otherwise it only shows a message.
     */
    public void processFiles() {
        if (activity == null)
            return;

        if (userMarkedItems == null || userMarkedItems.size() == 0) {
            msg("No files selected");
            return;
        }

        // A null result means the current directory cannot receive files, which leads to the else
        // branch.
        GFile destFolder = getWritableFolder(curTab.getDir());
        if (destFolder != null) {
            actionInProgress = true;
            actionStartedTime = System.currentTimeMillis();

            D.w("#action started#");
            // A helper thread waits two seconds and then refreshes the current tab on the UI
            // thread; an interrupt only shortens the wait.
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
                    ((AnyActivity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tabsUpdateCurrentTab((AnyDocument) curTab);
                        }
                    });
                }
            }).start();
            // One dialog is reused across concurrent operations, and each call adds its own
            // ProgressGFile row.
            if (userActionDialogProgress == null)
                userActionDialogProgress = new DialogProgress(this);
            final ProgressGFile f = userActionDialogProgress.addProcess();
            f.name = "Loading...";
            // Shared end path for both normal completion and cancel-all: it removes this row,
            // recomputes actionInProgress from the remaining rows and refreshes the tab. It must
            // run on the UI thread, and its callers post it there.
            final Runnable onCancelProcessAction = new Runnable() {

                @Override
                public void run() {
                    D.w("");

                    userActionDialogProgress.removeProcess(f);
                    userActionDialogProgress.notifyDataSetChanged();

                    actionInProgress = userActionDialogProgress.items.size() > 0;

                    ((AnyDocument) curTab).refresh();
                    tabsUpdateCurrentTab((AnyDocument) curTab);
                }
            };

            // A snapshot copy, so clearing userMarkedItems at the end of this method does not
            // change what the worker processes.
            List<GFile> userMarkedItemsTmp = new ArrayList<>();
            for (int i = 0; i < userMarkedItems.size(); i++) {
                D.w("userMarkedItems.get(" + i + ")=" + userMarkedItems.get(i).path);
                userMarkedItemsTmp.add(userMarkedItems.get(i));
            }

            // Worker callbacks arrive off the UI thread; onEndProgress and onError post to it and
            // return early if the fragment has lost its activity.
            final FilesProcessorRunnable processFilesRunnable = new FilesProcessorRunnable(userMarkedItemsTmp, destFolder, userAction) {
                @Override
                public void onEndProgress() {
                    if (AnyFragment.this.activity == null) return;

                    ((AnyActivity) AnyFragment.this.activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            D.w("#MSG_onEndProgress#");
                            onCancelProcessAction.run();
                        }
                    });
                }

                @Override
                public void onError(final Throwable e) {
                    if (AnyFragment.this.activity == null) return;

                    ((AnyActivity) AnyFragment.this.activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors that arrive after the user cancelled this row are not shown.
                            if (!f.connHolder.isCanceled()) {
                                D.w("#MSG_onError#: " + e.getMessage());
                                D.printCallers();
                                AH.msg(AnyFragment.this.activity, e.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void onProgress(GFile gFile, String status) {
                    // Per-file status goes to the dialog with remaining set to 0.
                    AnyFragment.this.updateProgressDialogAction(f, 0, gFile, status);
                }
            };

            // Each operation gets its own holder, separate from defaultConHolder; the pause
            // handler below depends on that separation.
            GConnectionHolder localGConnHolder = new GConnectionHolder(this) {

                @Override
                public void updateProgress(String status, String done, long remaining, String message) {
                    // For a FAILED update the message is passed to onError; a user-cancel message
                    // gets no "Operation failed." prefix.
                    if (done == "FAILED")
                        processFilesRunnable.onError(new Error((message.equals("Operation canceled by user") ? "" : "Operation failed. ") + message));
                    AnyFragment.this.updateProgressDialogAction(f, remaining, null, null);
                }
            };
            // The same holder is attached to the worker and to the row, so pause and cancel on the
            // row reach the running operation.
            processFilesRunnable.setConnectionHolder(localGConnHolder);
            f.connHolder = localGConnHolder;

            // Created before init so the cancel-all callback can capture it; it is started only
            // after the dialog is shown.
            final Thread workthread = new Thread(processFilesRunnable);

            // init receives four callbacks in order: cancel all, close dialog, pause/resume a row,
            // and cancel a row.
            userActionDialogProgress.init(new Runnable() {  // cancel all
                public void run() {
                    D.w("#cancel all#");
                    userActionDialogProgress.dismissIfNoProcesses();

                    if (workthread != null) {
                        D.w("interrupting");
                        // Cancels every row's holder in the dialog, not only the one created by
                        // this call.
                        for (GFile d : userActionDialogProgress.items) {
                            d.connHolder.cancel();
                        }
                    }

                    onCancelProcessAction.run();
                }
            }, new Runnable() { // close dialog
                public void run() {
                    userActionDialogProgress.dismissIfNoProcesses();
                    tabProgressItem.selected = false;
                    tabsUpdateCurrentTab((AnyDocument) curTab);
                }
            }, new Runnable1<ProgressGFile>() { // pause/resume process (when clicking on progress)
                public void run(ProgressGFile f) {
                    D.w("");
                    BasicConnection bConn = f.connHolder.getBasicCon();
                    // Pausing a row must never touch defaultConHolder or its BasicConnection; if
                    // either is shared, an Error is thrown before anything is paused.
                    if (f.connHolder == defaultConHolder) {
                        D.printCallers();
                        throw new Error("invalid state: f.connHolder==defaultConHolder");
                    } else if (bConn != null && bConn == defaultConHolder.getBasicCon()) {
                        D.printCallers();
                        throw new Error("invalid state: f.connHolder.getBasicCon()==defaultConHolder.getBasicCon()==" + bConn);
                    }

                    if (!f.connHolder.isPaused())
                        f.connHolder.pause();
                    else
                        f.connHolder.resume();

                    userActionDialogProgress.notifyDataSetChanged();
                }
            }, new Runnable1<ProgressGFile>() { // cancel process (when clicking on cancel button)
                public void run(ProgressGFile f) {
                    D.w("");
                    // Only signals the holder; the row itself is removed later by
                    // onCancelProcessAction.
                    f.connHolder.cancel();
                }
            });
            userActionDialogProgress.notifyDataSetChanged();
            userActionDialogProgress.show();

            workthread.start();

        } else {
            // MOVE gives "You can not move files here", DUPLICATE gives "duplicate", and any other
            // action gives "process".
            String actionName = userAction == UserAction.DUPLICATE ? "duplicate" : "process";
            msg("You can not " + (userAction == UserAction.MOVE ? "move" : actionName) + " files here");
        }

        // Runs whether or not a destination folder was found.
        if (userAction != UserAction.DUPLICATE) // marked files are kept after duplicate
            userMarkedItems.clear();
    }

    public int pxFromDp(float dp) {
        return ((AnyActivity) activity).pxFromDp(dp);
    }

    @SuppressWarnings("ConstantConditions")
    public int px(double dp) {
        final float scale = ((AnyActivity) activity).getBaseContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }


    /**
     * Parses comma-separated integers and skips bad entries after passing them to
     * handleProcessError: "1,x,3" gives [1, 3], and an empty string gives an empty list.
     */
    protected List<Integer> readLayers(String layersString) {
        List<Integer> layers = new ArrayList<>();
        for (String s : layersString.split(",")) {
            try {
                layers.add(Integer.parseInt(s));
            } catch (Throwable t) {
                handleProcessError(t);
            }
        }
        return layers;
    }
    @Override
    protected void registerForDrag(View v) {
        // Drag is only registered on API 11 and up. A long click starts a drag whose clip has
        // plain-text and uri-list types, is labelled with the activity's class name, uses the
        // default shadow and has no local state.
        if (Build.VERSION.SDK_INT >= 11) {
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                @SuppressLint("NewApi")
                public boolean onLongClick(View view) {
                    ClipData.Item item = new ClipData.Item("Drag & Drop");

                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_URILIST};
                    ClipData dragData = new ClipData(((AnyActivity) activity).getLocalClassName(),
                            clipDescription,
                            item);

                    Uri uri = Uri.parse("http://www.samsung.net/");

                    dragData.addItem(new ClipData.Item(uri));

                    View.DragShadowBuilder dragShadow = new View.DragShadowBuilder();

                    return view.startDrag(dragData, dragShadow, null, 0);
                }
            });
        }
    }
    /**
     * Reuses the list object, clearing rather than replacing it. On any failure a message is
     * shown, rows read before the failure stay in the list, and the cursor is still closed in
     * finally.
     */
    public void reloadConnections() {
        if (mConnections == null)
            mConnections = new ArrayList<ConnectionData>();
        else
            mConnections.clear();
        Cursor cursor = null;
        try {
            cursor = db.query("SELECT id, name, domain, conType, prefix, host, user, pass, remoteFolder FROM connections ORDER BY name", false);
            // An empty table skips the loop and leaves the list empty.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    ConnectionData conData = new ConnectionData();
                    // The index follows the SELECT column order, so changing the query's columns
                    // requires the same change to these reads.
                    int i = 0;

                    conData.id = cursor.getString(i++);
                    conData.name = cursor.getString(i++);
                    conData.domain = cursor.getString(i++);
                    conData.conType = cursor.getString(i++);
                    conData.prefix = cursor.getString(i++);
                    conData.host = cursor.getString(i++);
                    conData.user = cursor.getString(i++);
                    conData.pass = cursor.getString(i++);
                    conData.remoteFolder = cursor.getString(i++);

                    mConnections.add(conData);
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            msg("ERROR: unable to load saved connections. If this problem persists, please reinstall this app.");
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
    /**
     * Rows typed as system library or system folder are refused; others open a prompt prefilled
     * with the current name.
     */
    void renameLibraryItem(final GFile file) {
        if (file == null)
            return;

        final int index = db.getInt("SELECT " + DB.ColLibraries.name_type + " FROM libraries WHERE " + DB.ColLibraries.name_id + "=" + file.id);
        final boolean isSystemLibrary = index == DB.TYPE.SYSTEM_LIBRARY || index == DB.TYPE.SYSTEM_FOLDER;

        if (isSystemLibrary) {
            msg(R.string.t_Cannot_rename_system_library);
        } else {
            String title = t(R.string.t_dialog_file_rename_title);
            DialogPrompt.show(ct, title, file.name, new Function1<Boolean, String>() {
                @Override
                public Boolean run(String newName) {
                    // An empty name returns false and nothing is written.
                    if (newName.length() == 0)
                        return false;
                    ContentValues cv = new ContentValues();
                    cv.put("name", newName);
                    cv.put("path", file.path);
                    // Writes the new name together with the file's existing path, then refreshes
                    // the library lists.
                    db.update("libraries", file.id, cv);
                    updateLibraryLists();
                    return true;
                }
            });
        }
    }
    /**
     * Replaces $1, $2 and so on with the arguments in order: ("Copy $1 to $2", "a", "b") gives
     * "Copy a to b".
     */
    protected String replace(String s, String... params) {
        if (params.length > 0) {
            for (int x = 0; x < params.length; x++)
                s = s.replace("$" + (x + 1), params[x]);
        }
        return s;
    }

    /**
     * Moves focus to v and hides the keyboard for it.
     */
    void requestFocusWithoutKeyboard(View v) {
        v.requestFocus();
        hideKeyboard(v);
    }

    public void safelyExit() {
        D.w("");
        exit();
    }

    protected void saveSetting(String pref, boolean value) {
        SharedPreferences settings = getSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref, value);
        // commit writes synchronously; its success result is ignored.
        editor.commit();
    }
    /**
     * Null input is ignored; without a current tab an error is shown and a debug event is sent.
     * Input containing "/" (which covers "://") opens as a folder; anything else is stored as
     * searchQuery and the search is turned on.
     */
    protected void search(final String s) {
        D.w("query=" + s);
        if (s == null)
            return;

        int first1 = s.indexOf("/");
        int first2 = s.indexOf("://");
        if (curTab == null) {
            AH.msg(activity, "Search error. Try again.");
            A.sendDebugEvent("AnyFragment.search() curTab =" + curTab, "trace=" + D.getTrace());
            return;
        }
        if (first1 > -1 || first2 > -1) {
            //detect folder
            ((AnyDocument) curTab).openFolderAndCloseSearch(s);
        } else {
            searchQuery = s;
            ((AnyDocument) curTab).setSearchAndRefresh(true);
        }
    }
    /**
     * Always refreshes the directory, while the caller chooses whether to scroll to the top.
     */
    public void selectDocAndRefreshDir(AnyDocument b, boolean scrollTop) {
        selectDoc(b, scrollTop, true);
    }

    /**
     * Never scrolls to the top; the caller chooses whether to refresh.
     */
    public void selectDoc(AnyDocument b, boolean refreshDir) {
        selectDoc(b, false, refreshDir);
    }
    @Override
    protected void selectPreviousTab() {
        selectPreviousTab(null);
    }
    /**
     * Uses Java serialization, so the object graph must be Serializable.
     */
    public byte[] ser(Object object) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(object);
        return b.toByteArray();
    }

    /**
     * Routes clicks to onContextItemSelected and returns the item so calls can be chained.
     */
    public MenuItem setContextListener(MenuItem item) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onContextItemSelected(menuItem);
            }
        });
        return item;
    }
}
