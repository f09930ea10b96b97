/*
 * Abstract base for the file manager's tabbed screen. It holds the screen's views, the list of
 * open document tabs, the current grid selection and the pending user action, and routes back
 * presses, search input, the save-as bar and menu items to the current AnyDocument tab. Grid menu
 * actions read gridSelectedItems. Cut, Copy and Delete first record a UserAction and call
 * mark_selection; the other grid actions act on the selection directly. File objects built here
 * share defaultConHolder. initViewVars must run before the save bar, media player or tab adapter
 * are used.
 */
package com.zalvotec.AnyFileManager.activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Action1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>>
		implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Text field inside the search view; it is assigned only in initSearchView.
	 */
	EditText abs__search_src_text;
	public ActivityManager actMan;
	protected RelativeLayout body;
	/**
	 * Connection holder passed to every GFile and ProcessGFile created in this class.
	 */
	public ConnectionHolder defaultConHolder;
	/**
	 * The roots dirApplications, dirComputer and dirNetwork are compared by identity in
	 * getWritableFolder, which finds no writable folder for any of them.
	 */
	public GFile dirApplications;
	public GFile dirComputer;
	public GFile dirNetwork;
	public LinearLayout footer;
	protected LinearLayout footerBottom;
	private AudioManager mAudioManager;
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	public RelativeLayout mainLayout;
	public RelativeLayout rootLayout;
	protected SearchView searchView;
	PersistentAlphaAnimation statusFader;
	protected ProgressBar statusProgress;
	PersistentAlphaAnimation statusProgressFader;
	protected TextView statusText;
	PersistentAlphaAnimation statusTextFader;
	protected View statusView;
	protected ViewGroup tabsHolder;
	/**
	 * Needed by the favorites action and by deleting connections; stays null until it is assigned.
	 */
	public DB db = null;
	/**
	 * Must be loaded before isOnSecondaryStorage or getWritableFolder is used on a library; while
	 * it is null, isOnSecondaryStorage throws an Error.
	 */
	public List<GFile> mDrives = null;
	/**
	 * Items the grid actions work on. Several actions read index 0, so they need at least one
	 * entry.
	 */
	public List<GFile> gridSelectedItems = new ArrayList<>();
	/**
	 * Pending operation set by Cut (MOVE), Copy (DUPLICATE) or Delete (DELETE); NONE until one of
	 * them runs.
	 */
	public UserAction userAction = UserAction.NONE;
	public String searchQuery = "";
	protected ArrayList<GFile> tabsAllItems = new ArrayList<>();
	protected TabsAdapter<GFile> allTabsAdapter = null;
	/**
	 * -1 means no entry of tabsAllItems is selected yet.
	 */
	protected int curAllTabsIndex = -1;
	/**
	 * When set, the next back press only clears this flag and does not move the tab upward.
	 */
	protected boolean backKeyLongPressed = false;

	/**
	 * Tab selection callback given to the tab adapter; it closes any open action mode before
	 * tabsSelect switches to the tab at the given index.
	 */
	Action1<Integer> onTabSelectFunc = new Action1<Integer>() {
		@Override
		public void call(Integer index) {
			D.w("index=" + index);
			closeActionMode();
			tabsSelect(index, true);
		}
	};

    public enum UserAction {
        NONE,
        MOVE,
        DUPLICATE,
        DELETE,
    }

	PackageManager getPackageManager() {
		return activity.getPackageManager();
	}

	/**
	 * Wraps a running process by name and id, using the activity manager and the default
	 * connection holder.
	 */
	public GFile getProcessGFile(String name, int id) {
		return new ProcessGFile(getActivity(), actMan, name, id, defaultConHolder);
	}

	/** Returns null for a non-positive id or when the drawable can not be loaded */
	protected Drawable getResourceDrawable(int resId) {
		// Any failure while loading is reported through handleProcessError rather than thrown, so
		// callers only need to check for null.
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

    public String getSearchQuery() {
        return searchQuery;
    }

	public SharedPreferences getSettings() {
		return activity.getSettings();
	}

	public int getStyleId(String name) {
		return AH.getResourceId(ct, name, "style");
	}

	Object getSystemService(String name) {
		return activity.getSystemService(name);
	}

	WindowManager getWindowManager() {
		return activity.getWindowManager();
	}

	/**
	 * The first matching case wins. Example: with the drawer and action mode both open, one press
	 * only closes the drawer and returns false. It returns true only when action mode is closed or
	 * when the current tab's upward() returns true. Exiting, closing the drawer, leaving
	 * fullscreen media and clearing the long-press flag all return false.
	 */
	boolean handleBackPressed() {
		D.w("initialised="+initialised);
		if(!initialised) {
			exit();
		}else if(isDrawerOpened()) {
			closeDrawer();
		}else if(beMediaPlayer.isMediaFullscreen) {
			beMediaPlayer.toggleFullScreen(false);
		}else if(actionModeCompat.isActionModeOpened()) {
            closeActionMode();
			return true;
        }else if(curTab == null || backKeyLongPressed) {
			backKeyLongPressed = false;
		}else
			return ((AnyDocument)curTab).upward();

		return false;
	}

	@Override
	public void handleProcessError(Throwable e) {
		handleProcessError(e, null);
	}

	/**
	 * Refreshes the ad first, then marks every open document as not visible.
	 */
	public void hideAll() {
		updateAd();
		Iterator<AnyDocument> it = tabs.iterator();
		while (it.hasNext()) {
			AnyDocument doc = it.next();
			D.w("setting visible to Gone");
			doc.setVisibility(false);
		}
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void inflateMenu() {
		if (activity == null)
			return;
		// menu_2 is filled before setMainMenuListeners and initSearchView run, because both work
		// on its items.
		activity.getMenuInflater().inflate(getMenuResource(), menu_2);
		setMainMenuListeners(activity);
		initSearchView();
	}

	protected void initSearchView() {
		searchView = WH.initSearchView(activity, (WH.SearchViewState) activity.state, R.id.action_Search, new WH.OnSearchListener() {
			@Override
			public void onSearch(String search, Boolean submittedByUser) {
				D.w("search=" + search);
				D.w("submitedByUser=" + submittedByUser);
				// Null searches are ignored. A query of "*" becomes search(""); any other text is
				// passed on as typed.
				if (search != null) {
					// "*" means no filter
					search(search.equals("*") ? "" : search);
				}
			}
		}, new WH.OnToggleVisibilityListener() {
			@Override
			public void onToggleVisibility(Boolean visible) {
				D.w("visible=" + visible);
				toggleSearchBar(visible);
				// Hiding the bar takes the current tab out of search mode and refreshes it, so
				// curTab must be set by then.
				if (!visible)
					((AnyDocument) curTab).setSearchAndRefresh(false);
			}
		});
		abs__search_src_text = (EditText) searchView.findViewById(R.id.search_src_text);
	}

	protected void initTabAdapter() {
		D.w("");
		// Shows tabsAllItems as action bar tabs, with onTabSelectFunc and onTabLongSelectFunc as
		// the tap and long-tap callbacks; it needs activity and menuToolbar to exist already.
		allTabsAdapter = new ActionBarTabsAdapter<>(tabsAllItems, true, true, true, true, activity, menuToolbar, onTabSelectFunc, onTabLongSelectFunc);
	}

	/** Save-as bar */
	protected LinearLayout llSaveAsBar;
	protected EditText txtFilename;
	protected Button btnSave;

	/**
	 * Looks up every view once. btnSave gets its listener right away, so the layout must already
	 * contain it. The method ends by creating the media player and the tab adapter.
	 */
	protected void initViewVars() {
        footer = (LinearLayout) findViewById(R.id.footer);
        footerBottom = (LinearLayout) findViewById(R.id.footer_bottom);
		adHolder = (LinearLayout) findViewById(R.id.adHolder);
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		body = (RelativeLayout) findViewById(R.id.body);
		tabsHolder = (ViewGroup) findViewById(R.id.tabsHolder);
		statusView = findViewById(R.id.status_bar);
		statusText = (TextView) findViewById(R.id.status_text);
		statusProgress  = (ProgressBar) findViewById(R.id.status_progress);
		statusFader =  new PersistentAlphaAnimation(statusView);
		statusProgressFader =  new PersistentAlphaAnimation(statusProgress);
		statusTextFader =  new PersistentAlphaAnimation(statusText);
		llSaveAsBar = (LinearLayout) findViewById(R.id.llSaveAsBar);
		txtFilename = (EditText) findViewById(R.id.txtFilename);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				D.w("");
				A.sendBehaviorEvent("Save Bar", "Save");
				// An empty name stops the save with a message, and no file is created.
				if(txtFilename.getText().length() == 0){
					msg(t(R.string.t_Please_enter_the_new_file_name));
					return;
				}

				GFile dir = ((AnyDocument)curTab).getDir();

				// A library is not one folder, so the target becomes the parent of its first
				// listed item. An empty library cannot be saved into.
				if(dir instanceof LibraryGFile){
					if(((AnyDocument)curTab).items.size() > 0)
						dir = ((AnyDocument)curTab).items.get(0).getParentFile();
					else {
						msg(R.string.t_Can_not_save_here);
						return;
					}
				}

				// The result is forced to be a file. A trailing GFile.s separator is cut off, so a
				// path ending in "name" followed by the separator becomes "name".
				GFile f = dir.getSubfile(txtFilename.getText().toString());
				f.isDir = false;
				if(f.path.endsWith(GFile.s))
					f.path = f.path.substring(0, f.path.length() - GFile.s.length());

				// Saving goes ahead only into a directory that has a local File that exists;
				// otherwise the user is told it cannot be saved here.
				if(dir.file==null || !dir.file.exists()) {
						AH.msg(activity, F.t(ct, R.string.t_You_can_not_save_here));
				}else {
						((AnyDocument)curTab).openStandardLocalFileNow(f, false, null, false);
				}

			}
		});

		beMediaPlayer = new BeMediaPlayer(this);
		beMediaPlayer.initViewVars(activity, fragRootLayout, menuToolbar);

		initTabAdapter();

	}

	/**
	 * Exact, case-sensitive match against eleven extensions. For example "mp3" matches but "MP3"
	 * does not.
	 */
	public boolean isMediaFile(GFile file) {
		return file.extention.equals("mp3") || file.extention.equals("mp4") || file.extention.equals("avi")
				|| file.extention.equals("mpg") || file.extention.equals("mpeg") || file.extention.equals("mkv")
				|| file.extention.equals("m2ts") || file.extention.equals("wmv") || file.extention.equals("vob")
				|| file.extention.equals("3gp") || file.extention.equals("ts");
	}

	/** True if the path is on a drive that needs document file permissions */
	public boolean isOnSecondaryStorage(String path) {
		// Prefix test on each drive that needs document file permissions. With a drive path
		// "/storage/X", the path "/storage/X/Music" returns true.
		if (mDrives == null)
			throw new Error("invalid state: mDrives=" + mDrives);
		for (GFile drive : mDrives) {
			if (drive.needsDocumentFilePermissions && path.startsWith(drive.path))
				return true;
		}
		return false;
	}

	/**
	 * Uses java.io.File.canWrite on the local path.
	 */
	protected boolean isWritable(String path) {
		return new File(path).canWrite();
	}

    /**
     * Any earlier pool is released before a new one is built, so calling this again replaces the
     * sounds. The pool plays up to 4 streams at once on the music stream. Key 1 is the open-folder
     * sound.
     */
    public void initSounds() {
        if (mSoundPool != null)
            mSoundPool.release();
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        addSound(1, R.raw.open_folder);
    }

	/**
	 * Returns null for the Computer, Network and Applications roots. For a library it returns the
	 * first user folder, or else the public external directory of the library's system type, or
	 * null when there is no type. Any other parent is returned unchanged.
	 */
	public GFile getWritableFolder(GFile parent){
		if(parent == dirComputer)
			return null;
		else if(parent == dirNetwork || parent == dirApplications)
			return null;
		else if(parent instanceof LibraryGFile){
			// first user folder of the library, if any
			List<GFile> userFolders = DirProcessorRunnable.getLibraryUserFolders(this, parent);
			GFile userWFolder = null;
			if(userFolders.size() > 0)
				userWFolder = userFolders.get(0);

			if(userWFolder != null)
				return userWFolder;

			// otherwise the public system dir of the library type
			String type = DirProcessorRunnable.getSystemDirType(parent);
			D.w("type=" + type);
			if (type == null)
				return null;
			else {
				// Whether the folder needs document permissions is decided by
				// isOnSecondaryStorage, so mDrives must be loaded here.
				File sysLibDir = Environment.getExternalStoragePublicDirectory(type);
				return new GFile(sysLibDir, isOnSecondaryStorage(sysLibDir.getAbsolutePath()), defaultConHolder);
			}
		}else
			return parent;
	}

    /**
     * Counts selected items only while action mode is open; at any other time the result is 0 even
     * if flags are set.
     */
    public int getSelectedNum(List<GFile> files) {
        int cnt = 0;
        if(actionModeCompat.isActionModeOpened())
            for(GFile gf:files) {
                if (gf.selected)
                    cnt++;
            }
        return cnt;
    }

    public BeMediaPlayer beMediaPlayer;

	/**
	 * Files with a non-empty connection type other than "http" are rebuilt from their server path.
	 * Local files (empty conType) and http files are returned as they are.
	 */
	public GFile getOpenableGFile(GFile file){
		return file.conType.length() > 0 && !file.conType.equals("http") ? newGFile(getServerPath(file)) : file;
	}

	public String getServerPath(GFile file) {
		return getServerPath(file.conType, file.host, file.rootPath, file.fileSize);
	}

	// Context Menu Selectors

	protected MenuItem listenCancel(MenuItem i) {
		return listenMainMenuItem(i, "Cancel", new Action() {
			@Override
			public void call() {
				menu_2.findItem(R.id.action_Cancel).setVisible(false);
				menu_2.findItem(R.id.action_Search).setVisible(true);
			}
		});
	}

	protected MenuItem listenClose(MenuItem m, final boolean force) {
		return listenMainMenuItem(m, "Close", new Action() {
			@Override
			public void call() {
				closeCurrentTab();
			}
		});
	}

	/**
	 * Passes the host of the first selected item to killProcess after closing action mode; it
	 * needs a non-empty selection.
	 */
	protected MenuItem listenGridClose(MenuItem m) {
		return listenGridMenuItem(m, "Close", new Action() {
			@Override
			public void call() {
				D.w("activeTabIndex=" + curAllTabsIndex);

				closeActionMode();
				((AnyDocument) curTab).killProcess(gridSelectedItems.get(0).host);
			}
		});
	}

	protected MenuItem listenGridCut(MenuItem m) {
		return listenGridMenuItem(m, "Cut", new Action() {
			@Override
			public void call() {
				D.w("");
				// Records the move, then marks the selection; the message counts gridSelectedItems
				// after marking.
				userAction = UserAction.MOVE;

				mark_selection();

				msg(gridSelectedItems.size() + " items marked for movement");

			}
		});
	}

	protected MenuItem listenGridCopy(MenuItem m) {
		return listenGridMenuItem(m, "Copy", new Action() {
			@Override
			public void call() {
				userAction = UserAction.DUPLICATE;

				mark_selection();

				msg(gridSelectedItems.size() + " items marked for duplication");

			}
		});
	}

	protected MenuItem listenGridCopyLink(MenuItem m) {
		return listenGridMenuItem(m, "Copy Link", new Action() {
			@Override
			public void call() {
				// Copies the first selected item's path through the text-only ClipboardManager,
				// then leaves action mode.
				GFile f = gridSelectedItems.get(0);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(f.path);

				closeActionMode();

				msg("File path address copied to clipboard");
			}
		});
	}

	protected MenuItem listenGridAddToFavorites(MenuItem m) {
		return listenGridMenuItem(m, "Add To Favorites", new Action() {
			@Override
			public void call() {
				// Looks up the favorites library's id in the database and adds every selected item
				// to it.
				addToLibrary(db.getLibraryRow(db.cvFavorites).getInt(DB.ColLibraries.index_id), gridSelectedItems);

				closeActionMode();

				msg("Shortcut added to favorites");

			}
		});
	}

	protected MenuItem listenGridAddToLibrary(MenuItem m) {
		return listenGridMenuItem(m, "Add To Library", new Action() {
			@Override
			public void call() {

				final ArrayList<GFile> libraries = new ArrayList<GFile>();
				final GFileAdapter adapter = new GFileAdapter<>(activity, null, libraries);
				// Fills the list with libraries of type LIBRARY or SYSTEM_LIBRARY. The chosen
				// library's id string is parsed as an int before the items are added.
				updateLibraryItems(libraries, defaultConHolder, 0, true, "type in(" + DB.TYPE.LIBRARY + ", " + DB.TYPE.SYSTEM_LIBRARY + ")", 1);

				showListDialog("Libraries", libraries, adapter, new Action1<GFile>() {
					@Override
					public void call(GFile selectedLib) {
						addToLibrary(Integer.parseInt(selectedLib.id), gridSelectedItems);

						closeActionMode();
					}
				});

			}
		});
	}

	protected MenuItem listenGridDelete(MenuItem m) {
		return listenGridMenuItem(m, "Delete", new Action() {
			@Override
			public void call() {
				D.w("");

				// The type of the first selected item decides the branch for the whole selection.
				// Library entries are removed from their library, connections are deleted from the
				// "connections" table, processes and apps are killed, and anything else goes to
				// processFiles.
				userAction = UserAction.DELETE;

				mark_selection();

				if(gridSelectedItems.size() > 0) {

					// Example: three items show "3 items selected", while a single item shows its
					// own name.
					String nameX = gridSelectedItems.size() > 1 ? gridSelectedItems.size() +" items selected" : gridSelectedItems.get(0).getName();
					DialogConfirm.show(getActivity(), t(R.string.t_dialog_file_delete_title), t(R.string.t_dialog_file_delete_message, nameX), new Runnable() {
						@Override
						public void run() {
							if (gridSelectedItems.size() > 0) {
								GFile gf0 = gridSelectedItems.get(0);

								if (gf0 instanceof LibraryGFile) {
									deleteLibraryItems(gridSelectedItems);
								}else if (gf0.isConnection) {
									D.w("mMarkedItems.get(0).isConnection=" + gf0.isConnection);
									for (int j = 0; j < gridSelectedItems.size(); j++) {

										D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);
										db.delete("connections", gridSelectedItems.get(j).id);

									}
									((AnyDocument) curTab).refresh();
								} else if (gf0 instanceof ProcessGFile) {
									for (int j = 0; j < gridSelectedItems.size(); j++) {
										D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);

										GFile selected = gridSelectedItems.get(j);
										// In a mixed selection, items of another type are skipped.
										if (selected instanceof ProcessGFile) {
											((AnyDocument) curTab).killProcess(Integer.parseInt(selected.id), ((ProcessGFile) selected).packageName);

											((AnyDocument) curTab).refresh();
										}
									}
									((AnyDocument) curTab).refresh();
								} else if (gf0 instanceof AppGFile) {
									for (int j = 0; j < gridSelectedItems.size(); j++) {
										D.w("mMarkedItems.get(j).id=" + gridSelectedItems.get(j).id);

										GFile selected = gridSelectedItems.get(j);
										if (selected instanceof AppGFile) {
											((AnyDocument) curTab).killProcess(Integer.parseInt(selected.id), ((AppGFile) selected).packageName);

											((AnyDocument) curTab).refresh();
										}
									}
									((AnyDocument) curTab).refresh();
								} else {
									userAction = UserAction.DELETE;

									processFiles();
								}
							}
						}
					});
				}

				// Action mode is closed right after the dialog is shown, not after confirmation;
				// the confirm runnable reads gridSelectedItems again only when it runs.
				closeActionMode();
			}
		});
	}

}
