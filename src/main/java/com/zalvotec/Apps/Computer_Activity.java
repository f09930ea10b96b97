/*
 * Runs a desktop-style file explorer that browses local drives, a Memory view of running
 * processes, installed applications and saved SMB, FTP and SFTP connections, and can also act as
 * an open or save picker for other apps. onCreate reads the launching intent into modal, loads
 * settings and the theme, builds the views and opens the first tab. Every navigation goes through
 * openDir and openFolder. These fill mItems directly for the virtual roots, or start a procDir
 * thread whose results come back through the static myHandler. Copy, move and delete snapshot the
 * selection into mMarkedItems, and processFiles hands it to a ProcessFilesThread whose messages
 * drive a progress dialog. Dialogs are built once in onCreateDialog and refreshed in
 * onPrepareDialog.
 */
package com.zalvotec.Apps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zalvotec.Common.Constant;
import com.zalvotec.Common.FilenameComparator;
import com.zalvotec.Common.Functions;
import com.zalvotec.Common.GConnectionListener;
import com.zalvotec.Common.GFile;
import com.zalvotec.Common.HorizontalListView;
import com.zalvotec.Common.ProcessFilesThread;
import com.zalvotec.Common.StorageOptions;
import com.zalvotec.Common.Zip;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.appchooser.Thumb_BaseAdapter;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.FtpConnection;
import net.sf.jftp.net.wrappers.Sftp2Connection;
import net.sf.jftp.net.wrappers.SmbConnection;

public class Computer_Activity extends Activity
{
	/**
	 * Extra keys that older Settings apps read to find the package whose details to show.
	 * showInstalledAppDetails uses the _22 key on API level 8 and the _21 key below it;
	 * showDetailsProcess passes the same string as the _21 key as a literal.
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private static final String APP_PKG_NAME_22 = "pkg";
	/**
	 * Explicit component of the Settings screen for one installed app. showInstalledAppDetails
	 * targets it only below API level 9, while showDetailsProcess targets it on every level.
	 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	/**
	 * When true, onCreate sets the fullscreen window flag before any content is shown; nothing in
	 * this class assigns it, so it keeps the value it is declared with.
	 */
	private boolean misFullScreen = false;

	/**
	 * Request code for the preferences screen started from the options menu; onActivityResult
	 * reloads settings only when this code comes back.
	 */
	private final static int REQ_SYSTEM_SETTINGS = 0;

	private final static int SAVE_AS_PICTURE_REQUEST_CODE = 1;
	private final static int SELECT_PICTURE_REQUEST_CODE = 0;

	/**
	 * Key into mSoundPoolMap: addSound stores the pool's sample id under it and playSound looks
	 * the id up again.
	 */
	private final static int SOUND_OPEN_FOLDER = 1;

    /**
     * Message codes for the handler built in processFiles. MSG_onEndProgress has the same value 1
     * that procDir sends when a listing ends. MSG_onError has the value 2 that procDir uses for
     * search progress. The two handlers therefore give these numbers different meanings.
     */
    public static final int MSG_onProgress = 0;
    public static final int MSG_onEndProgress = 1;
    public static final int MSG_onError = 2;
    public static final int MSG_onStartProgress = 3;

    /**
     * Ids passed to showDialog; each one is built in onCreateDialog and, where its content depends
     * on the current selection or parameters, refreshed again in onPrepareDialog before every
     * later showing.
     */
    private final int DIALOG_EXIT_APP = 0;
    private final int FOLDER_CREATE = 1;
    private final int FILE_RENAME = 2;
    private final int FILE_DETAILS = 3;
    private final int FILE_DELETE = 4;
    private final int NEW_TXT = 5;
    private final int FILE_RENAME_FAVORITE = 6;
    private final int SPECIAL_FOLDER_CREATE = 7;
    private final int EDIT_CONNECTION = 8;
    private final int CONNECTION_FAILED = 9;
    private final int WHATSNEW = 13;
    private final int DLG_BROWSE_RESOURCE = 14;
    static final int DLG_INFO = 15;

    private static final int REQ_OPENFILE = 0;

    /**
     * Cache of launcher activities shared by every instance of this activity; getRunableList fills
     * it on first use and queries again only when asked to reload.
     */
    private static List<ResolveInfo> infoList = null;

    /**
     * Read by the completion callback that openFile passes to processFiles after a remote file has
     * been copied into the temp folder; openFile sets it to null just before starting that copy,
     * so nothing is opened unless a new value arrives.
     */
    public static GFile lastFileProcessed = null;

    /**
     * Picker mode taken from the launching intent: empty for normal browsing, "open" to return a
     * chosen file, "save" to return a new file path. Most UI branches test only its length, so any
     * non-empty value counts as picker mode.
     */
    private String modal = "";

    /**
     * mItems backs the main grid adapter and is replaced on each folder open; sideItems backs the
     * sidebar list and is rebuilt by updateSidebar.
     */
    List<GFile> mItems = null;
    List<GFile> sideItems = null;
    /**
     * Assigned through setCurDirVar so that prevDir keeps track of the last different folder,
     * which refreshFilesList uses to highlight where the user came from.
     */
    private GFile mCurrentDir = null;
    private GFile mComputer, mNetwork, mApplications, mMemory;
    private GFile mRenameFile = null;
    private GFile mDetailFile = null;
    private GFile startFolder = null;
    private GFile mSelectedFile = null;
    /**
     * Pending clipboard action. ACTION_COPY and ACTION_CUT make Paste run processFiles, and
     * ACTION_DELETE is set just before a delete; processFiles hands the current value to the
     * worker unchanged, so it must be set before that call.
     */
    private int mAction = ACTION_NONE;
    /**
     * Settings mirrored from shared preferences by loadSettings; these initial values only hold
     * until onCreate has called it.
     */
    private boolean misShowHiddenFiles = false;
    private boolean misTaskbarOn = true;
    private boolean misTasksOn = true;
    private boolean misAppsOn = true;
    private boolean misTopTaskbar = true;
    private boolean misSoundOn = true;
    private boolean misLowSounds = false;
    private boolean misShowAds = false;
    /**
     * Theme name read from preferences; loadTheme applies the black theme only for the exact value
     * ThemeBlack and the white theme for anything else.
     */
    private String misTheme = "ThemeWhite";
    private boolean mis_datadisk_on = false;
    private int mis_whatsnew_on = 0;
    /**
     * Counts down the launches left while ads are switched off; loadSettings turns ads on when it
     * reaches zero and restarts it from the default of 20.
     */
    private int misStartsWithoutAd = 0, misStartsWithoutAd_Default = 20;
    private boolean mis_realhdd_on = false;
    /**
     * One listener shared by every GFile created in this class; it must exist before the first
     * GFile is constructed, because each constructor call receives it.
     */
    GConnectionListener conLis;
    /**
     * True while a folder listing is running; updateOpenning keeps it in step with the refresh and
     * cancel buttons, and the listing handler clears it on each message it receives.
     */
    public boolean openning = false;

    // used by the DLG_INFO dialog
    String dlg_info_message = "", dlg_info_title = "";

  //Toolbar
    Button mMouseOn, btnNewFolder, mCopy, mCut, mPaste, mDelete, mMultiSelect, mMultiSelectOn, mSelectAll, btnViewList, btnViewTile, btnViewThumb;
    ImageButton mupward, mrefresh, msystem, mDoSearch, mCancelSearch, mCancel, btnNewWindow;
    Button btnSave;
    EditText txtFilename, txtPath, txtSearch;
    RelativeLayout llNavigation;
    boolean hasRD = false;

    /**
     * Current layout, one of "list", "tile" or "thumb"; onCreate picks list or thumb in picker
     * mode, and setView applies the value to the grid column width and the adapter.
     */
    String mView = "tile";

    private Context mContext;

    /**
     * While true, a tap on a grid item toggles its selected flag instead of opening it.
     */
    boolean multiSelActive = false;
    /**
     * Snapshot of the items that the next paste, delete, details or icon action works on;
     * mark_selection fills it from the selected flags of mItems.
     */
    List<GFile> mMarkedItems = null;
    /**
     * Running apps shown after the folder tabs in the tab strip; rebuilt by refreshTasks.
     */
    List<GFile> mTasks = null;
    HorizontalScrollView mToolbar;
    LinearLayout mTaskbar, mFooter, mHeader;
    RelativeLayout mSaveAsBar;
    Computer_BaseAdapter madapter;
    Computer_List_BaseAdapter ladapter;
    Computer_Tabs_BaseAdapter tabsAdapter;
    /**
     * mTabs holds one folder per open window; tabItems is what the tab strip actually shows, the
     * contents of mTabs followed by those of mTasks when tasks are enabled.
     */
    List<GFile> tabItems, mTabs;
    GridView gridview;
    ProgressDialog progDlg;
    ListView sidebar;
    HorizontalListView tabsView;
    /**
     * Static handler replaced by every folder listing and every file operation. procDir compares
     * it with its own handler, so only the newest listing may put its results into mItems.
     */
    static Handler myHandler;
    AlertDialog whatsnew_dialog;
    CheckBox openwith_always;

    Thumb_BaseAdapter extensions_adapter;

    String mTitle = "";

    /**
     * Index into mTabs of the active tab; closeTab sets it to -1 so that selectTab treats the next
     * index as a change and opens it.
     */
    private int tabi = 0;

    private static final int ACTION_NONE = 0;
    private static final int ACTION_CUT = 1;
    private static final int ACTION_COPY = 2;
    private static final int ACTION_DELETE = 3;

    /**
     * The single live network connection. connectionRequest reuses it while the host and
     * connection type stay the same and replaces it when either changes.
     */
    BasicConnection conn = null;

    List<GFile> mDrives = null;
    /**
     * Shared by reloadConnections and reloadFavorites, each closing the previous cursor before its
     * own query; onDestroy closes whichever is left.
     */
    Cursor mCursor;
    Computer_SQLiteOpenHelper db;
    List<GFile> mFavorites;
    List<GConnection> mConnections;
    /**
     * Which list the last context menu came from, "gridview" or "sidebar"; onContextItemSelected
     * uses it to choose the adapter that info.position indexes.
     */
    String contextMenuType = "";
    /**
     * Library folder name that the SPECIAL_FOLDER_CREATE dialog offers to create;
     * openSpecialFolder sets it just before showing that dialog.
     */
    String mCreateSpecialFname = "";
    private static final String SCHEME = "package";
    Zip zip;

    /**
     * Connection type names loaded from resources; the connection dialog turns a spinner position
     * into an entry of this array and, through getConTypeIndex, an entry back into a position.
     */
    String[] conn_types;
    /**
     * Parameters for the EDIT_CONNECTION dialog: a non-empty dlgprm_id makes it edit that saved
     * row, otherwise dlgprm_conType and dlgprm_host prefill a new entry.
     */
    String dlgprm_conType = "", dlgprm_host = "", dlgprm_id = "";
    /**
     * Must run before setContentView, since setTheme only styles views inflated after it; a theme
     * changed later in the settings screen takes effect through restartApp.
     */
    public void loadTheme() {
        if (misTheme.equals("ThemeBlack")) {
            setTheme(R.style.ThemeBlack);
        } else {
            setTheme(R.style.ThemeWhite);
        }
    }

    /**
     * Finishing and starting again with the same intent rebuilds the activity from scratch, which
     * lets a new theme apply; the picker mode carried by that intent is kept.
     */
    public void restartApp(){
    	Intent intent = getIntent();
    	this.finish();
    	this.startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        D.Activate(this);

        D.i("onCreate");
        super.onCreate(savedInstanceState);

        mContext = this;

        if (misFullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The listener must exist before any GFile is built, including the one for the save path a
        // few lines below, because every GFile receives conLis.
        init_con_lis();

        // check modal
        Intent it = getIntent();

        // ACTION_GET_CONTENT makes this a picker: open mode by default, or save mode when the
        // caller passes the int extra operation with value 1.
        if (it != null && it.getAction() != null && it.getAction().equals(Intent.ACTION_GET_CONTENT)) {
            D.d("has intent");
            D.d("it.getAction()=" + it.getAction());
            modal = "open";
            int operation = it.getIntExtra("operation", 0);
            D.d("operation=" + operation);
            // operation 1: pick a file for saving
            if (operation == 1) {
                modal = "save";
            }
        } else if (it != null && it.getAction() != null && it.getAction().equals("android.intent.action.POST_CONTENT")) {
            D.d("has intent");
            D.d("it.getAction()=" + it.getAction());
            // The POST_CONTENT action always means save mode; the optional filepath extra suggests
            // a name and a start folder.
            modal = "save";
            String filepath = it.getStringExtra("filepath");
            D.w("filepath=" + filepath);
            // A filepath that does not exist yet goes whole into the file name box. For an
            // existing file only its name is used, and browsing starts in its parent folder.
            if (filepath != null && !filepath.equals("")) {
                GFile f = new GFile(filepath, conLis);
                if (!f.exists()) {
                    saveFilename = filepath;
                } else {
                    saveFilename = f.name;
                    startFolder = f.getParentFile();
                }
            }
            D.w("saveFilename=" + saveFilename);
        } else {
            D.d("no intent");
            modal = "";
        }

		if (modal.length() > 0) {
        	if (it != null && "image/*".equals(it.getType())){
        		mView = "thumb";
				if (startFolder == null) {
					startFolder = new GFile("custom://Pictures", "Pictures", false, conLis, false, "pictures");
				}
        	}else{
        		mView = "list";
        	}
		}

        D.d("getParent()==null = " + (getParent() == null ? true : false));
        D.d("modal=" + modal);
        D.d("mView=" + mView);

        // Settings are loaded before the theme because loadTheme reads misTheme, and both run
        // before setContentView so the chosen theme styles the inflated layout.
        loadSettings();
        loadTheme();

        // load view
        setContentView(R.layout.explorer);
        // initToolbar and init look views up by id, so they must follow setContentView; init also
        // creates the adapters and lists that openNewWindow fills.
        initToolbar();
        init();
        initSounds();

        init_integrated_apps();

        // Set before the first window opens, so openComputer, openMemory and openApplications play
        // the open sound from the very first listing on.
        appInitialized = true;

        // open new window
        if (startFolder != null) getDrives();
        openNewWindow(startFolder);

        // The what's-new dialog is only offered outside picker mode.
        if (modal.equals(""))
            showWhatsNew();
    }

    private SoundPool mSoundPool;
    private AudioManager  mAudioManager;
    private HashMap mSoundPoolMap;

    /**
     * The pool plays up to four streams at once on the music stream; each sample is loaded once
     * and its pool id is kept in mSoundPoolMap under the caller's index.
     */
    public void initSounds() {
        D.i("()");
        // Set up sound effects
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap();

        // Load sounds
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        addSound(SOUND_OPEN_FOLDER, R.raw.open_folder);
    }

    public void addSound(int index, int SoundID)
    {
        // SoundPool.load returns the sample id that play needs later; loading happens in the
        // background, so a play requested before it completes can stay silent.
        mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));
    }

    public void playSound(int index)
    {
        D.i("playSound(" + index + ")");
        if (misSoundOn) {
            D.w("mAudioManager=" + mAudioManager);
            // Volume is the music stream's current level as a fraction of its maximum, e.g. level
            // 6 of 15 gives 0.4; the low-sounds setting divides that by 8, giving 0.05.
            float streamVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            streamVolume = streamVolume / (float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            D.i("streamVolume=" + streamVolume);

            if (misLowSounds) streamVolume = streamVolume / 8;
            // An index that was never added yields null from the map, and unboxing it throws; that
            // and any pool error are caught here, so a sound problem never interrupts navigation.
            try{
                mSoundPool.play((Integer) mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }


    LinearLayout ad_holder;
    private AdView adView;
    boolean ad_initialised = false, isAdVisible=false;

    /**
     * Shows or hides the banner, creating the AdView only on the first visible call; later calls
     * just switch ad_holder's visibility. On the first run after an install or update, the banner
     * is forced visible until it has been created once, whatever visible says.
     */
    private void toggle_ad(boolean visible) {
        D.i("visible=" + visible);
        if (isFirstRunAfterInstall() && !ad_initialised) visible = true;
        isAdVisible = visible;

        if (visible) {
            D.w("ad_initialised=" + ad_initialised);
            if (!ad_initialised) {
                ad_initialised = true;
                // Create the adView
                D.w("# creating AdView (if fin does not appear, it is stuck at this line)");
                // The ad unit id comes from resources, and the view is inserted at index 0 so it
                // sits before any other child of ad_holder.
                adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.ad_code));
                ad_holder.addView(adView, 0);

                // Initiate a generic request to load it with an ad
                AdRequest request = new AdRequest();
                // Requests from the emulator and from every device id listed in resources are
                // marked as test requests.
                String[] test_devices = getResources().getStringArray(R.array.test_devices);
                request.addTestDevice(AdRequest.TEST_EMULATOR); // Emulator
                for (String deviceId:test_devices){
                    request.addTestDevice(deviceId);
                }
                adView.loadAd(request);
            }
            ad_holder.setVisibility(View.VISIBLE);
        } else {
            ad_holder.setVisibility(View.GONE);
        }
        D.i("/end");
    }

    /**
     * Opens a path typed into the address box; going through openDir also ends a running search
     * before the new folder is listed.
     */
    private void openUrl(String url) {
        openDir(new GFile(url, conLis));
    }

    /**
     * Looks up the bars and wires the buttons. In picker mode only the address box, search, up,
     * refresh, cancel and, when saving, the save bar are set up.
     */
    private void initToolbar(){
        D.i("initToolbar()");

        llNavigation = (RelativeLayout) findViewById(R.id.llNavigation);
    	mToolbar = (HorizontalScrollView) findViewById(R.id.toolbar);
    	mTaskbar = (LinearLayout) findViewById(R.id.taskbar);
    	mFooter = (LinearLayout) findViewById(R.id.footer);
    	mHeader = (LinearLayout) findViewById(R.id.header);
        mSaveAsBar = (RelativeLayout) findViewById(R.id.llSaveAsBar);
        txtPath = (EditText) findViewById(R.id.txtPath);

        // The address box opens whatever was typed for any editor action, whichever key fired it,
        // and reports the action as handled.
        txtPath.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                openUrl(txtPath.getText().toString());
                return true;
            }
        });

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                setSearch(true);
                return true;
            }
        });

        // Picker mode hides the toolbar and taskbar and never wires their buttons, so those Button
        // fields stay null there; setMultiSelect checks modal before touching them for this
        // reason.
        if (modal.length() > 0) {
        	mToolbar.setVisibility(View.GONE);
        	mTaskbar.setVisibility(View.GONE);

            if (modal.equals("save")) {
            	mSaveAsBar.setVisibility(View.VISIBLE);
            } else {
            	mSaveAsBar.setVisibility(View.GONE);
            }

        } else {
        	mSaveAsBar.setVisibility(View.GONE);

        	btnViewList = (Button) findViewById(R.id.view_list);
        	btnViewList.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "View list", 0L);
    	            setView("list");
                    msg("List view");
    	        }
    	    });

    		btnViewTile = (Button) findViewById(R.id.view_tile);
    		btnViewTile.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	A.sendEvent("behaviour", "Main Menu", "View tile", 0L);
    	            setView("tile");
                    msg("Tiles view");
    	        }
    	    });

    		btnViewThumb = (Button) findViewById(R.id.view_thumb);
    		btnViewThumb.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "View thumb", 0L);
    	            setView("thumb");
                    msg("Thumbnails view");
    	        }
    	    });

    		btnNewWindow = (ImageButton) findViewById(R.id.new_tab);
    		btnNewWindow.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            A.sendEvent("behaviour", "Main Menu", "New tab", 0L);
    	            openNewWindow();
    	    	}
    	    });

    		btnNewFolder = (Button) findViewById(R.id.new_folder);
    		btnNewFolder.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            A.sendEvent("behaviour", "Main Menu", "New folder", 0L);
    	            showDialog(FOLDER_CREATE);
    	        }
    	    });

        	// Copy marks the selection and, through mark_selection, also puts the selected paths
        	// on the clipboard joined by |.
        	mCopy = (Button) findViewById(R.id.copy);
            mCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Copy", 0L);
                    mAction = ACTION_COPY;
                    mark_selection();
                    msg("Files marked for duplication");
                }
            });

        	mCut = (Button) findViewById(R.id.cut);
        	mCut.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Cut", 0L);
    	            mAction = ACTION_CUT;
                    mark_selection();
                    msg("Files marked for movement");
    	        }
    	    });

        	// Paste does nothing until Copy or Cut has set mAction; the marked items are then
        	// processed into the current folder, which is re-listed when the worker finishes.
        	mPaste = (Button) findViewById(R.id.paste);
        	mPaste.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Paste", 0L);
    	            if (mAction == ACTION_COPY || mAction == ACTION_CUT) processFiles();
    	        }
    	    });

        	// The selection is marked first so the FILE_DELETE dialog can name what it will
        	// remove; nothing is deleted until its Yes button runs.
        	mDelete = (Button) findViewById(R.id.delete);
        	mDelete.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Delete", 0L);
    	            mAction = ACTION_DELETE;
    	            mark_selection();
                    multiSelActive = false;
                    showDialog(FILE_DELETE);
    	        }
    	    });

        	mMultiSelect = (Button) findViewById(R.id.multi_select);
        	mMultiSelect.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Multi select", 0L);
    	            setMultiSelect(true);
                    multiSelActive = true;
    	        	msg("Multiselect activated");
    	    	}
    	    });

        	mMultiSelectOn = (Button) findViewById(R.id.multi_select_on);
        	mMultiSelectOn.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Disable multi select", 0L);
    	            setMultiSelect(false);
    	        	msg("Multiselect disabled");
    	    	}
    	    });

        	mSelectAll = (Button) findViewById(R.id.select_all);
        	mSelectAll.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Selet all", 0L);
                    // Selects every unselected item and counts how many changed, e.g. with 3 of 5
                    // already selected csel ends at 2; only a count of 0 means all were selected.
                    int i, csel = 0;

					for (i = 0; i < mItems.size(); i++) {GFile item = mItems.get(i);
						if (!item.selected) { item.selected = true; csel++; }
					}

					// everything was already selected: deselect all
					if (csel == 0) {
						for (i = 0; i < mItems.size(); i++) mItems.get(i).selected = false;
					}

					refreshFilesList(false, false);
					updateTitle();
    	        }
    	    });
        }

    	mupward = (ImageButton) findViewById(R.id.upward);
    	mupward.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
                A.sendEvent("behaviour", "Main Menu", "Upward", 0L);
	            upward();
	    	}
	    });

    	mrefresh = (ImageButton) findViewById(R.id.refresh);
    	mrefresh.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
                A.sendEvent("behaviour", "Main Menu", "Refresh", 0L);
                refresh();
	        }
	    });

        // Cancel only swaps itself back for the refresh button; a listing already running still
        // delivers its result.
        mCancel = (ImageButton) findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.sendEvent("behaviour", "Main Menu", "Cancel", 0L);
    	        mCancel.setVisibility(View.GONE);
    	        mrefresh.setVisibility(View.VISIBLE);
            }
        });

        mDoSearch = (ImageButton) findViewById(R.id.doSearch);
        mDoSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.sendEvent("behaviour", "Main Menu", "Search", 0L);
                setSearch(true);
            }
        });

        mCancelSearch = (ImageButton) findViewById(R.id.cancelSearch);
        mCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.sendEvent("behaviour", "Main Menu", "Cancel search", 0L);
                setSearch(false);
            }
        });

        // The save bar and its controls exist only in save mode, so they are looked up and wired
        // only then.
        if (modal.equals("save")) {
            btnSave = (Button) findViewById(R.id.btnSave);
            txtFilename = (EditText) findViewById(R.id.txtFilename);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    A.sendEvent("behaviour", "Main Menu", "Save", 0L);

                    if (txtFilename.getText().length() == 0) {
                        msg("Please enter the new file name first");
                    } else {
                        // The new file's path is the current folder plus the typed name. In save
                        // mode openFile skips its existence and read checks and hands this path
                        // back to the calling app.
                        String newFilePth = mCurrentDir.getAbsolutePath() + GFile.s + txtFilename.getText();
                        D.d("newFilePth=" + newFilePth);

                        GFile f = new GFile(newFilePth, conLis);
                        openFile(f, false, false, false);
                    }
                }
            });
        }
	}

    /**
     * prevDir takes the old current folder only when the folder really changes and differs from
     * the existing prevDir, so refreshing the same folder keeps the older entry that
     * refreshFilesList highlights.
     */
    private void setCurDirVar(GFile f) {
        D.i("()");

        if (mCurrentDir != null && f != null && !mCurrentDir.path.equals(f.path)) {
            if (prevDir == null || !prevDir.path.equals(mCurrentDir.path)) {
                prevDir = mCurrentDir;
            }
        }

        mCurrentDir = f;
    }

	/**
	 * While true, listings recurse through subfolders and show only matching files instead of the
	 * folder's own contents.
	 */
	private boolean searchOn = false;
    private void setSearch(boolean on) {
        searchOn = on;
        if (searchOn) {
            mDoSearch.setVisibility(View.GONE);
            mCancelSearch.setVisibility(View.VISIBLE);

			// A search started from the Computer view runs from the last drive, which is the
			// System Disks entry at / that getDrives appends after every other drive.
			if (mCurrentDir == mComputer && mDrives.size()>0) {
				setCurDirVar(mDrives.get(mDrives.size() - 1));
			}
        } else {
            txtSearch.setText("");
            mDoSearch.setVisibility(View.VISIBLE);
            mCancelSearch.setVisibility(View.GONE);
        }
        // Reopening the folder switches the listing between search results and normal contents.
        openFolder(mCurrentDir);
    }

    boolean connectionsLoaded = false;
    /**
     * Rebuilds mConnections from the connections table sorted by name. The column indexes read in
     * the loop follow the order of the SELECT list, so the two must be changed together.
     */
    private void reloadConnections() {
        // Set even if the query fails, so getConnection does not query again on every lookup.
        connectionsLoaded = true;
        mConnections.clear();

        try{
            if (mCursor != null) mCursor.close();
            mCursor = db.query("SELECT _id, name, domain, conType, prefix, host, user, pass, remoteFolder FROM connections ORDER BY name");
            D.e("mCursor.getCount()=" + mCursor.getCount());
            mCursor.moveToFirst();
            // moveToFirst on an empty result has no row to read, hence the count check before the
            // do-while.
            if (mCursor.getCount() > 0){
                do{
                    D.e("mCursor.getString(0)=" + mCursor.getString(0));

                    GConnection gc = new GConnection();
                    gc.id           = mCursor.getString(0);

                    gc.name         = mCursor.getString(1);
                    gc.domain       = mCursor.getString(2);
                    gc.conType      = mCursor.getString(3);
                    gc.prefix       = mCursor.getString(4);
                    gc.host         = mCursor.getString(5);
                    gc.user         = mCursor.getString(6);
                    gc.pass         = mCursor.getString(7);
                    gc.remoteFolder = mCursor.getString(8);

                    mConnections.add(gc);
                } while ( mCursor.moveToNext() );
            }
        }catch (Throwable e){
            // Any database failure leaves mConnections empty or partly filled and shows a toast
            // instead of propagating.
            msg("ERROR: unable to load saved connections. If this problem persists, please reinstall this app.");
        }
    }

    /**
     * Plain holder for one saved connection row, with every field starting as an empty string.
     */
    public class GConnection{
        public String id = "", name = "", domain = "", conType = "", prefix = "", host = "", user = "", pass = "", remoteFolder = "";
    }

    public void openNetwork(){
        D.i("openNetwork()");

        // Reloaded on every visit, so connections added or edited in the dialog appear at once.
        reloadConnections();
        clearAllItems();
        setCurDirVar(mNetwork);
        txtPath.setText("");

        for (int i=0; i<mConnections.size(); i++) {
            GConnection gc = mConnections.get(i);
            String path = gc.conType + "://" + gc.host + File.separator;
            GFile it = new GFile(path, conLis);
            // The row id lets rename and delete find the database entry behind this item.
            it.id = gc.id;
            it.isConnection = true;
            it.conType = gc.conType;
            it.name = gc.host;
            it.iconResource = "computer";
            mItems.add(it);
        }

        refreshFilesList(false, true);

        mTitle = "Network";
        updateTitle();
        updateTabs();
        playSound(SOUND_OPEN_FOLDER);
    }

    /**
     * Redraws the grid and optionally scrolls. With selectPrevSubfolder, after moving up or back
     * to Computer, it selects and scrolls to the listed item whose path is the longest prefix of
     * prevDir. For example, going up from .../DCIM/Camera to .../DCIM highlights Camera.
     */
    protected void refreshFilesList(boolean scrollToTop, boolean selectPrevSubfolder) {
		D.i("");
		int scrollToPos = -1;

		if (selectPrevSubfolder) {
			GFile foundF = null;
			if (prevDir != null && mCurrentDir != null) {
				// Both paths get a trailing separator before the prefix test, so that a folder
				// named Cam does not match a previous folder named Camera.
				String prevPath = prevDir.path + (prevDir.path.endsWith(GFile.s) ? "" : GFile.s);
				// Runs only after going up: the previous path is longer than the current one, or
				// the current view is Computer, whose drive items may be prefixes of any path.
				if (prevDir != mCurrentDir && (mCurrentDir == mComputer || prevPath.length() > mCurrentDir.path.length()) ) {
					for(int i=0; i<mItems.size(); i++) {GFile f = mItems.get(i);
						String itemPath = f.path + (f.path.endsWith(GFile.s) ? "" : GFile.s);
						if (f != null && prevPath.startsWith(itemPath)) { // keep the longest matching path
							// scrollToPos is tested first, so foundF is only read once it has been
							// set; a longer matching path replaces a shorter one.
							if (scrollToPos == -1 || foundF.path.length() < f.path.length()) {
								scrollToPos = i;
								foundF = f;
							}
						}
					}
				}
			}
			if (foundF != null) foundF.selected = true;
		}

		madapter.notifyDataSetChanged();

    	// With no match and no scrollToTop the scroll position stays as it is; scrollToTop alone
    	// scrolls to position 0.
    	if (scrollToTop || scrollToPos > -1) {
            if (scrollToPos == -1) scrollToPos = 0;

	    	gridview.smoothScrollToPosition(scrollToPos);
    	}
    }

    /**
     * Returns the first saved connection whose type and host both match, or null; the table is
     * loaded on first use.
     */
    public GConnection getConnection(String conType, String host){
        D.i("getConnection(" + conType + "," + host + ")");

        if (!connectionsLoaded) reloadConnections();
        GConnection gc;
        for (int i=0; i<mConnections.size(); i++) {
            gc = mConnections.get(i);
            D.i("gc.conType=" + gc.conType + ", gc.host=" + host + ")");
            if (gc.conType.equals(conType) && gc.host.equals(host)) {
                return gc;
            }
        }
        return null;
    }

    /**
     * Looks a saved connection up by its row id, or returns null when none matches.
     */
    public GConnection getConnection(String id){
        D.i("getConnection(" + id + ")");

        if (!connectionsLoaded) reloadConnections();
        GConnection gc;
        for (int i=0; i<mConnections.size(); i++) {
            gc = mConnections.get(i);
            D.i("gc.id=" + gc.id);
            if (gc.id.equals(id)) {
                return gc;
            }
        }
        return null;
    }

    private void setMultiSelect(boolean on) {
        if (on) {
        	multiSelActive = true;
            if (modal.length() == 0) {
            	mMultiSelect.setVisibility(View.GONE);
            	mMultiSelectOn.setVisibility(View.VISIBLE);
            }
        } else {
        	multiSelActive = false;
            if (modal.length() == 0) {
            	mMultiSelect.setVisibility(View.VISIBLE);
            	mMultiSelectOn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While a listing runs, the refresh button is replaced by cancel; both calls are made from the
     * UI thread.
     */
    private void updateOpenning(boolean on) {
        if (on) {
            openning = true;
            mrefresh.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
    	} else {
            openning = false;
            mrefresh.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.GONE);
    	}
    }

    /**
     * Copies the selected items of the current listing into mMarkedItems and leaves multi-select.
     * Only for Copy are their paths put on the clipboard, e.g. two files give /a/x.txt|/a/y.txt.
     */
    private void mark_selection() {
		mMarkedItems.clear();

		GFile item;
		String clipboardText = "";

		for (int i = 0; i < mItems.size(); i++) {
			item = mItems.get(i);
			if (item.selected) {
                mMarkedItems.add(item);
                clipboardText += (clipboardText.length() > 0 ? "|" : "") + item.path;
            }
		}

		setMultiSelect(false);

        // copy selection to clipboard
        if (mAction == ACTION_COPY) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // With nothing selected the clipboard keeps its previous text.
            if (clipboardText.length() > 0) clipboard.setText(clipboardText);
        }

    }

    /**
     * Opens a library folder from the root of the first drive in mDrives that has it, e.g. Music
     * looks for a Music folder at each drive's root in order. Downloads falls back to Download,
     * and Pictures to the camera folder. If nothing is found and noMsg is false, the user is
     * offered to create it. Returns whether a folder was opened.
     */
    public boolean openSpecialFolder(String folderName, String iconResource, boolean noMsg){
        D.w("folderName="+folderName+", iconResource, noMsg");

		// Pictures switches to thumbnails and every other library to tiles, before anything is
		// opened.
		String newView = "tile";
		if (folderName.equals("Pictures")) {
			newView = "thumb";
		}

		if (!newView.equals(mView)) {
			setView(newView);
		}

		for (int i=0; i<mDrives.size(); i++) {
			GFile f = new GFile(mDrives.get(i).path + File.separator + folderName, conLis);
			f.iconResource = iconResource;
			if (f.exists()) {
				openDir(f);
                return true;
			}

        }

        if (folderName.equals("Downloads")){
            // The nested call passes noMsg true, so only this outer call may show the create
            // dialog.
            boolean sFound = openSpecialFolder("Download", iconResource, true);
            if (sFound) return true;
        }

        if (folderName.equals("Pictures")){
            File file = getDefaultPicturesFolder();
            if (file != null) {
                openDir(new GFile(file, conLis));
                return true;
            }
        }

		if (!noMsg) {
	        mCreateSpecialFname = folderName;
	        showDialog(SPECIAL_FOLDER_CREATE);
		}

        return false;
    }

    /**
     * Returns DCIM itself when it directly holds a visible file, otherwise its first visible
     * subfolder, otherwise the public Pictures folder, which may not exist.
     */
    public File getDefaultPicturesFolder() {
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (f.exists()) {
            String[] filePaths = f.list();
            // File.list returns null on I/O errors or denied access; the empty array makes both
            // loops do nothing.
            if (filePaths == null) filePaths = new String[0];
            for(String filePath : filePaths) {
                File file = new File(f.getAbsolutePath() + GFile.s + filePath);
                if (file.isFile() && !file.isHidden()) return f;
            }
            for(String filePath : filePaths) {
                File file = new File(f.getAbsolutePath() + GFile.s + filePath);
                if (file.isDirectory() && !file.isHidden() ) return file;
            }
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Builds the listener handed to every GFile. Most callbacks only log; updateProgress feeds the
     * progress dialog, and connectionRequest opens or reuses the network connection that a remote
     * GFile needs.
     */
    public void init_con_lis(){
        conLis = new GConnectionListener(){
            @Override
            public void connectionInitialized(BasicConnection con) {
                D.i("connectionInitialized()");
            }

            @Override public void updateRemoteDirectory(BasicConnection con) {
            }

            @Override
            public void actionFinished(BasicConnection con) {
                D.i("actionFinished()");
            }

            @Override
            public void connectionFailed(BasicConnection con, String why) {
                D.i("connectionFailed()");
            }

            @Override
            public void updateProgress(String file, String type, long bytes, String info) {
                D.i("updateProgress(file, " + type + ", " + bytes + "," + info + ")");
                // A FAILED update is reported through the running ProcessFilesThread as an error
                // message, which closes the progress dialog in processFiles' handler.
                if (type == "FAILED") {
                    pfThread.sendMsg(MSG_onError, "Operation failed. " + info);
                }

                // bytes becomes the bar position; the maximum was set from the file size when
                // MSG_onStartProgress arrived.
                if (progDlg!=null) progDlg.setProgress((int) bytes);
            }

            @Override
            public void connectionRequest(BasicConnection con, GFile file)
            {
                // Reuses conn when its host and type match the file, otherwise builds a new
                // connection from the saved entry for that host. Without a saved entry it only
                // queues EDIT_CONNECTION in pendingThreadDialog, which the listing handler in
                // openFolder later shows.
                D.i("connectionFailed()");

                D.e("file.conType=" + file.conType);
                // Local files have an empty conType and need no connection.
                if (file.conType.length() > 0) {
                    boolean must_reconnect = false;

                    boolean pendingDialog = false;

                    String newHost = file.host;
                    D.e("newHost=" + newHost);

                    // Any of four differences forces a new connection: none yet, no host, another
                    // host, or another protocol.
                    if (conn == null) {
                        D.e("conn is null");
                        must_reconnect = true;
                    } else if (conn.getHost() == null) {
                        D.e("conn.getHost() is null");
                        must_reconnect = true;
                    } else if (!conn.getHost().equals(newHost)) {
                        D.e("different host: conn.getHost()=" + conn.getHost());
                        must_reconnect = true;
                    } else if (!conn.getConType().equals(file.conType)) {
                        D.e("different conType: conn.getConType()=" + conn.getConType());
                        must_reconnect = true;
                    }

                    D.e("must_reconnect=" + must_reconnect);

                    GConnection gc;
                    if (must_reconnect) {
                        gc = getConnection(file.conType, newHost);
                        D.e("gc=" + gc);
                        if (gc == null) {
                            pendingDialog = true;
                            dlgprm_conType = file.conType;
                            dlgprm_host = newHost;
                            dlgprm_id = "";
                            pendingThreadDialog = EDIT_CONNECTION;
                        } else if (file.conType.equals("smb")) {
                            D.e("creating new SmbConnection instance..");
                            try{
                                // SMB takes its domain and credentials at construction; a failure
                                // is kept in pendingThreadMessage and queues the CONNECTION_FAILED
                                // dialog.
                                conn = new SmbConnection("smb://" + newHost + File.separator, gc.domain, gc.user, gc.pass, this);
                            }catch(Throwable e){
                                e.printStackTrace();
                                msg(e.getMessage());
                                pendingThreadMessage = e.getMessage();
                                pendingThreadDialog = CONNECTION_FAILED;
                            }
                        } else if (file.conType.equals("ftp")) {
                            D.e("creating new FtpConnection instance..");
                            conn = new FtpConnection(newHost);
                            conn.addConnectionListener(this);
                            D.d("conn.getConType()=" + conn.getConType());
                        } else if (file.conType.equals("sftp")) {
                            D.e("creating new Sftp2Connection instance..");
                            // SFTP connects on port 22; FTP and SFTP receive their credentials at
                            // login below.
                            conn = new Sftp2Connection(newHost, "22", null);
                            conn.addConnectionListener(this);
                            D.d("conn.getConType()=" + conn.getConType());
                        }
                    }

                    if (!pendingDialog) {

                        D.e("conn=" + conn);
                        if (conn != null) D.e("conn.isConnected()=" + conn.isConnected());

                        // A reused or newly built connection that is not yet logged in logs in
                        // with the saved user and password; the returned status is only logged.
                        if (conn != null && !conn.isConnected()) {
                            gc = getConnection(file.conType, newHost);
                            if (file.conType.equals("smb")) {
                                SmbConnection tCon = (SmbConnection) conn;
                                boolean status = tCon.login(gc.user, gc.pass);
                                D.e("status=" + status);
                            } else if (file.conType.equals("ftp")) {
                                FtpConnection tCon = (FtpConnection) conn;
                                int status = tCon.login(gc.user, gc.pass);
                                D.e("status=" + status);
                            } else if (file.conType.equals("sftp")) {
                                Sftp2Connection tCon = (Sftp2Connection) conn;
                                boolean status = tCon.login(gc.user, gc.pass);
                                D.e("status=" + status);
                            }
                        }

                        // The file keeps the connection, so its own operations use it.
                        file.conn = conn;

                        // A missing or still unconnected connection queues the failure dialog for
                        // the listing handler.
                        if (conn==null || !conn.isConnected()) {
                            D.e("show con.failed dialog");
                            pendingThreadDialog = CONNECTION_FAILED;
                        }
                    }
                }
            }
        };
    }

    /**
     * Creates the lists, database helper, virtual roots and adapters, then wires the grid, sidebar
     * and tab strip. setView, toggleTaskbar, reloadConnections and refreshTasks come last because
     * they use the adapters, views and database created above.
     */
    public void init(){
        D.i("init");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sett_enableanalytics = settings.getBoolean("sett_enableanalytics", true);
        D.w("sett_enableanalytics="+sett_enableanalytics);
        A.Activate(sett_enableanalytics, false);

        Resources res = getResources();
        conn_types = res.getStringArray(R.array.conn_types);

    	ad_holder = (LinearLayout) findViewById(R.id.ad_holder);

        mItems = new ArrayList<GFile>();
    	mMarkedItems = new ArrayList<GFile>();
        mDrives = new ArrayList<GFile>();
        sideItems = new ArrayList<GFile>();
    	mFavorites = new ArrayList<GFile>();
        db = new Computer_SQLiteOpenHelper(this);
        mConnections = new ArrayList<GConnection>();
        tabItems = new ArrayList<GFile>();
        mTasks = new ArrayList<GFile>();
        mTabs = new ArrayList<GFile>();

        // The identity of these four objects matters: openFolder, upward and openLocaFileNow
        // compare mCurrentDir with them using ==.
        mNetwork = new GFile("custom://network", "Network", true, conLis, true, "network");
        mComputer = new GFile("custom://computer", "Computer", true, conLis, true, "computer");
        mMemory = new GFile("custom://memory", "Memory", true, conLis, true, "memory");
        // Memory and Applications are flagged isMemory, which upward and onCreateContextMenu use
        // to recognise the process and app area.
        mMemory.isMemory = true;
        mApplications = new GFile("custom://applications", "Applications", true, conLis, true, "applications");
        mApplications.isMemory = true;

        madapter = new Computer_BaseAdapter(this, mItems);

        zip = new Zip();

        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(madapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		GFile item = (GFile) gridview.getItemAtPosition(position);
        		// In multi-select a tap toggles selection and only redraws; otherwise it opens the
        		// item. The title is updated either way, so the selection count stays current.
        		if (multiSelActive) {
        			if (item.selected) {
                        item.selected = false;
                    } else {
                        item.selected = true;
                    }

                    refreshFilesList(false, false);
        		} else {
                    GFile mselectedItem = madapter.getItem(position);
                    if (mselectedItem != null) open(mselectedItem);
        		}
        		updateTitle();
            }
        });

        registerForContextMenu(gridview);

        sidebar = (ListView) findViewById(R.id.sidebar);
        ladapter = new Computer_List_BaseAdapter(this, sideItems);
        sidebar.setAdapter(ladapter);
        sidebar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                D.i("onItemClick()");
                GFile item = (GFile) sidebar.getItemAtPosition(position);
                // Separators and headers in the sidebar have empty paths and ignore taps.
                if (item.path.length() > 0) {

                    A.sendEvent("behaviour", "Side Menu", item.name + ": " + item.path, 0L);
                    openDir(item);
                }
            }
        });

        registerForContextMenu(sidebar);
        updateSidebar();

        tabsView = (HorizontalListView) findViewById(R.id.tabs);
        tabsAdapter = new Computer_Tabs_BaseAdapter(this, tabItems);
        tabsView.setAdapter(tabsAdapter);
        tabsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                D.i("tabsView: onItemClick()");
                selectTab(position);
            }
        });
        // A long press closes a folder tab; on a task entry it ends that app instead.
        tabsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                D.i("tabsView: onItemLongClick()");
                closeTab(position);
                return true;
            }
        });

        setView(mView);

    	toggleTaskbar();

		reloadConnections();
    	refreshTasks();
    }

    /**
     * Positions below mTabs.size() are folder tabs, higher ones are task entries appended by
     * updateTabs. Closing a folder tab keeps the same index where possible, e.g. closing tab 2 of
     * three leaves two and selects index 1; closing the only tab opens a fresh Computer window.
     */
    private void closeTab(int position){
        if (position < mTabs.size()) {
            mTabs.remove(position);
            if (mTabs.size() > 0) {
                int newTabi = tabi;
                if (newTabi > mTabs.size() - 1) newTabi = mTabs.size() - 1;
                // -1 makes selectTab treat newTabi as a change even when it equals the old index,
                // so the surviving tab's folder is actually opened.
                tabi = -1;
                selectTab(newTabi);
            } else {
                openNewWindow();
            }
        } else {
            killProcess(tabItems.get(position).getRootPath());
            refreshTasks();
            updateTabs();
        }
    }

    /**
     * A folder tab opens its folder only when it is not already the active one; a task entry
     * switches to that app.
     */
    private void selectTab(int position){
        D.i("selectTab(" + position + ")");
        GFile item = position < mTabs.size() ? mTabs.get(position) : (GFile) tabsView.getItemAtPosition(position);
        D.d("item=" + item);
        if (position < mTabs.size()) {
            if (tabi != position) {
                tabi = position;
                openDir(item);
            }
        } else {
            switchToProcess(item.getRootPath(), item.name);
        }
    }

    /**
     * Clears every tab's highlight and stores a new GFile built from the current folder in the
     * active slot, so each tab remembers where the user navigated in it.
     */
    private void refreshTabs(){
        D.i("refreshTabs()");
        if (mTabs.size() > 0) {
            for (int i=0; i<mTabs.size(); i++) {
                mTabs.get(i).selected = false;
            }
            if (mCurrentDir != null) {
                GFile nf = new GFile(mCurrentDir);
                nf.selected = true;
                nf.iconHeight = 40;
                mTabs.set(tabi, nf);
                setHeight(tabsView, 44);
            }
        }
    }

    private void setHeight(View v, int height){
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = px(height);
        v.setLayoutParams(lp);
    }

    /**
     * Rebuilds the strip from mTabs and, when enabled, mTasks, then splits the screen width minus
     * 50dp equally between them. E.g. an 800 px wide screen at density 1 with 3 items gives (800 -
     * 50) / 3 = 250 px per tab.
     */
    private void updateTabs(){
        D.i("updateTabs()");
        tabItems.clear();
        refreshTabs();
        for (int i=0; i<mTabs.size(); i++) {
            GFile f = mTabs.get(i);
            D.d("f.selected=" + f.selected);
            f.iconHeight = 40;
            tabItems.add(f);
        }

        if (misTasksOn) {
            for (int i=0; i<mTasks.size(); i++) {
                GFile f = mTasks.get(i);
                f.iconHeight = 40;
                tabItems.add(mTasks.get(i));
            }
        }

        // The width is read on every update, so a rotation followed by onConfigurationChanged
        // recomputes the tab size.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int sW = display.getWidth();
        int startW = px(50);
        int tabsW = sW - startW;
        int tabW = tabsW / tabItems.size();

        D.d("tabW=" + tabW);
        tabsAdapter.tabW = tabW;

        tabsAdapter.notifyDataSetChanged();
    }

    /**
     * Reads favorites sorted by name into mFavorites as folder items; the row id stored in each
     * item is what renaming and deleting use later.
     */
    private void reloadFavorites(){
        D.i("reloadFavorites");

        mFavorites.clear();

        try{
            if (mCursor != null) mCursor.close();
            mCursor = db.query("SELECT _id, name, path FROM favorites ORDER BY name");
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0){
                do{
            		String path = mCursor.getString(2);
                    GFile it = new GFile(path, mCursor.getString(1), true, conLis, false, "folder");
                    it.id = mCursor.getString(0);
                    mFavorites.add(it);
                } while ( mCursor.moveToNext() );
            }
        }catch (Throwable e){
            msg("ERROR: unable to load saved favorites. If this problem persists, please reinstall this app.");
        }
    }

    private Drawable resDrw(int resID) {
        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(resID);
        return drawable;
    }
    /**
     * Places the icon above the text and sets the button size in raw pixels.
     */
    private void setBtnIcon(Button btn, int resID) {
        btn.setCompoundDrawablesWithIntrinsicBounds(null, resDrw(resID), null, null);
        btn.setHeight(54);
        btn.setWidth(58);
    }

    /**
     * Switches to the larger icon set: imgRes 48 on the sidebar and tab adapters, the _32
     * drawables on the toolbar buttons, the big new-tab background and the tile view.
     */
    private void updateMM() {
        D.i("updateMM");
        ladapter.imgRes = 48;
        tabsAdapter.imgRes = 48;
        mMouseOn.setVisibility(View.GONE);

        setBtnIcon(btnNewFolder, R.drawable.newfolder_32);
        setBtnIcon(mCopy, R.drawable.copy_32);
        setBtnIcon(mCut, R.drawable.cut_32);
        setBtnIcon(mPaste, R.drawable.paste_32);
        setBtnIcon(mDelete, R.drawable.delete_32);
        setBtnIcon(mMultiSelect, R.drawable.select_32);
        setBtnIcon(mMultiSelectOn, R.drawable.select_32);
        setBtnIcon(mSelectAll, R.drawable.multiselect_32);

        setBtnIcon(btnViewList, R.drawable.view_list_32);
        setBtnIcon(btnViewTile, R.drawable.view_tile_32);
        setBtnIcon(btnViewThumb, R.drawable.view_thumb_32);

        btnNewWindow.setBackgroundResource(R.drawable.new_tab_big);
        setView("tile");

        updateSidebar();

        for (int i=0; i<tabItems.size(); i++) {
            tabItems.get(i).iconHeight = 40;
        }

        tabsView.getLayoutParams().height = 57;
        tabsAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the sidebar: the Favorites header with saved favorites, then Libraries, Computer
     * and Network, with empty-path items acting as separators. Applications appears only when
     * enabled and outside picker mode.
     */
    private void updateSidebar() {
        D.i("updateSidebar");
        sideItems.clear();
        sideItems.add(new GFile("", "Favorites", false, conLis, false, "favorites"));
        reloadFavorites();
        for (int i=0; i< mFavorites.size(); i++) sideItems.add(mFavorites.get(i));

    	sideItems.add(new GFile("", conLis));

        sideItems.add(new GFile("", "Libraries", false, conLis, false, "libraries"));
        if ( misAppsOn && modal.length() == 0) sideItems.add(new GFile("custom://applications", "Applications", false, conLis, false, "applications"));

        sideItems.add(new GFile("custom://Pictures", "Pictures", false, conLis, false, "pictures"));
        sideItems.add(new GFile("custom://Music", "Music", false, conLis, false, "music"));
        sideItems.add(new GFile("custom://Videos", "Videos", false, conLis, false, "videos"));

        sideItems.add(new GFile("custom://Downloads", "Downloads", false, conLis, false, "downloads"));
        sideItems.add(new GFile("custom://Documents", "Documents", false, conLis, false, "documents"));
        sideItems.add(new GFile("custom://3D Objects", "3D Objects", false, conLis, false, "objects3d"));


        sideItems.add(new GFile("", conLis));
        sideItems.add(new GFile("custom://computer", "Computer", false, conLis, false, "computer"));

        sideItems.add(new GFile("", conLis));
        sideItems.add(new GFile("custom://network", "Network&Ftp", false, conLis, false, "network"));

        ladapter.notifyDataSetChanged();
    }

    /**
     * Adds a Computer tab at the end and opens it.
     */
    private void openNewWindow() {
        mTabs.add(new GFile("custom://computer", "Computer", false, conLis, false, "computer"));
        openTab(mTabs.size() - 1);
    }

    /**
     * A null folder falls back to a Computer tab.
     */
    private void openNewWindow(GFile f) {
        if (f != null) {
            mTabs.add(f);
            openTab(mTabs.size() - 1);
        } else {
            openNewWindow();
        }
    }

    /**
     * The tab's own GFile becomes mCurrentDir before it is opened, so the tab and the current
     * folder start as the same object.
     */
    private void openTab(int newIndex){
        tabi = newIndex;
        setCurDirVar(mTabs.get(tabi));
        openDir(mCurrentDir);
    }

    private void deselect() {
        D.i("deselect()");
        D.e("mMarkedItems.size()=" + mMarkedItems.size());

        for (int i = 0; i < mItems.size(); i++)  {
        	GFile item = mItems.get(i);
        	if (item.selected) item.selected = false;
        }
    }

    private void clearAllItems() {
    	clearAllItems(true);
    }

    /**
     * Passing false skips the redraw for callers that fill mItems and redraw themselves right
     * after.
     */
    private void clearAllItems(boolean refreshFilesList) {
        D.i("deleteAllItems()");
    	mItems.clear();
        if (refreshFilesList) refreshFilesList(true, false); // clear item visually
    }

    /**
     * Available memory in bytes as reported by ActivityManager; openComputer hands it to the grid
     * adapter.
     */
    public long readFreeRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        D.e("mi.availMem=" + mi.availMem);
        return mi.availMem;
    }

    /**
     * 500 * 1048576 = 524,288,000 bytes, which still fits in an int, so the product does not
     * overflow before widening. Smaller vfat mounts are folded into the System Disks totals
     * instead of becoming drives.
     */
    long minDiskSize = 500 * 1048576; // 500MB
    long systemFree = 0, systemTotal = 0;
    /**
     * Builds mDrives from fixed system partitions, the StorageOptions paths, every entry under
     * /mnt and /sdcard/usbStorage. Paths tagged vfat and at least 500 MB become separate drives;
     * the rest add into systemFree and systemTotal, which form one System Disks entry at /
     * appended after all others.
     */
    private void getDrives() {
        D.i("getDrives()");

        mDrives.clear();

        List<String> paths = new ArrayList<String>();
        List<String> fsys = new ArrayList<String>();

        systemFree = 0;
        systemTotal = 0;

        paths.add("/boot");             fsys.add("");
        paths.add("/system");           fsys.add("");
        paths.add("/recovery");         fsys.add("");
        paths.add("/cache");            fsys.add("");
        paths.add("/misc");             fsys.add("");
        // /data counts as a candidate drive only when the data-disk setting is on.
        paths.add("/data");             fsys.add( mis_datadisk_on ? "vfat" : "");

        mDrives.clear();
        StorageOptions.determineStorageOptions();
        D.w("StorageOptions.count=" + StorageOptions.count);
        for (int i=0; i<StorageOptions.count; i++) {
            String newPath = StorageOptions.paths[i];
            paths.add(newPath);
            D.w("newPath="+newPath);
            fsys.add("vfat");
        }

        // Get all mount root paths
        File mntF = new File("/mnt");
        File[] mntMounts = mntF.listFiles();
        if (mntMounts != null) {
            for (File f : mntMounts) {
                paths.add( f.getAbsolutePath() );
                fsys.add("vfat");
            }
        }

        paths.add( "/sdcard/usbStorage" );
        fsys.add("vfat");

        // Reset before the scan; getDrive raises it to the largest drive total found.
        biggest_total = 0;
        for (int i=0; i<paths.size(); i++) {
            String path = paths.get(i);
            D.w("path="+path);
            getDrive(path, fsys.get(i));
        }

        GFile it = new GFile("/", "System Disks", true, conLis, true, "");
        it.free = systemFree;
        it.total = systemTotal;
        it.iconResource = "disk";
        mDrives.add(it);

        // With the real-size setting every bar uses the largest drive's total as its scale;
        // otherwise each drive is measured against its own size.
        for (int i=0; i<mDrives.size(); i++) {
            mDrives.get(i).biggest_total = mis_realhdd_on ? biggest_total : mDrives.get(i).total;
        }

        D.e("mDrives.size()=" + mDrives.size());
    }

    long biggest_total = 0;

    protected void getDrive(String path, String fileSystem) {
        getDrive(path, fileSystem, false, 0, "");
    }

    /**
     * Reads free and total bytes with StatFs as block size times block count, widened to long
     * first. For example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes, which
     * would overflow an int. A path already known, or one with the same free and total pair, is
     * skipped, which drops one volume seen under two mount points.
     */
    protected void getDrive(String path, String fileSystem, boolean getsubDrives, int level, String driveName) {
        try{
            StatFs stat = new StatFs(path);
            long free = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
            long total = (long) stat.getBlockSize() * (long) stat.getBlockCount();
            if (!driveExists(path, free, total, mDrives)) {
                if (fileSystem.equals("vfat") && total >= minDiskSize ) {
                    GFile it = new GFile(path, conLis);
                    it.isDrive = true;
                    it.free = free;
                    it.total = total;
                    biggest_total = Math.max(biggest_total, total);
                    if (driveName.length() > 0) {
                        it.name = driveName;
                    } else {
                        it.name = "Removable Disk";
                    }
                    it.iconResource = "disk";

                    // Two known paths get fixed names instead of the driveName or Removable Disk
                    // label.
                    if (path.equals("/mnt/sdcard")) {
                        it.name = "Local Disk";
                    } else if (path.equals("/data")) {
                        it.name = "Apps Data Disk";
                    }

                    D.w("# adding path=" + path);

                    mDrives.add(it);
                } else {
                    systemFree += free;
                    systemTotal += total;

                    // look for drives mounted below usb folders
                    if (level < 3 && path.toLowerCase(Locale.US).indexOf("usb") > -1) {
                        // Paths that do not qualify as drives but contain usb are scanned up to
                        // three levels deep, each child tested as a vfat candidate named after its
                        // folder.
                        File[] files = new File(path).listFiles();
                        if (files != null) {
                            for (File f : files) {
                                getDrive(f.getAbsolutePath(), "vfat", true, level + 1, f.getName());
                            }
                        }
                    }
                }
            }
        }catch (Throwable e){
            // StatFs throws on paths that do not exist or cannot be read; they are skipped after
            // logging.
            D.e("Access denied on system dir: " + path);
        }
    }

    /**
     * Exact path match; upward uses it to recognise a drive root.
     */
    private boolean itemExists(String nail, List<GFile> haystack) {
    	D.e("nail=" + nail);
    	D.i("itemExists()");
    	for (int i = 0; i < haystack.size(); i++)  {
    		D.e("haystack.get(i).path=" + haystack.get(i).path);
    		if (haystack.get(i).path.equals(nail)) return true;
    	}
    	return false;
    }

    /**
     * Treats a candidate as known when its path matches or when free and total both equal those of
     * a listed drive.
     */
    private boolean driveExists(String nail, long free, long total, List<GFile> haystack) {
        D.i("itemExists()");
        for (int i = 0; i < haystack.size(); i++)  {
            D.e("haystack.get(i).path=" + haystack.get(i).path);
            if ( haystack.get(i).path.equals(nail) || (haystack.get(i).free == free && haystack.get(i).total == total) ) return true;
        }
        return false;
    }

    /**
     * In picker mode the title is fixed; otherwise it is mTitle plus a selection summary. An item
     * without a positive size adds a + to the total, e.g. two selected items of 1024 and 0 bytes
     * give Downloads (2 selected having 1.00 K+).
     */
    private void updateTitle() {
    	String newTitle;

        if (modal.length() > 0) {
        	if (modal.equals("save")) {
        		newTitle = "Save File";
        	} else {
        		newTitle = "Open File";
        	}
    	} else {
    		newTitle = mTitle;

    		long csize;
    		int csel = 0;
    		csize = 0;
    		String more = "";

			if (mItems != null) for (int i = 0; i < mItems.size(); i++) {
				if (mItems.get(i).selected) {
					csel++;
					long size = mItems.get(i).fileSize;
					if (size > 0) {
						csize += size;
					} else {
						more = "+";
					}
				}
			}

			if (csel > 0) {
				newTitle += " (" + csel + " selected" + (csize > 0 ? " having " + getFileSize(csize) + more : "") + ")";
			}
    	}

        setTitle(newTitle);
    }

    /**
     * Lists the drives and, outside picker mode, the Memory entry. clearAllItems(false) skips a
     * redraw because the list is redrawn once filled.
     */
    private void openComputer(){
        D.i("openComputer()");

        clearAllItems(false);
        setCurDirVar(mComputer);
        txtPath.setText("");

		madapter.ram_free = readFreeRam();

        getDrives();
        for (int i = 0; i<mDrives.size(); i++){
            mItems.add(mDrives.get(i));
        }

        if (modal.length() == 0) {
        	// Memory's bar scale follows the real-size setting like the drives do; mDrives holds
        	// at least the System Disks entry after getDrives.
        	if (mDrives.size() > 0) mMemory.biggest_total = mis_realhdd_on ? mDrives.get(0).biggest_total : mMemory.total;
        	mItems.add(mMemory);
        }

        refreshFilesList(false, true);

        mTitle = "Computer";
        updateTitle();
        updateTabs();
        if (appInitialized) playSound(SOUND_OPEN_FOLDER);
    }

    private android.app.ActivityManager am;

    private List<ActivityManager.RunningTaskInfo> tList;
    private List<ActivityManager.RunningAppProcessInfo> rList;
    private List<PackageInfo> pList;

    private GFile packageFile(PackageInfo pi) {
        PackageManager pm = getPackageManager();

        ApplicationInfo ai = pi.applicationInfo;
        Drawable d = ai.loadIcon(pm);
        String appName = (String) ai.loadLabel(pm);

        GFile f = new GFile("app://" + pi.packageName, appName, false, conLis, false, "");
        f.info = pi.versionName;
        f.isMemory = true;
        f.icon = d;

        return f;
    }

    private GFile appProcessFile(String packageName, int processId) {
        Drawable d = null;
        String appName = "";
        PackageManager pm = getPackageManager();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            d = pm.getApplicationIcon(packageName);
            appName = (String) pm.getApplicationLabel(ai);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        int[] pids = {processId};
        // getTotalPss is in kilobytes, so e.g. 20,000 KB becomes 20,480,000 bytes.
        long memory = am.getProcessMemoryInfo(pids)[0].getTotalPss() * 1024;

        GFile f = new GFile("process://" + packageName, appName, false, conLis, false, "");
        f.fileSize = memory;
        f.isMemory = true;
        f.icon = d;
        f.id = String.valueOf(processId);

        return f;
    }

    /**
     * Collects the top packages of running tasks, leaving out the phone app and this app's
     * package, then keeps the running processes whose name equals one of them. A task whose
     * process name differs from its package is therefore not listed. Skipped in picker mode.
     */
    private void refreshTasks(){
        if (modal.length() > 0) return;
        mTasks.clear();

        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        GFile f;
	    String packageName;
        List<String> services = new ArrayList<String>();

        // Integer.MAX_VALUE asks for every task the system is willing to report.
        tList = am.getRunningTasks(Integer.MAX_VALUE);
        if (tList != null) {
            for (int i = 0; i < tList.size(); i++) {
                ActivityManager.RunningTaskInfo rti = tList.get(i);
                packageName = rti.topActivity.getPackageName();
                if ( !packageName.equals("com.android.phone") && !packageName.equals("com.zalvotec.Computer")) {
                    services.add(packageName);
                }
            }
        }

        rList = am.getRunningAppProcesses();
        if (rList != null) {
            for (int i = 0; i < rList.size(); i++) {
                ActivityManager.RunningAppProcessInfo rapi = rList.get(i);
                if( services.contains(rapi.processName) ) {
                    f = appProcessFile(rapi.processName, rapi.pid);
                    f.isHidden = true;
                    mTasks.add(f);
                }
            }
        }
    }

    /**
     * Lists every running app process that ActivityManager reports, each sized by its memory.
     */
    private void openMemory() {
        D.i("openMemory()");

        clearAllItems();
        setCurDirVar(mMemory);
        txtPath.setText("");

        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        GFile f;

        rList = am.getRunningAppProcesses();
        if (rList != null) {
            for (int i = 0; i < rList.size(); i++) {
                ActivityManager.RunningAppProcessInfo rapi = rList.get(i);
                f = appProcessFile(rapi.processName, rapi.pid);
                mItems.add(f);
            }
        }

        refreshFilesList(false, true);

        mTitle = "Memory";
        updateTitle();
        updateTabs();
        if (appInitialized) playSound(SOUND_OPEN_FOLDER);
    }

    /**
     * Lists installed packages; sorting the array with FilenameComparator before filling mItems
     * puts them in order in one pass.
     */
    private void openApplications() {
        D.i("openMemory()");

        clearAllItems();
        setCurDirVar(mApplications);
        txtPath.setText("");

        PackageManager pm = getPackageManager();

        pList = pm.getInstalledPackages(0);
        if (pList != null) {
        	GFile[] files = new GFile[pList.size()];
            for (int i = 0; i < pList.size(); i++) {
                PackageInfo pi = pList.get(i);
                files[i] = packageFile(pi);
            }
			Arrays.sort(files, new FilenameComparator());
			for (GFile file : files) mItems.add(file);
        }

        refreshFilesList(false, true);

        mTitle = "Applications";
        updateTitle();
        updateTabs();
        if (appInitialized) playSound(SOUND_OPEN_FOLDER);
    }

    /**
     * A pid of 0 or less does nothing and returns false. This app's own process, or any pid given
     * without a package, is killed directly. Otherwise the package is stopped through
     * killBackgroundProcesses, or restartPackage when that method is absent, both looked up by
     * reflection. Any positive pid returns true, whether or not a method was found.
     */
    public boolean killProcess(int pid, String packageName) {
    	boolean ret = false;
    	if (pid > 0) {
	        if (pid == android.os.Process.myPid()) {
	        	android.os.Process.killProcess(pid);
	        	ret = true;
	        } else if (packageName == null) {
	        	android.os.Process.killProcess(pid);
	        	ret = true;
	        } else {
	        	D.v("killProcess [" + pid + "] "+ packageName);

	        	// prefer killBackgroundProcesses, fall back to restartPackage
	        	Method method = null;
	        	try {
	        		method = am.getClass().getMethod("killBackgroundProcesses", String.class);
	        	} catch (Throwable e) {
		        	try {
		        		method = am.getClass().getMethod("restartPackage", String.class);
		        	} catch (Throwable ee) {
		        		ee.printStackTrace();
		        	}
	        	}

	        	if (method != null) {
		        	try {
		        		method.invoke(am, packageName);
		        	} catch (Throwable e) {
		        		e.printStackTrace();
		        	}
	        	}

	        	ret = true;
	        }
    	}
        return ret;
    }

    /**
     * Caches launcher activities for every instance; synchronized so two callers cannot query at
     * once, and reload forces a fresh query.
     */
    public static synchronized List<ResolveInfo> getRunableList(PackageManager pm, boolean reload) {
		if( (infoList == null) || (reload) ) {
			Intent baseIntent = new Intent(Intent.ACTION_MAIN);
			baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			infoList = pm.queryIntentActivities(baseIntent, 0);
		}
		return infoList;
	}

	/**
	 * Builds an explicit launcher intent for the first launcher activity of the package, or
	 * returns null when it has none.
	 */
	public static Intent getIntent(String packageName, PackageManager pm) {
		List<ResolveInfo> list = getRunableList(pm, false);
		for(ResolveInfo info : list) {
			if(packageName.equals(info.activityInfo.packageName)) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setClassName(packageName, info.activityInfo.name);
				return i;
			}
		}
		return null;
	}

	/**
	 * Prefers the package manager's launch intent, keeping its filter parts including the
	 * component through cloneFilter; otherwise scans the launcher activities. Any error yields
	 * null.
	 */
	public Intent getLaunchIntent(String packageName, String name) {
	    Intent intent = null;

	    try {
	        PackageManager pm = getPackageManager();
	        intent = pm.getLaunchIntentForPackage(packageName);
	        if (intent != null) {
	        	intent = intent.cloneFilter();
	        	intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	        } else {
	        	intent = getIntent(packageName, pm);
	        	if (intent != null) {
	        		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	        	}
	        }
	    } catch(Throwable e) {}

	    return intent;
	}

	/**
	 * Stops the package with restartPackage and lists the current folder again.
	 */
	public void killProcess(String packageName) {
		am.restartPackage(packageName);
		refresh();
	}

	/**
	 * For this app's own package it opens a new window, and only from the Applications view; any
	 * other package is launched.
	 */
	public void switchToProcess(String packageName, String name) {
		if ( packageName.equals(getPackageName()) ) {
			if (mCurrentDir == mApplications) {
				openNewWindow();
			}
		} else {
			openApp(packageName, name);
		}
	}

	/**
	 * Launches the package's component in a new task with RESET_TASK_IF_NEEDED, as a home launcher
	 * would. The grid's on-screen rectangle is passed as the source bounds hint.
	 */
	public void openApp(String packageName, String name) {
		Intent in = getLaunchIntent(packageName, name);
    	if (in != null) {
        	ComponentName component = in.getComponent();
        	mContext.getPackageManager();

        	int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

        	Intent intent = new Intent(Intent.ACTION_MAIN);
        	intent.addCategory(Intent.CATEGORY_LAUNCHER);
        	intent.setComponent(component);
        	intent.setFlags(launchFlags);

            final Rect targetRect = new Rect();
            gridview.getGlobalVisibleRect(targetRect);
            intent.setSourceBounds(targetRect);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
            	startActivity(intent);
            } catch (ActivityNotFoundException e) {
            	Toast.makeText(this, "Activity not found", Toast.LENGTH_SHORT).show();
        	} catch (SecurityException e) {
            	Toast.makeText(this, "Launcher does not have the permission to launch", Toast.LENGTH_SHORT).show();
            	D.e("Launcher does not have the permission to launch " + intent + ". Make sure to create a MAIN intent-filter for the corresponding activity " + "or use the exported attribute for this activity.");
        	} catch (Throwable e) {
        		e.printStackTrace();
        	}
    	} else {
            msg("Could not launch application");
    	}
	}

	/**
	 * Opens the system uninstall prompt for the package through ACTION_DELETE with a package: URI.
	 */
	public void uninstallProcess(String packageName) {
		D.i("uninstallProcess(" + packageName + ")");
		Uri uri = Uri.fromParts(SCHEME, packageName, null);
		Intent it = new Intent(Intent.ACTION_DELETE, uri);
		try {
			startActivity(it);
		} catch(Throwable e) {
			msg("Error uninstalling");
		}
	}

	/**
	 * Opens the Settings app-details screen through its explicit class, passing the name under the
	 * com.android.settings.ApplicationPkgName extra.
	 */
	public void showDetailsProcess(String packageName) {
        Intent detailsIntent = new Intent();
        detailsIntent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
        detailsIntent.putExtra("com.android.settings.ApplicationPkgName", packageName);
        startActivity(detailsIntent);
	}

    /**
     * API 9 and above use the public details action with a package: URI; API 8 passes the name
     * under pkg and older levels under com.android.settings.ApplicationPkgName.
     */
    public void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 9) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else {
            final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        startActivity(intent);
    }

    /**
     * Processes and apps switch to the app; folders, connections and drives are listed; anything
     * else is opened as a file.
     */
    private void open(GFile item) {
        D.i("open");

        if (item.conType.equals("process")) {
            switchToProcess(item.getRootPath(), item.name);
        } else if (item.conType.equals("app")) {
            switchToProcess(item.getRootPath(), item.name);
        } else if (item.isDir || item.isConnection || item.isDrive) {
            D.e("opening dir: " + item.path);
            openDir(item);
        } else {
            D.e("opening file: " + item.path);
            openFile(item, false, false, false);
        }
    }

    GFile prevDir = null;

    private void openDir(GFile item) {
        D.i("(" + item + ")");

        // Ending a search reopens the current folder through setSearch before item is opened, so
        // two listings start in a row and only the second may fill mItems.
        if (searchOn) setSearch(false);
        openFolder(item);
    }

    private void openFolder(GFile item) {
        D.i("(" + item + ")");

        D.w("ad_initialised="+ad_initialised);
        D.w("isAdVisible="+isAdVisible);
        D.w("misShowAds="+misShowAds);

        // toggle_ad runs only when the banner state differs from the setting or no ad view has
        // been created yet.
        if (isAdVisible != misShowAds || !ad_initialised) toggle_ad(misShowAds);

        if (item == null) {
        	msg("Nothing to open");
        } else if (item == mComputer) {
            openComputer();
        } else if (item == mMemory) {
            openMemory();
        } else if (item == mApplications) {
            openApplications();
        } else if (item == mNetwork) {
            openNetwork();
        } else if (item.path.equals("")) {
        	msg("Path is empty");
        } else if (item.isMemory && !item.path.equals("custom://applications")) {
            openMemory();
        } else if (item.path.equals("custom://applications")) {
            openApplications();
        } else if (item.path.equals("custom://computer")) {
            openComputer();
        } else if (item.path.equals("custom://memory")) {
            openMemory();
        } else if (item.path.equals("custom://network")) {
            openNetwork();
        } else {

			if (item.path.startsWith("custom://")) {
                D.d("## item.iconResource="+item.iconResource);
				openSpecialFolder(item.path.substring(9), item.iconResource, false);
				return;
			} else if (item != null) {
                if ( !item.exists()) {
                    msg(item.getAbsolutePath() + " does not exist");
                    return;
                } else if (!item.canRead()) {
                    msg("Accessed denied to " + item.getAbsolutePath());
                    return;
                }
            }

            // The grid, address, title and tab are updated and refresh is swapped for cancel
            // before the worker starts, so the screen already shows the new folder while it is
            // being listed.
            clearAllItems();
            txtPath.setText(item.path);
            setCurDirVar(item);

            mTitle = mCurrentDir.name;
            updateTitle();
            updateTabs();
            updateOpenning(true);

            // begin async
            myHandler = new Handler(){
                // Handles the listing worker's messages on the UI thread: 1 means finished, 2
                // carries the folder being searched, and 0 means failure. A failure shows a queued
                // connection dialog, the error text, or a generic message, in that order.
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_onEndProgress) {
                        refreshFilesList(false, true);
                        updateTitle();
                    } else if (msg.what == 2) {
                        // search progress: folder currently scanned
                        String str = (String) msg.obj;
                        String curDir = str;
                        // Shows the searched folder relative to the current one, e.g.
                        // /mnt/sdcard/Music/Rock under /mnt/sdcard shows Music/Rock.
                        if (curDir.length() > mCurrentDir.path.length() + 1) curDir = curDir.substring(mCurrentDir.path.length() + 1);
                        setTitle(mCurrentDir.name + " (searching " + curDir + ")");
                    } else if (pendingThreadDialog > 0) {
                        showDialog(pendingThreadDialog);
                    } else if (msg.obj != null && ((String) msg.obj).length() > 0) {
                        // Errors
                        String str = (String) msg.obj;
                        msg(str);
                    } else {
                        // Unknown
                        msg("Error accesing directory");
                    }

                    // Every message, search progress included, resets the busy buttons and clears
                    // any queued dialog id.
                    updateOpenning(false);
                    pendingThreadDialog = 0;
                    super.handleMessage(msg);
                }
            };

            Thread workthread = new Thread(new procDir(myHandler));
            workthread.start();

            // The sound plays when the listing starts, not when it ends.
            playSound(SOUND_OPEN_FOLDER);
        }
    }

    // used by procDir thread
    public String pendingThreadMessage = "";
    /**
     * pendingThreadMessage holds an error text and pendingThreadDialog a dialog id, set during
     * connection setup and read on the UI thread; 0 means no dialog is waiting.
     */
    public int pendingThreadDialog = 0;
    /**
     * Lists mCurrentDir on a background thread into its own mFound list, then posts the swap into
     * mItems and the end or failure message. Both go to the same handler queue in that order.
     */
    public class procDir implements Runnable
    {
        private Handler myH;
        private final List<GFile> mFound = new ArrayList<GFile>();

        public procDir(Handler newH) {
            myH = newH;
        }

		@Override
		public void run() {
            try
            {
				// The worker thread collects the listing in its own list. The UI thread swaps it
				// into mItems just before the end message reaches the handler.
				final boolean ok = getDirItems(mCurrentDir);
                // The post is queued before the end message, so mItems is already filled when the
                // handler redraws.
                myH.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the handler of the newest listing or file operation matches, so a
                        // superseded listing never replaces current results; processFiles also
                        // replaces myHandler.
                        if (myHandler == myH) {
                            mItems.clear();
                            mItems.addAll(mFound);
                        }
                    }
                });
                // A folder that listFiles could not read counts as failure and sends code 0.
                msgThread("", ok ? 1 : 0, myH);
            }
            catch (IOException e)
            {
                // An IOException from listing sends its message with code 0, which the handler
                // shows as a toast.
                msgThread(e.getMessage(), 0, myH);
            }
        }

        private void msgThread(String t_str, int t_type, Handler t_han) {
        	Message msg = new Message();
        	msg.what = t_type;
        	msg.obj = t_str;
        	t_han.sendMessage(msg);
        }

        /**
         * Adds the sorted children of f to mFound, skipping hidden ones unless enabled. In search
         * mode each folder reports its path with code 2 and is searched recursively instead of
         * listed. Files must contain the search text, case-sensitively, and an empty search keeps
         * every file. Returns whether f itself could be listed.
         */
        private boolean getDirItems(GFile f) throws IOException
        {
            D.i("getDirItems");

            GFile[] files = f.listFiles();
            if (files != null) {

                D.e("files.length=" + files.length);

                if (files.length > 0) {
                    Arrays.sort(files, new FilenameComparator());
					for (GFile file : files) {
						if (misShowHiddenFiles || !file.isHidden()) {
                            if (searchOn) {
                                if (file.isDir) {
                                    msgThread(file.path, 2, myH);
                                    getDirItems(file);
                                    continue;
                                } else if (txtSearch.getText().length() > 0 && !file.name.contains(txtSearch.getText())) {
                                    continue;
                                }
                            }
							mFound.add(file);
						}
					}
                }
            }
            return (files != null);
        }
    }

    /**
     * Shows message as a long toast and logs it.
     */
    private void msg(String message) {
        D.i("msg()");
        D.i("message=" + message);
        D.i("MSG: " + message);
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Existence and read checks are skipped in save mode, where item is a file still to be
     * created. Folders are opened, remote files are copied into the temp folder and opened from
     * there, and local files are opened directly.
     */
    private void openFile(GFile item, boolean showAllApps, boolean edit, boolean setDefault) {
        D.i("openFile()");
        D.e("opening file: " + item.path);

        if ( (item.exists() || modal.equals("save")) && (item.canRead() || modal.equals("save"))) {

            if (item.isDir) {
                open(item);
            } else if (item.conType.length() > 0) {
                // network file: download it to the temp folder first
                mAction = ACTION_COPY;
                final List<GFile> mMarkedItems = new ArrayList<GFile>();  // shadows the field
                mMarkedItems.add(item);
                // A network file is first copied into the temp folder. When the copy ends, the
                // callback opens whatever lastFileProcessed then holds, and nothing is opened
                // while it is null, as after a failed copy.
                lastFileProcessed = null;
                // The callback runs on the UI thread when the copy's end message arrives.
                processFiles(mMarkedItems, getTempFolder(), new Runnable() {
                    @Override
                    public void run() {
                        D.w("lastFileProcessed=" + lastFileProcessed);
                        if (lastFileProcessed != null) {
                            openLocaFileNow(lastFileProcessed, showAllApps, edit, setDefault);
                        }
                    }
                });
            } else {
                openLocaFileNow(item, showAllApps, edit, setDefault);
            }
        }
    }

    GFile tempFolder = null;
    /**
     * Creates a Temp folder inside the public Downloads folder on first use and keeps it for the
     * activity's lifetime; mkdirs does nothing when it already exists.
     */
    private GFile getTempFolder() {
        if (tempFolder == null) {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File temp = new File(root.getAbsolutePath() + GFile.s + "Temp");
            temp.mkdirs();
            tempFolder = new GFile(temp, conLis);
        }

        return tempFolder;
    }

    /**
     * Builds a VIEW or EDIT intent for the file. In picker mode the intent is returned to the
     * calling app, except on the virtual roots; otherwise AppChooser offers installed and
     * integrated apps.
     */
    private void openLocaFileNow(GFile item, boolean showAllApps, boolean edit, boolean setDefault) {
        D.i("");

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (edit) {
            intent.setAction(android.content.Intent.ACTION_EDIT);
        } else {
            intent.setAction(android.content.Intent.ACTION_VIEW);
        }

        String type;
        if (showAllApps) {
            type = "*/*";
        } else {
            type = Constant.getMIMEType(item);
        }

        Uri uri;
        if (item.conType.length() > 0) {
            uri = Uri.parse(item.path);
        } else {
            uri = Uri.parse("file://" + item.path);
        }
        intent.setDataAndType(uri, type);

        D.d("intent.getDataString()=" + intent.getDataString());

        if (modal.length() > 0) {
            D.w("#modal response#");
            D.w("intent="+intent);

            if (mCurrentDir == mComputer || mCurrentDir == mNetwork || mCurrentDir == mApplications || mCurrentDir == mMemory) {
                msg("You can not save a file here. Please go to a folder on your storage device.");
            } else {
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            AppChooser.startActivity(this, apps, intent, -1, showAllApps, setDefault);
        }
    }

    /**
     * Copies a local file through 8 KB buffers, or a folder by creating the target and copying
     * each child recursively. Remote files are not copied and only produce a message. Every path
     * that does not throw returns true, which moveFile treats as success.
     */
    public boolean copyFile(GFile src, GFile tar) throws Exception
    {
        D.i("copyFile()");
        D.e("mMarkedItems.size()=" + mMarkedItems.size());

        if (src.isFile()) {
            if (src.file != null && tar.file != null) {
                InputStream is = new FileInputStream(src.file);
                OutputStream op = null;
                try {
                    op = new FileOutputStream(tar.file);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    BufferedOutputStream bos = new BufferedOutputStream(op);

                    byte[] bt = new byte[8192];
                    int len = bis.read(bt);
                    while (len != -1)
                    {
                        bos.write(bt, 0, len);
                        len = bis.read(bt);
                    }
                    bis.close();
                    bos.close();
                } finally {
                    // The raw streams are closed here even if a read or write throws; closing one
                    // again after its buffered wrapper closed it has no further effect.
                    is.close();
                    if (op != null) op.close();
                }
            } else {
                msg("File duplication not available for network files yet");
            }
        }
        if (src.isDirectory()) {
            GFile[] f = src.listFiles();
            tar.mkdir();

            for (int i = 0; i < f.length; i++)
            {
                copyFile(new GFile(f[i].getAbsoluteFile(), conLis), new GFile(tar.getAbsoluteFile() + File.separator + f[i].getName(), conLis));
            }

            return true;
        }
        return true;
    }

    /**
     * Copies, then deletes the source once copyFile returns true; an exception from copyFile
     * propagates before anything is deleted.
     */
    public boolean moveFile(GFile src, GFile tar) throws Exception
    {
        D.i("moveFile()");
        D.e("mMarkedItems.size()=" + mMarkedItems.size());

        if (copyFile(src, tar)) {
            deleteFile(src);
            return true;
        }

        return false;
    }

    /**
     * Deletes depth-first, so each folder is already emptied when its own delete runs.
     */
    public void deleteFile(GFile f)
    {
        D.i("deleteFile()");
        D.e("mMarkedItems.size()=" + mMarkedItems.size());

        if (f.isDirectory())
        {
            GFile[] files;
            try {
                // If a folder cannot be listed, the error is shown and that folder and its
                // contents are left in place.
                files = f.listFiles();
            } catch(Throwable e) {
                msg(e.getMessage());
                return;
            }
            if ((files != null) && (files.length > 0))
            {
                for (int i = 0; i < files.length; i++)
                {
                    deleteFile(files[i]);
                }
            }

        }
        try {
            f.delete();
        } catch (Throwable e) {
            handle_process_error(e);
        }
    }

    /**
     * Shows the error as a toast, falling back to the exception's class name when its message is
     * missing, empty or the text null. For example, an NPE without a message shows Error:
     * NullPointerException.
     */
    protected void handle_process_error(Throwable e) {
        e.printStackTrace();
        String errMsg = e.getMessage();
        if (errMsg == null || errMsg.length() == 0 || errMsg.equals("null")) errMsg = e.getClass().getSimpleName();
        msg("Error: " + errMsg);
    }

    /**
     * Saved connections open the connection editor for their row id, and only when they have one;
     * files open the rename dialog.
     */
    private void rename(GFile item) {
    	D.i("rename");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());

        if (item.isConnection) {
            if (item.id.length() > 0) {
                dlgprm_id = item.id;
                showDialog(EDIT_CONNECTION);
            }
        } else {
            mRenameFile = item;
            showDialog(FILE_RENAME);
        }
    }

    private void renameFavorite(GFile item) {
    	D.i("renameFavorite");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());

        mRenameFile = item;
        showDialog(FILE_RENAME_FAVORITE);
    }

    private void showdetails(GFile item) {
    	D.i("showdetails");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());

        mDetailFile = item;
        showDialog(FILE_DETAILS);
    }

    /**
     * Cached answer: null until the first call, so the version check and the stored update happen
     * once per activity instance.
     */
    Boolean firstRun = null;
    /**
     * True when the stored whatsnew_on is below the installed versionCode; the new code is saved
     * at once, so the next launch gets false. Any error counts as not a first run.
     */
    boolean isFirstRunAfterInstall()
    {
        if (firstRun==null) {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
                if (mis_whatsnew_on < pi.versionCode) {
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putInt("whatsnew_on", pi.versionCode);
                    edit.commit();
                    firstRun = true;
                } else {
                    firstRun = false;
                }
            }catch (Throwable e){
                e.printStackTrace();
                firstRun = false;
            }
        }
        return firstRun;
    }



    /**
     * Shows the what's-new dialog only on the first run after an install or update.
     */
    private void showWhatsNew() {
        D.i("()");
        if ( isFirstRunAfterInstall() ) {
            showDialog(WHATSNEW);
        }
    }


    /**
     * Back and the up arrow both come here. On Computer it closes the tab, or exits when one tab
     * is left. Virtual roots return to Computer, processes to Memory, connections to Network and
     * drive roots to Computer. Any other folder opens its parent.
     */
    public void upward()
    {
        if (mCurrentDir == mComputer){
            if (mTabs.size() > 1) {
                closeTab(tabi);
            } else {
                exitApp();
            }
        } else if (mCurrentDir == mNetwork || mCurrentDir == mMemory || mCurrentDir == mApplications) {
            openComputer();
        } else if (mCurrentDir.isMemory) {
            openMemory();
        } else if (mCurrentDir.isConnection) {
            openNetwork();
        }  else if (itemExists(mCurrentDir.path, mDrives) ) {
        	openComputer();
        } else{
			String prtPath = mCurrentDir.getParentPath();
            D.e("prtPath=" + prtPath);
            if (prtPath.equals("")) {
                // An empty parent path leads to Network for remote folders and to Computer for
                // local and custom ones.
                if (mCurrentDir.conType.length() > 0 && !mCurrentDir.conType.equals("custom")) {
                    openNetwork();
                } else {
                    openComputer();
                }
        	} else {
                // A trailing / is added to the parent path before it is opened.
                open(new GFile(prtPath + "/", conLis));
        	}
        }
    }

    /**
     * Reopens mCurrentDir through open, which rebuilds the lists of the virtual roots as well.
     */
    public void refresh()
    {
        D.i("refresh()");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());
        open(mCurrentDir);
    }

    private void createFolder(GFile newFile)
    {
    	D.i("createFolder");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());

        // Duplicates are checked against the items currently listed, not against the disk.
        if ( isInGFiles(newFile, mItems) )
        {
            Toast.makeText(mContext, "A folder with this name already exists", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (newFile.mkdir())
            	refresh();
            else
                msg("Folder could not be created");
        }
    }

    private void createTxtFile(GFile newFile)
    {
    	D.i("createTxtFile");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());

        // An existing file is left alone without any message.
        if ( !newFile.exists() )
        {
            if ( newFile.mkfile())
            	refresh();
            else
                msg("File could not be created");
        }
    }

    /**
     * Compares names with the current folder's fresh listing; a listing error is shown and yields
     * false.
     */
    public boolean checkFileExist(GFile f)
    {
    	D.i("checkFileExist");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());

        boolean ret = false;
        GFile[] files;
        try {
            files = mCurrentDir.listFiles();
        } catch(Throwable e) {
            msg(e.getMessage());
            return ret;
        }
        for (GFile file : files)
        {
            if ( f.getName().equals(file.getName()) )
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns null unless dest is an existing directory.
     */
    public String combineFilename(GFile src, File dest)
    {
    	D.i("combineFilename");
    	D.e("mMarkedItems.size()=" + mMarkedItems.size());

        String destname = null;

        if (src != null && dest != null && dest.isDirectory())
        {
            destname = dest.getAbsolutePath() + "/" + src.getName();
        }

        return destname;
    }

    /**
     * Reads every preference into the mis fields and returns false if any read throws, which
     * leaves later fields at their previous values.
     */
    public boolean loadSettings() {
    	D.i("loadSettings");
        boolean ret = true;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            misShowHiddenFiles = settings.getBoolean("show_hidden", false);
            misTaskbarOn = settings.getBoolean("taskbar_on", true);
            misTasksOn = settings.getBoolean("tasks_on", true);
            misAppsOn = settings.getBoolean("apps_on", true);
            mis_datadisk_on = settings.getBoolean("datadisk_on", false);
            misTopTaskbar = settings.getBoolean("top_taskbar", false);
            mis_realhdd_on = settings.getBoolean("realhdd_on", false);
            misSoundOn = settings.getBoolean("sound_on", true);
            misLowSounds = settings.getBoolean("low_sounds", false);
            misShowAds = settings.getBoolean("show_ads", false);
            // Picker mode always starts with ads off, so its launches take part in the countdown
            // below as well.
            if (modal.length() > 0) misShowAds = false; // no ads in modal version
            mis_whatsnew_on = settings.getInt("whatsnew_on", 0);

            misTheme = settings.getString("theme", "ThemeWhite");

            // re-enable ads after a number of starts without them
            misStartsWithoutAd = settings.getInt("startsWithoutAd", misStartsWithoutAd_Default);
            // Each launch with ads off lowers the stored counter, e.g. a stored 1 becomes 0, ads
            // are turned on and saved, and the counter restarts at 20.
            if (!misShowAds) {
                misStartsWithoutAd--;
                if (misStartsWithoutAd <= 0){
                    misStartsWithoutAd = misStartsWithoutAd_Default;
                    misShowAds = true;
                    saveSetting("show_ads", true);
                }
                saveSetting("startsWithoutAd", misStartsWithoutAd);
            }

            boolean sett_enableanalytics = settings.getBoolean("sett_enableanalytics", true);
            D.w("sett_enableanalytics=" + sett_enableanalytics);
            A.Activate(sett_enableanalytics);
        } catch(Throwable e) {
        	ret = false;
        	e.printStackTrace();
        }

        return ret;
    }

    /**
     * commit writes the preference before returning.
     */
    private void saveSetting(String property, int newValue) {
        D.i("()");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt(property, newValue);
        edit.commit();
    }

    /**
     * Same as the int version, for boolean settings.
     */
    private void saveSetting(String property, boolean newValue) {
        D.i("()");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(property, newValue);
        edit.commit();
    }

    /**
     * A changed theme needs a restart because themes only apply when views are inflated; otherwise
     * the sidebar, banner, taskbar and listing are refreshed in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        D.i("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_SYSTEM_SETTINGS) {
            String oldTheme = misTheme;
            loadSettings();

            if (!oldTheme.equals(misTheme)) {
                restartApp();
            } else {
                updateSidebar();
                toggle_ad(misShowAds);
                toggleTaskbar();
                refresh();
            }
        }
    }

    /**
     * Moves the taskbar to index 0 of the header or footer only when its parent is the wrong one,
     * so repeated calls never add it twice.
     */
    private void toggleTaskbar(){
        if (misTaskbarOn && modal.length() == 0) {
            mTaskbar.setVisibility(View.VISIBLE);

            tabsView.getLayoutParams().height = 57;
            LinearLayout prt = (LinearLayout) mTaskbar.getParent();
            if (misTopTaskbar) {
                if (prt != mHeader) {
                    mFooter.removeView(mTaskbar);
                    mHeader.addView(mTaskbar, 0);
                }
            } else {
                if (prt != mFooter) {
                    mHeader.removeView(mTaskbar);
                    mFooter.addView(mTaskbar, 0);
                }
            }
        } else {
            mTaskbar.setVisibility(View.GONE);
        }
    }
    /**
     * Recomputes tab widths, since the screen width changes with orientation; an error from the
     * superclass call is logged and ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        D.i("onConfigurationChanged");

        try{
            super.onConfigurationChanged(newConfig);
        }catch (Throwable e){
            e.printStackTrace();
        }

        updateTabs();
    }
    
    /**
     * Releases the banner, the last cursor and the database helper.
     */
    @Override 
    protected void onDestroy()
    {
    	A.dispatch();
        super.onDestroy();
        if(adView != null){
            adView.destroy();
        }
        if (mCursor != null) mCursor.close();
        db.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        D.i("onNewIntent");
        super.onNewIntent(intent);
    }

    @Override 
    protected void onPause()
    {
    	super.onPause();
    }

    @Override 
    protected void onRestart() 
    {
    	D.i("onRestart");
    	super.onRestart();
    }
       
    /**
     * Tasks are refreshed on every return, as other apps may have started or stopped meanwhile.
     */
    @Override 
    protected void onResume() 
    {
    	D.i("()");
    	super.onResume(); 	

        refreshTasks();
        updateTabs();

        if (modal.equals("save")) {
            EditText ed = (EditText) findViewById(R.id.txtFilename);

            D.i("saveFilename=" + saveFilename);
            ed.setText(saveFilename);

            // select the name without its extension
            int pos = saveFilename.lastIndexOf(".");
            // Selects the name without its extension, e.g. report.pdf selects report, while a name
            // without a dot is selected whole.
            if (pos < 0) pos = saveFilename.length();
            ed.setSelection(0, pos);

            // The 200 ms delay lets the window gain focus before the keyboard is requested.
            ed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput( (EditText) findViewById(R.id.txtFilename), 0);
                }
            }, 200);
        }
    }

    /**
     * Suggested file name for save mode, taken from the POST_CONTENT intent's filepath.
     */
    String saveFilename = "";

    @Override 
    protected void onStart()
    {
        super.onStart();
        A.activityStart(this);
    }
    
    @Override 
    protected void onStop()
    {
        super.onStop();
        A.activityStop(this);
    }

    /**
     * Back never reaches the default handling; upward decides whether the activity exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                upward();
                break;
            }
            default:
                ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Builds the menu for a long-pressed grid item or favorite. Processes and apps get items built
     * in code whose listeners act directly. Other grid items use the computer_context menu, and
     * sidebar entries get a menu only when they are saved favorites.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu1, View v, ContextMenu.ContextMenuInfo menuInfo) {
        D.i("onCreateContextMenu");
        D.e("mMarkedItems.size()=" + mMarkedItems.size());

        D.d("menuInfo=" + menuInfo);
        AdapterView.AdapterContextMenuInfo info;

        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Missing or non-adapter menu info means no menu is built.
            if (info == null) return;
        } catch (Throwable e1) {
            return;
        }

        D.d("info=" + info);
        D.d("info.position=" + info.position);

        if ( v == gridview ) {
            GFile it = madapter.getItem(info.position);

            if (it != null) {
                if (it.isMemory) {
                    contextMenuType = "gridview";

                    super.onCreateContextMenu(menu1, v, menuInfo);

                    if (it.conType.equals("process")) {
                        MenuItem item = menu1.add("Open");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                GFile f = madapter.getItem(info.position);
                                switchToProcess(f.getRootPath(), f.name);
                                // Returning false leaves the click unconsumed, so the activity's
                                // onContextItemSelected still receives it.
                                return false;
                            }
                        });

                        item = menu1.add("End Task");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                GFile f = madapter.getItem(info.position);
                                killProcess(f.getRootPath());
                                return false;
                            }
                        });

                        item = menu1.add("Uninstall");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                GFile f = madapter.getItem(info.position);
                                uninstallProcess(f.getRootPath());
                                return false;
                            }
                        });

                        item = menu1.add("Properties");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                GFile f = madapter.getItem(info.position);
                                showInstalledAppDetails(f.getRootPath());
                                return false;
                            }
                        });
                    } else if (it.conType.equals("app")) {
                        MenuItem item = menu1.add("Open");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                GFile f = madapter.getItem(info.position);
                                switchToProcess(f.getRootPath(), f.name);
                                return false;
                            }
                        });

                        item = menu1.add("Uninstall");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                GFile f = madapter.getItem(info.position);
                                uninstallProcess(f.getRootPath());
                                return false;
                            }
                        });

                        item = menu1.add("Properties");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                GFile f = madapter.getItem(info.position);
                                showInstalledAppDetails(f.getRootPath());
                                return false;
                            }
                        });
                    }
                    menu1.setHeaderTitle(it.name);
                } else {
                    contextMenuType = "gridview";

                    super.onCreateContextMenu(menu1, v, menuInfo);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.computer_context, menu1);
                    menu1.setHeaderTitle(it.name);

                }
            }
        } else if ( v == sidebar ) {
        	GFile it = ladapter.getItem(info.position);
        	// Only favorites carry a row id; headers, library entries and separators have none and
        	// get no menu.
        	if (it != null && !it.id.equals("")) {
                contextMenuType = "sidebar";

                super.onCreateContextMenu(menu1, v, menuInfo);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.computer_side_context, menu1);
                menu1.setHeaderTitle(it.name);
        	}
        }
    }

    /**
     * Dispatches the XML menu items against the list recorded in contextMenuType. A grid target
     * must exist and is made the marked selection first, so copy, cut, delete and details act on
     * it, or on the whole selection when it was part of one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean dispatched = true;

        D.i("()");
        D.e("mMarkedItems.size()=" + mMarkedItems.size());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        D.e("contextMenuType=" + contextMenuType);

        if (contextMenuType.equals("gridview")) {
            GFile mItem = madapter.getItem(info.position);
            if (!mItem.exists()) {
                dispatched = false;
            } else {
                markContextItem(mItem);
                D.e("mMarkedItems.size()=" + mMarkedItems.size());

                if (item.getItemId() == R.id.open) {
                    D.e("opening...");
                    openFile(mItem, false, false, false);
                } else if (item.getItemId() == R.id.editwith) {
                    D.e("editing...");
                    openFile(mItem, false, true, false);
                } else if (item.getItemId() == R.id.openwith) {
                    D.e("opening with...");
                    openFile(mItem, true, false, false);
                } else if (item.getItemId() == R.id.setdefault) {
                    D.e("setting default...");
                    openFile(mItem, false, false, true);
                } else if (item.getItemId() == R.id.extract) {
                    // Only local archives have a java.io.File to unzip.
                    if (mItem.file != null) {
                        zip.unzipFile(mItem.file, mContext, this);
                    } else {
                        msg("Unzip for network archives not yet available");
                    }
                } else if (item.getItemId() == R.id.copy) {
                    mAction = ACTION_COPY;
                    mark_selection();
                    msg("Files marked for duplication");
                } else if (item.getItemId() == R.id.copyUri) {
                    D.e("copyUri...");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mItem.path);
                    msg("File path address copied to clipboard");
                } else if (item.getItemId() == R.id.cut) {
                    mAction = ACTION_CUT;
                    mark_selection();
                    msg("Files marked for movement");
                } else if (item.getItemId() == R.id.rename) {
                    rename(mItem);
                } else if (item.getItemId() == R.id.delete) {
                    showDialog(FILE_DELETE);
                } else if (item.getItemId() == R.id.attribute) {
                    showdetails(mItem);
                } else if (item.getItemId() == R.id.set_folder_icon) {
                    showDialog(DLG_BROWSE_RESOURCE);
                } else {
                    dispatched = super.onContextItemSelected(item);
                }
            }
        } else if (contextMenuType.equals("sidebar")) {
            GFile mItem = ladapter.getItem(info.position);
            if (mItem == null) {
                D.e("ERROR: mItem is null: " + (mItem == null));
                dispatched = false;
            } else if (item.getItemId() == R.id.open) {
                open(mItem);
            } else if (item.getItemId() == R.id.rename) {
    		    renameFavorite(mItem);
            } else if (item.getItemId() == R.id.copyUri) {
                D.e("copyUri...");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(mItem.path);
                msg("File path address copied to clipboard");
            } else if (item.getItemId() == R.id.delete) {
                // Deleting a favorite removes only its database row, not the folder.
                db.delete("favorites", mItem.id);
                updateSidebar();
                msg("Shortcut deleted from favorites");
            } else {
                dispatched = super.onContextItemSelected(item);
            }
        } else {
            dispatched = false;
        }

        return dispatched;
    }

    /**
     * Keeps an existing multi-selection when the pressed item is part of it; otherwise that item
     * becomes the only selected one.
     */
    private void markContextItem(GFile item) {
    	D.i("");
		if (!item.selected) {
            deselect();
            item.selected = true;
            refreshFilesList(false, false);
        }
        mark_selection();
    }
    
    /**
     * Finds the first name not in the current listing: copyNo 1 keeps the name as is, later tries
     * append (2), (3) and so on. E.g. with New folder and New folder (2) listed it returns New
     * folder (3).
     */
    GFile getNextName(GFile f, int copyNo){
        D.i("getNextName");
        copyNo++;
        D.e("f=" + f.getAbsolutePath());
        String fileName = f.getName();
        D.e("fileName=" + fileName);
        if (copyNo > 1) fileName += " ("+copyNo+")";
        D.e("#2# fileName=" + fileName);

        String dir = f.getParent();

        String destFile = dir + File.separator + fileName;
        GFile copyF = new GFile(destFile, conLis);

        if (isInGFiles(copyF, mItems)) copyF = getNextName(f, copyNo);

        return copyF;
    }

    /**
     * Compares path strings exactly, with no case folding.
     */
    public boolean isInGFiles(GFile nail, List<GFile> haystack) {
    	 D.i("isInGFiles(" + nail + ", haystack)");
    	 for (int i = 0; i < haystack.size(); i++) {
    		 GFile f = haystack.get(i);
    		 if ( f.path.equals(nail.path) ) return true;
    	 }
    	 return false;
    }
    
    /**
     * Reports a cancelled result to the parent activity when embedded, otherwise to the caller,
     * then finishes.
     */
    private void exitApp()
    {
        Intent data = null;
        if (getParent()==null) {
            setResult(Activity.RESULT_CANCELED, data);
        } else {
            getParent().setResult(Activity.RESULT_CANCELED, data);
        }
        finish();
    }

    /**
     * Unknown types map to the first entry.
     */
    private int getConTypeIndex(String conType) {
        for (int i=0; i<conn_types.length; i++) {
            if (conn_types[i].equals(conType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds each managed dialog the first time its id is shown; the Activity keeps it, so
     * anything tied to the current state is refreshed in onPrepareDialog. A null result is not
     * kept, so the next showDialog with that id builds again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        D.i("onCreateDialog");
        Dialog it;

        switch (id)
        {
            case DIALOG_EXIT_APP:

                AlertDialog.Builder mexitDialog = new AlertDialog.Builder(this);
                mexitDialog.setIcon(android.R.drawable.ic_dialog_alert);
                mexitDialog.setTitle(R.string.dialog_exit_app_title);
                mexitDialog.setMessage(R.string.dialog_exit_app_message);
                mexitDialog.setPositiveButton(
                    R.string.button_text_yes, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            exitApp();
                        }
                    }
                );

                mexitDialog.setNegativeButton(
                    R.string.button_text_no, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    }
                );

                it = mexitDialog.create();
                break;
            case NEW_TXT : 
            {
                AlertDialog.Builder mcreatedialog = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View layout1 = factory.inflate(R.layout.file_create, null);
                final EditText text = (EditText) layout1.findViewById(R.id.file_name);
                mcreatedialog.setTitle(R.string.dialog_new_txt_title);
                text.setText(R.string.dialog_new_txt_name);
                mcreatedialog.setView(layout1);
                mcreatedialog.setPositiveButton(
                        R.string.button_text_yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String newName = text.getText().toString().trim();
                        if (newName.length() != 0)
                        {
                            // The typed name is joined to the current folder's string form with /.
                            String fullFileName = mCurrentDir + "/" + newName;
                            GFile newFile = new GFile(fullFileName, conLis);
                            createTxtFile(newFile);
                        }
                    }
                }
                );

                mcreatedialog.setNegativeButton(
                        R.string.button_text_no, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }
                );

                it = mcreatedialog.create();
                break;
            }

            // Built in code: a scrolling list of notes, and a button that closes the dialog
            // through whatsnew_dialog and opens the store page of the editor kept in
            // appPhotoEditor.
            case WHATSNEW : {
                D.w("#WHATSNEW#");
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("What's new");

                ScrollView dlgScroll = new ScrollView(mContext);

                LinearLayout dlgView = new LinearLayout(mContext);
                dlgView.setOrientation(LinearLayout.VERTICAL);
                int pad = px(20);
                dlgView.setPadding(pad, pad, pad, pad);
                dlgScroll.addView(dlgView);

                TextView txt = new TextView(mContext); txt.setText("New extention: Photo Editor, the best tool to edit your photos."); txt.setTextColor(0xFFFFFFFF); dlgView.addView(txt);
                Button btn = new Button(mContext); btn.setText("Install Photo Editor extention"); btn.setTextSize(15); btn.setPadding(0, px(8), 0, px(8));
                btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.app_photo_editor), null, null, null);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        A.sendEvent("behaviour", "whats new", "install Photo Editor", 0L);
                        whatsnew_dialog.cancel();
                        installExtention(appPhotoEditor);
                    }
                });
                dlgView.addView(btn);
                TextView txt1 = new TextView(mContext); txt1.setText("New: You can now open file from network (file will be first downloaded in a temporary local folder)."); txt1.setTextColor(0xFFFFFFFF); txt1.setPadding(0, px(15), 0, 0); dlgView.addView(txt1);
                TextView txt2 = new TextView(mContext); txt2.setText("New: Added subtitles to Media Player, both 2D and 3D."); txt2.setTextColor(0xFFFFFFFF); txt2.setPadding(0, px(15), 0, 0); dlgView.addView(txt2);
                TextView txt3 = new TextView(mContext); txt3.setText("Small fix: Hide password when editing connection."); txt3.setTextColor(0xFFFFFFFF); txt3.setPadding(0, px(15), 0, 0); dlgView.addView(txt3);

                dlg.setView(dlgScroll);

                dlg.setPositiveButton(
                        R.string.button_text_close, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        A.sendEvent("behaviour", "whats new", "close", 0L);
                        dialoginterface.cancel();
                    }
                });

                whatsnew_dialog = dlg.create();
                it = whatsnew_dialog;
                break;
            }

            case DLG_BROWSE_RESOURCE :
            {
                // Needs a marked item; the browser's text is the image address that OK downloads
                // as the folder's icon, and onPrepareDialog fills in the search address.
                if (mMarkedItems.size() == 0) {
                    it = null;
                    break;
                }

                mSelectedFile = mMarkedItems.get(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View v = factory.inflate(R.layout.browse_resource, null);

                final BeBrowser beBrowser = (BeBrowser) v.findViewById(R.id.beBrowser);

                builder.setTitle("Fill in the icon URL");
                builder.setView(v);
                builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        set_folder_icon(mSelectedFile, beBrowser.getText());
                        beBrowser.clear();
                        mSelectedFile = null;
                        dialoginterface.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        beBrowser.clear();
                        mSelectedFile = null;
                        dialoginterface.cancel();
                    }
                });

                it = builder.create();

                break;

            }
            case FOLDER_CREATE :
            {
                AlertDialog.Builder mcreatedialog = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View layout1 = factory.inflate(R.layout.file_create, null);
                final EditText text = (EditText) layout1.findViewById(R.id.file_name);
                mcreatedialog.setTitle(R.string.dialog_create_folder_title);
                // The default name skips names already listed; onPrepareDialog recomputes it for
                // later showings.
                GFile nF = new GFile(mCurrentDir + File.separator + "New folder", conLis);
                D.e("nF" + nF.getAbsolutePath());
                GFile nFa = getNextName(nF, 0);
                D.e("nFa=" + nFa.getAbsolutePath());
                String nFname = nFa.getName();
                text.setText(nFname);
                mcreatedialog.setView(layout1);
                mcreatedialog.setPositiveButton(
                        R.string.button_text_yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String newName = text.getText().toString().trim();
                        if (newName.length() != 0)
                        {
                            String fullFileName = mCurrentDir + "/" + newName;
                            GFile newFile = new GFile(fullFileName, conLis);
                            createFolder(newFile);
                        }
                    }
                }
                );

                mcreatedialog.setNegativeButton(
                        R.string.button_text_no, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }
                );

                it = mcreatedialog.create();
                break;
            }
            
            case FILE_RENAME :
            {
                // No dialog is built until rename has set mRenameFile.
                if (mRenameFile == null) {
                    it = null;
                    break;
                }

                AlertDialog.Builder mrenamedialog = new AlertDialog.Builder(this);
                LayoutInflater renamefactory = LayoutInflater.from(this);
                final View renamelayout = renamefactory.inflate(R.layout.file_rename, null);
                final EditText renametext = (EditText) renamelayout.findViewById(R.id.file_name);
                renametext.setText(mRenameFile.name);
                mrenamedialog.setTitle(R.string.dialog_file_rename_title);
                mrenamedialog.setView(renamelayout);
                mrenamedialog.setPositiveButton(
                    R.string.button_text_yes, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) 
                        { 
                            if (mRenameFile != null) {
                                String path = mRenameFile.getParentPath();
                                String newName = renametext.getText().toString().trim();
                                // Renaming to the same name ignoring case, or to an empty name,
                                // does nothing, e.g. photo.jpg to Photo.jpg is ignored; an
                                // existing target is refused with a toast.
                                if (!newName.equalsIgnoreCase(mRenameFile.name) && newName.length() != 0)
                                {
                                    String fullFileName = path + "/" + newName;
                                    GFile newFile = new GFile(fullFileName, conLis);
                                    if (newFile.exists()) {
                                        Toast.makeText(mContext, "A file with the same name already exists here", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try
                                        {
                                            // mRenameFile is cleared only on success, so a failed
                                            // rename keeps it for the next showing.
                                            if (mRenameFile.renameTo(fullFileName)) {
                                                mRenameFile = null;
                                                refresh();
                                            } else {
                                                Toast.makeText(mContext, "Moving file failed", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        catch (Throwable ex) {
                                            Toast.makeText(mContext, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                ).setNegativeButton(
                    R.string.button_text_no, new DialogInterface.OnClickListener() 
                    { 
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        { 
                            dialog.cancel(); 
                        } 
                    }
                );
                it = mrenamedialog.create();
                break;
            }

            case DLG_INFO : {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View detaillayout = factory.inflate(R.layout.dlg_info, null);
                TextView info_text = (TextView) detaillayout.findViewById(R.id.info_text);
                info_text.setText(dlg_info_message); info_text.setTextColor(0xFFFFFFFF);
                // The message is consumed as soon as this dialog is built.
                dlg_info_message = "";
                dlg.setTitle(dlg_info_title);
                dlg.setView(detaillayout);
                dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                it = dlg.create();
                break;
            }

            case CONNECTION_FAILED : {
                AlertDialog.Builder mdetaildialog = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View detaillayout = factory.inflate(R.layout.info, null);

                // A queued error text is shown once and cleared; otherwise a list of common causes
                // is shown.
                if (pendingThreadMessage.length() > 0) {
                    ((TextView) detaillayout.findViewById(R.id.info_text)).setText(pendingThreadMessage);
                    pendingThreadMessage = "";
                } else {
                    ((TextView) detaillayout.findViewById(R.id.info_text)).setText("This may be caused by:\n- Wireless is turned off\n- Computer is not connected to the network\n- You mistyped the computer name or IP\n- Blocked by the firewall\n- File sharing on the computer is turned off");
                }

                mdetaildialog.setTitle("Login Failure");
                mdetaildialog.setView(detaillayout);
                mdetaildialog.setPositiveButton(
                    "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            dialoginterface.cancel();
                        }
                    }
                );
                it = mdetaildialog.create();
                break;
            }


            case FILE_RENAME_FAVORITE :
            {
                if (mRenameFile == null) {
                    it = null;
                    break;
                }

                AlertDialog.Builder mrenamedialog = new AlertDialog.Builder(this);
                LayoutInflater renamefactory = LayoutInflater.from(this);
                final View renamelayout = renamefactory.inflate(R.layout.file_rename, null);
                final EditText renametext = (EditText) renamelayout.findViewById(R.id.file_name);
                renametext.setText(mRenameFile.name);
                mrenamedialog.setTitle(R.string.dialog_file_rename_title);
                mrenamedialog.setView(renamelayout);
                mrenamedialog.setPositiveButton(
                    R.string.button_text_yes, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) 
                        { 
                            String newName = renametext.getText().toString().trim();
                            if (newName.length() != 0)
                            {

                                // Only the name changes; the stored path is written back
                                // unchanged.
                                ContentValues cv = new ContentValues();
                                cv.put("name", newName);
                                cv.put("path", mRenameFile.path);
                                db.update("favorites", mRenameFile.id, cv);
                                updateSidebar();
                                msg("Favorite renamed");
                            }
                        }
                    }
                ).setNegativeButton(
                    R.string.button_text_no, new DialogInterface.OnClickListener() 
                    { 
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        { 
                            dialog.cancel(); 
                        } 
                    }
                );
                it = mrenamedialog.create();
                break;
            }
            case FILE_DETAILS :
            {
                if (mMarkedItems.size() == 0) {
                    it = null;
                    break; 
                }
            	
                // Details always describe the first marked item.
                mDetailFile = mMarkedItems.get(0);
                AlertDialog.Builder mdetaildialog = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View detaillayout = factory.inflate(R.layout.file_info, null);
                ((TextView) detaillayout.findViewById(R.id.file_name)).setText(mDetailFile.name);
                ((TextView) detaillayout.findViewById(R.id.file_lastmodified)).setText(getFileTime(mDetailFile.lastModified()));
                ((TextView) detaillayout.findViewById(R.id.file_size)).setText(getFileSize(mDetailFile.length()));
                mdetaildialog.setTitle(R.string.dialog_file_details_title);
                mdetaildialog.setView(detaillayout);
                mdetaildialog.setPositiveButton(
                    R.string.button_text_close, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) 
                        { 
                        	mDetailFile = null;
                            dialoginterface.cancel(); 
                        } 
                    }
                );
                it = mdetaildialog.create();
                break;  
            }

            case FILE_DELETE :
            {
                // With nothing marked no dialog is built.
                if (mMarkedItems.size() > 0)
                {
                    String message = getString(R.string.dialog_file_delete_message);
                    if (mMarkedItems.size() > 1) {
                        message = String.format(message, String.valueOf(mMarkedItems.size()) + " items selected");
                    }
                    else {
                        message = String.format(message, mMarkedItems.get(0).getName());
                    }
                    AlertDialog.Builder mdeletedialog = new AlertDialog.Builder(this);
                    mdeletedialog.setTitle(R.string.dialog_file_delete_title);
                    mdeletedialog.setMessage(message);
                    mdeletedialog.setPositiveButton(
                        R.string.button_text_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i)
                            {
                                D.i("setPositiveButton:onClick");
                                // The first item decides the kind for the whole selection: saved
                                // connections lose their database rows, processes are killed, and
                                // anything else is deleted on the worker thread through
                                // processFiles.
                                if (mMarkedItems.size() > 0) {
                                    // saved connections: remove them from the database
                                    if (mMarkedItems.get(0).isConnection) {
                                        D.e("mMarkedItems.get(0).isConnection=" + mMarkedItems.get(0).isConnection);
                                        for (int j=0; j<mMarkedItems.size(); j++) {
                                            D.e("mMarkedItems.get(j).id=" + mMarkedItems.get(j).id);
                                            db.delete("connections", mMarkedItems.get(j).id );
                                        }
                                        refresh();
                                        return;
                                    }

                                    // running processes: kill them
                                    if (mMarkedItems.get(0).isMemory) {
                                        String pref = "process://";
                                        for (int j=0; j<mMarkedItems.size(); j++) {
                                            D.e("mMarkedItems.get(j).id=" + mMarkedItems.get(j).id);
                                            GFile f = mMarkedItems.get(j);
                                            if (f.path.startsWith(pref)) {
                                                String packageName = f.path.substring(pref.length());
                                                killProcess(Integer.parseInt(f.id), packageName);
                                                refresh();
                                            }
                                        }
                                        refresh();
                                        return;
                                    }

                                    mAction = ACTION_DELETE;
                                    processFiles();
                                }
                            }
                        }
                    ).setNegativeButton(
                        R.string.button_text_no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel(); 
                        	}
                    	}
                    );
                    it = mdeletedialog.create();
                } else {
                    it = null;
                }
                break;
            }

            case SPECIAL_FOLDER_CREATE :
            {
                if (!mCreateSpecialFname.equals("")) {
                    AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
                    mDialog.setTitle("Library folder not found");
                    // mDrives.get(0) is the first storage drive getDrives found, or the System
                    // Disks entry at / when none qualified.
                    mDialog.setMessage("Folder " + mCreateSpecialFname + " not found at the root of any disk. Do you want to create it in " + mDrives.get(0).name + "?");
                    mDialog.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            D.i("setPositiveButton:onClick");

                            String fullFileName = mDrives.get(0).path  + File.separator + mCreateSpecialFname;
                            GFile newFile = new GFile(fullFileName, conLis);
                            createFolder(newFile);
                            open(newFile);
                        }
                    });

                    mDialog.setNegativeButton(R.string.button_text_no, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });

                    it = mDialog.create();
                } else {
                    it = null;
                }
                break;
            }

            // Fields are cleared and then filled from the saved row when dlgprm_id is set, or from
            // the requested type and host otherwise; onPrepareDialog repeats this for later
            // showings.
            case EDIT_CONNECTION : {
                AlertDialog.Builder mcreatedialog = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View layout1 = factory.inflate(R.layout.edit_connection, null);
                final Spinner txtConType = (Spinner) layout1.findViewById(R.id.conType);
                final EditText txtHost = (EditText) layout1.findViewById(R.id.host);
                final EditText txtUsername = (EditText) layout1.findViewById(R.id.username);
                final EditText txtPassword = (EditText) layout1.findViewById(R.id.password);
                final EditText txtDomain = (EditText) layout1.findViewById(R.id.domain);

                mcreatedialog.setTitle("Connection Configuration");

                txtConType.setSelection(0); txtHost.setText(""); txtUsername.setText(""); txtPassword.setText(""); txtDomain.setText("");

                if (dlgprm_id.length() > 0) {
                    GConnection gc = getConnection(dlgprm_id);
                    txtConType.setSelection( getConTypeIndex(gc.conType) ); txtHost.setText(gc.host); txtUsername.setText(gc.user); txtPassword.setText(gc.pass); txtDomain.setText(gc.domain);
                } else {
                    txtConType.setSelection( getConTypeIndex(dlgprm_conType) ); txtHost.setText(dlgprm_host);
                }

                mcreatedialog.setView(layout1);

                mcreatedialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        D.i("btn Ok: onClick()");
                        String conType = conn_types[txtConType.getSelectedItemPosition()];
                        String host = txtHost.getText().toString().trim();
                        String username = txtUsername.getText().toString().trim();
                        String password = txtPassword.getText().toString().trim();
                        String domain = txtDomain.getText().toString().trim();

                        // A host is required. A new row is inserted and the connections reloaded,
                        // an existing row is updated; then the parameters are cleared and the
                        // folder listed again.
                        if (host.length() != 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("conType", conType); cv.put("host", host); cv.put("user", username); cv.put("pass", password); cv.put("domain", domain);
                            if (dlgprm_id.length() > 0) {
                                db.update("connections", dlgprm_id, cv);
                            } else {
                                db.insert("connections", cv);
                                reloadConnections();
                            }
                            dlgprm_id = "";
                            dlgprm_host = "";
                            dlgprm_conType = "";
                            refresh();
                        }
                    }

                });

                mcreatedialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        D.i("btn Cancel: onClick()");
                        dlgprm_host = "";
                        dialog.cancel();
                    }
                });

                it = mcreatedialog.create();
                break;
            }

            // custom apps list
            case 1001: {
                // Ids 1001 to 1003 are built by AppChooser, and 1003 is refreshed in
                // onPrepareDialog.
                D.w("#OPEN_WITH#");
                it = AppChooser.getOpenWithDialog(this);
                break;
            }

            case 1002: {
                D.w("#INSTALL_EXTENSION#");
                it = AppChooser.getInstallExtentionDialog(this);
                break;
            }

            case 1003: {
                D.w("#LIST_EXTENTIONS#");
                it = AppChooser.getExtentionsListDialog(this);
                break;
            }

            default :
                it = super.onCreateDialog(id);
                break;
        }
        return it;
    }

    // opens the store page of the extension
    void installExtention(App app) {
        // Opens the store listing of the package through a market: URI, kept out of the back
        // history.
        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + app.packageName));
        marketIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(marketIntent);
    }

    // strips release tags, years and brackets to get a searchable title
    private String extractName(String name){
        // Replaces dots, underscores and dashes with spaces and cuts at the first release tag,
        // bracket or year from 1900 to 2099. E.g. Some.Movie.2010.720p.mkv becomes Some Movie.
        // Tags match case-sensitively and whole words only, but the year does not need word
        // bounds.
        D.i("");
        String str = name;
        str = str.replace('.', ' ').replace('_', ' ').replace('-', ' ');
        String patternStrict = "\\b(1080p|720p|RETAIL|ENGLISH|PACK|German|Bamboocha|TL|BLURAY|PROPER|BLUERAY|X264|PDTV|XVID|AC3|DIVX|DIVX6|HDTV|HATRED|Cracked|MULTI|ZRY|AVENGED|DEVIANCE|CPY|ASCENSION|PROCYON|FLT|FULL|REPACK|VERSION|OUTLAWS|FASISO|RIP|UNLEASHED|NOGRP|WARG|SKIDROW|RELOADED|RAZOR|RAZOR1911|VITALITY|GOW)\\b|\\[|\\(|(19|20)[\\d]{2}";
        Pattern pattern = Pattern.compile(patternStrict);
        D.w("pattern=" + pattern);
        Matcher matcher = pattern.matcher(str);
        D.w("matcher=" + matcher);
        if (matcher.find()){
            D.w("matcher.start()=" + matcher.start());
            str = str.substring(0, matcher.start());
        }
        D.w("str=" + str);
        str = str.trim();
        D.w("str=" + str);
        D.w("str.length()=" + str.length());
        // If the cut leaves nothing, as for a name starting with a tag, the original name is kept.
        if (str.length() == 0) {
            str = name;
        }
        D.w("str=" + str);

        return str;
    }

    /**
     * Converts dp to pixels, rounding to nearest, e.g. 20dp at density 1.5 gives 30 px.
     */
    public int px(double dp) {
        int px = (int) ((dp * getBaseContext().getResources().getDisplayMetrics().density) + 0.5);
        return px;
    }

    /**
     * Downloads the address into folder.jpg inside the folder and tries to decode it. If decoding
     * fails the file is deleted and an info dialog explains why. Ends in thumbnail view so the
     * icon shows.
     */
    protected void set_folder_icon(GFile dstFolder, String srcUrl) {
        String dstFilePath = dstFolder + GFile.s + "folder.jpg";
        GFile dstFile = new GFile(dstFilePath, conLis);
        download_file(srcUrl, dstFile.path);
        Bitmap bmp = null;
        try{
            bmp = Functions.getBitmapFromFile(dstFilePath, new Rect(0,0,16,16));
        }catch (Throwable e){
            e.printStackTrace();
        }
        // A null bitmap covers both a failed download and content that is not an image.
        if (bmp==null){
            // not an image: remove the download and tell the user
            try {
                dstFile.delete();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            dlg_info_title = t(R.string.Attention);
            dlg_info_message = t(R.string.alert_browser_invalid_address) + "\n\n" + t(R.string.alert_browser_help_google);
            showDialog(DLG_INFO);
        }else{
            bmp.recycle();
        }
        setView("thumb");
    }

    String t(int id) {
        return getResources().getString(id);
    }

    /**
     * Copies the URL's content stream to dstPath in 8 KB chunks; every failure is only logged, so
     * the caller must check the result itself.
     */
    protected void download_file(String urlPath, String dstPath) {
        try{
            URL url_src = new URL(urlPath);
            InputStream is = (InputStream) url_src.getContent();
            try {
                byte[] buffer = new byte[8192];
                int bytesRead;
                OutputStream output = new FileOutputStream(dstPath);
                try {
                    while ((bytesRead = is.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                } finally {
                    output.close();
                }
            } finally {
                is.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    List<App> apps; App appPhotoEditor;
    /**
     * Registers the built-in viewers and editors, each with the action and MIME types it handles,
     * so AppChooser can offer them alongside installed apps. The editor entry is also kept in
     * appPhotoEditor for the what's-new install button.
     */
    private void init_integrated_apps(){
        apps = new ArrayList<App>();
        apps.add(new App("Image Viewer", "app_image_viewer", "com.zalvotec.ImageViewer", "com.zalvotec.Apps.ImageViewer_Activity", new IFilter[]{
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/bmp"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/gif"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/jpeg"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/jpeg"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/png"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/tiff"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/webp"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/x-targa"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/x-dds")}));
        apps.add(new App("3D Viewer", "app_3d_viewer", "com.zalvotec.Viewer3D", "com.zalvotec.Apps.Viewer3D_RendererActivity", new IFilter[]{
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "application/x-3ds"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "application/x-obj"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "application/x-md2")}));
        apps.add(new App("Media Player", "app", "com.zalvotec.Computer", "com.zalvotec.Apps.MediaPlayer_Activity", new IFilter[]{
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "video/x-ms-wmv"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "video/x-msvideo"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "video/x-matroska"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "video/mp4"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "video/*")}));

        appPhotoEditor = new App("Photo Editor", "app_photo_editor", "com.zalvotec.PhotoEditor", "com.zalvotec.PhotoEditor.SearchActivity", new IFilter[] {
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/bmp"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/gif"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/jpeg"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/png"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/tiff"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/webp"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/x-targa"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/x-dds"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/psd"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/bmp"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/gif"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/jpeg"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/png"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/tiff"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/webp"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/x-targa"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/x-dds"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/psd")
        });

        apps.add(appPhotoEditor);

        apps.add(new App("Image Editor", "app_image_editor", "com.zalvotec.ImageEditor", "com.zalvotec.ImageEditor.ImageEditor_Activity", new IFilter[] {
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/bmp"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/gif"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/jpeg"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/png"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/tiff"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/webp"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/x-targa"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/x-dds"),
            new IFilter("android.intent.action.EDIT", "android.intent.category.DEFAULT", "image/psd"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/bmp"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/gif"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/jpeg"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/png"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/tiff"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/webp"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/x-targa"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/x-dds"),
            new IFilter("android.intent.action.VIEW", "android.intent.category.DEFAULT", "image/psd")
        }));
    }

    private boolean appInitialized = false;

    /**
     * Refreshes reused dialogs with the current state before each showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        D.i("onPrepareDialog");
        D.e("mMarkedItems.size()=" + mMarkedItems.size());

        switch (id)
        {
            case FOLDER_CREATE :
            {
                GFile nF = new GFile(mCurrentDir + File.separator + "New folder", conLis);
                D.e("nF" + nF.getAbsolutePath());
                GFile nFa = getNextName(nF, 0);
                D.e("nFa=" + nFa.getAbsolutePath());
                String nFname = nFa.getName();

                AlertDialog mdetaildialog = (AlertDialog) dialog;
                ((TextView) mdetaildialog.findViewById(R.id.file_name)).setText(nFname);
                break;
            }
            case FILE_RENAME :
            {
                // Returns without calling the superclass when there is nothing to show.
                if (mRenameFile == null) return;
                
                AlertDialog mrenamedialog = (AlertDialog) dialog;
                final EditText renametext = (EditText) mrenamedialog.findViewById(R.id.file_name);
                renametext.setText(mRenameFile.name);
                break;
            }
            case FILE_DETAILS :
            {
            	if (mDetailFile == null) return;
            	
                AlertDialog mdetaildialog = (AlertDialog) dialog;
                ((TextView) mdetaildialog.findViewById(R.id.file_name)).setText(mDetailFile.name);
                ((TextView) mdetaildialog.findViewById(R.id.file_lastmodified)).setText(getFileTime(mDetailFile.lastModified()));
                ((TextView) mdetaildialog.findViewById(R.id.file_size)).setText(getFileSize(mDetailFile.length()));
                break; 
            }
            case FILE_DELETE :
            {
                if (mMarkedItems.size() > 0)
                {
                    String message = getString(R.string.dialog_file_delete_message);
                    if (mMarkedItems.size() > 1) {
                        message = String.format(message, "the " + mMarkedItems.size() + " items selected");
                    }
                    else {
                        message = String.format(message, mMarkedItems.get(0).getName());
                    }
                    AlertDialog mdeletedialog = (AlertDialog) dialog;
                    mdeletedialog.setMessage(message);
                }
                break;
            }


            case 1003: {
                AppChooser.refreshExtensions(this, apps);
                break;
            }

            case DLG_BROWSE_RESOURCE : {
                if (mMarkedItems.size() == 0) return;

                mSelectedFile = mMarkedItems.get(0);
                final BeBrowser beBrowser = (BeBrowser) dialog.findViewById(R.id.beBrowser);
                // The search asks for square 512 px PNG images matching the cleaned-up item name.
                String terms = extractName(mSelectedFile.name); D.w("terms="+terms);
                // image search for square 512px png icons
                beBrowser.setText("https://www.google.com/search?tbm=isch&q="+terms+"&tbs=ift:png,isz:ex,iszw:512,iszh:512,imgo:1");
                break;
            }

            case EDIT_CONNECTION : {
                AlertDialog mdetaildialog = (AlertDialog) dialog;
                final Spinner txtConType = (Spinner) mdetaildialog.findViewById(R.id.conType);
                final EditText txtHost = (EditText) mdetaildialog.findViewById(R.id.host);
                final EditText txtUsername = (EditText) mdetaildialog.findViewById(R.id.username);
                final EditText txtPassword = (EditText) mdetaildialog.findViewById(R.id.password);
                final EditText txtDomain = (EditText) mdetaildialog.findViewById(R.id.domain);

                txtConType.setSelection(0);
                txtHost.setText("");
                txtUsername.setText("");
                txtPassword.setText("");
                txtDomain.setText("");

                // Same filling rule as in onCreateDialog, so a reopened editor shows the current
                // parameters.
                if (dlgprm_id.length() > 0) {
                    GConnection gc = getConnection(dlgprm_id);
                    txtConType.setSelection( getConTypeIndex(gc.conType) );
                    txtHost.setText(gc.host);
                    txtUsername.setText(gc.user);
                    txtPassword.setText(gc.pass);
                    txtDomain.setText(gc.domain);
                } else {
                    txtConType.setSelection( getConTypeIndex(dlgprm_conType) );
                    txtHost.setText(dlgprm_host);
                }

                break;
            }
        }
        super.onPrepareDialog(id, dialog);
        D.e("\\end");
    }

    /**
     * Formats a millisecond timestamp in the device's default time zone.
     */
    public String getFileTime(long filetime)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ftime = formatter.format(new Date(filetime));
        return ftime;
    }

    /**
     * Picks the unit by powers of 1024 and formats with two decimals. E.g. 500 gives 500 B, 1536
     * gives 1.50 K and 5,242,880 gives 5.00 M.
     */
    public String getFileSize(long filesize)
    {
        DecimalFormat df = new DecimalFormat("#.00");
        StringBuffer mstrbuf = new StringBuffer();
        if(filesize < 1024)
        {
            mstrbuf.append(filesize);
            mstrbuf.append(" B");
        }
        else if(filesize < 1048576)
        {
            mstrbuf.append(df.format((double) filesize / 1024));
            mstrbuf.append(" K");
        }
        else if (filesize < 1073741824)
        {
            mstrbuf.append(df.format((double) filesize / 1048576));
            mstrbuf.append(" M");
        }
        else
        {
            mstrbuf.append(df.format((double) filesize / 1073741824));
            mstrbuf.append(" G");
        }
        return mstrbuf.toString();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu1)
    {
        D.i("onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu1);
        MenuInflater inflater = getMenuInflater();
        // Picker mode gets its own smaller options menu.
        if (modal.length() > 0) {
            inflater.inflate(R.menu.computer_modal_options, menu1);
        } else {
            inflater.inflate(R.menu.computer_options, menu1);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        D.i("onPrepareOptionsMenu");
        boolean ret = true;
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        D.i("onOptionsItemSelected");
        boolean dispatched = true;

        if (item.getItemId() == R.id.new_folder) {
            showDialog(FOLDER_CREATE);
        } else if (item.getItemId() == R.id.new_txt) {
            showDialog(NEW_TXT);
        } else if (item.getItemId() == R.id.new_connection) {
            // A new connection clears the parameters, so the dialog opens blank.
            dlgprm_conType = "";
            dlgprm_host = "";
            dlgprm_id = "";
            showDialog(EDIT_CONNECTION);
        } else if (item.getItemId() == R.id.addtofavorites) {
            // Adds the current folder's name and path as a favorite row and rebuilds the sidebar.
            if (mCurrentDir != null) {
                ContentValues cv = new ContentValues(); cv.put("name", mCurrentDir.name); cv.put("path", mCurrentDir.path); db.insert("favorites", cv); updateSidebar();
                msg("Shortcut added to favorites");
            }
        } else if (item.getItemId() == R.id.settings) {
			// The result comes back to onActivityResult under REQ_SYSTEM_SETTINGS.
			startActivityForResult(new Intent(this, Computer_PreferenceActivity.class), REQ_SYSTEM_SETTINGS);
        } else if (item.getItemId() == R.id.extensions) {
            AppChooser.showExtensionsList(this);
        } else if (item.getItemId() == R.id.exit) {
            exitApp();
        } else {
            dispatched = false;
        }
        
        return dispatched;
    }

    /**
     * Thumbnails use 100dp columns, tiles and lists 200dp; the adapter learns the view and the
     * grid is redrawn.
     */
    public void setView(String view) {
        D.i("setView()");
        mView = view;
        if (mView.equals("thumb")) {
            gridview.setColumnWidth( dp_to_pixels(100));
        } else if (mView.equals("tile")) {
            gridview.setColumnWidth( dp_to_pixels(200));
        } else {
            gridview.setColumnWidth( dp_to_pixels(200));
        }
        madapter.setView(mView);
        refreshFilesList(false, false);
    }

    /**
     * Same rounding as px, e.g. 200dp at density 2 gives 400 px.
     */
    public int dp_to_pixels(int dp) {
        D.i("dp_to_pixels");
        float density = getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * density + 0.5f);
        D.e("dp="+dp+"; pixels="+pixels);
        return pixels;
    }

	/**
	 * Processes the marked items into the current folder and re-lists it when done.
	 */
	public void processFiles() { processFiles(mMarkedItems, mCurrentDir, new Runnable() { @Override public void run() { refresh(); } }); }
    /**
     * Starts a ProcessFilesThread for a copy of the list using the current mAction, so callers set
     * mAction first. A non-cancelable progress dialog follows its messages, and func runs on the
     * UI thread after the end message. With nothing marked or no target folder, only a message is
     * shown.
     */
    public void processFiles(List<GFile> mMarkedItems, GFile mCurrentDir, final Runnable func) {
        D.i("processFiles()");
        D.e("pF:mMarkedItems.size()=" + mMarkedItems.size());

        if (mMarkedItems == null || mMarkedItems.size() == 0) {
            msg("No files selected");
        } else if (mCurrentDir != null) {
            D.e("mCurrentDir.path=" + mCurrentDir.path);
            final String directory = mCurrentDir.path;

            progDlg = new ProgressDialog(mContext);
            progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDlg.setMessage("Loading...");
            progDlg.setCancelable(false);
            progDlg.show();

            // begin async
            myHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what != MSG_onStartProgress) D.e("msg: " + (String) msg.obj);
                    switch (msg.what) {
                        case MSG_onProgress: {
                            D.w("#MSG_onProgress#");
                            progDlg.setMessage("" + (String) msg.obj);
                            // Each progress message moves the bar by 5 units of the maximum set at
                            // start.
                            progDlg.incrementProgressBy((int) 5);
                            break;
                        }
                        case MSG_onStartProgress: {
                            D.w("#MSG_onStartProgress#");
                            GFile f = (GFile) msg.obj;
                            // The maximum is the file size cast to int.
                            progDlg.setMax((int) f.fileSize);
                            progDlg.setProgress(0);
                            break;
                        }
                        case MSG_onError: {
                            D.w("#MSG_onError#");
                            closeProgDlg();
                            Toast toast = Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT);
                            toast.show();
                            refresh();
                            break;
                        }
                        case MSG_onEndProgress: {
                            D.w("#MSG_onEndProgress#");
                            closeProgDlg();
                            func.run();
                            break;
                        }
                    }
                    super.handleMessage(msg);
                }
            };

            // The worker gets its own list, so refilling mMarkedItems later does not change the
            // running job.
            List<GFile> filesToProcess = new ArrayList<GFile>();
            for (int i = 0; i < mMarkedItems.size(); i++) filesToProcess.add(mMarkedItems.get(i));

            D.d("Starting process...");
            D.d("directory="+directory);
            pfThread = new ProcessFilesThread(filesToProcess, directory, mAction, myHandler, conLis);

            Thread workthread = new Thread(pfThread);
            workthread.start();
        } else {
            // The message names the action, e.g. duplicate for Copy and move for Cut.
            String act = "process";
            if (mAction == ACTION_COPY) act = "duplicate";
            if (mAction == ACTION_CUT) act = "move";
            msg("You can not " + act + " files here");
        }
    }

    /**
     * Kept so that updateProgress can send errors back through the running worker.
     */
    ProcessFilesThread pfThread;

    /**
     * Any error while cancelling the dialog is ignored.
     */
    void closeProgDlg() {
        try {
            progDlg.cancel();
        } catch(Throwable e) {}
    }

}
