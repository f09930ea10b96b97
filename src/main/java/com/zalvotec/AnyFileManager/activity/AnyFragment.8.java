/*
 * Provides the shared base for the file manager's tabbed content screen. It loads library rows
 * from the database into the sidebar, keeps a folder list index-aligned with the open document
 * tabs, reports progress and errors to the user, builds local streaming URLs and turns mounted
 * volumes into drive entries. Tabs are created through addNewDocAndTab, which appends the folder
 * before the document so both lists share indexes, and closeDocument removes from both. Progress
 * is a stack of labelled steps that onEndProgress unwinds, while updateProgressDialogAction
 * refreshes the progress dialog at a throttled rate.
 */
package com.zalvotec.AnyFileManager.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.os.StatFs;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileFactory;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.server.NanoHTTPD;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract: subclasses supply getAdCode and initCustomListeners, and the SeekBar change callbacks
 * are not defined in this class, so a concrete subclass must provide them.
 */
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>>
		implements SeekBar.OnSeekBarChangeListener {

	public DB db = null;
	public List<GFile> mAllDrives = null;
	public String defaultView = "tile";
	public String startView = "tile";

	public List<GFile> sidebarLibraryItems = new ArrayList<GFile>();
	/**
	 * Entry i is the folder opened by tab i; addNewDocAndTab appends to it and closeDocument
	 * removes by the tab's index, which keeps the two lists aligned.
	 */
	public ArrayList<GFile> tabsFoldersItems = new ArrayList<GFile>();
	public List<GFile> gridSelectedItems = new ArrayList<GFile>();
	public boolean gridActionModeActive = false;
	/**
	 * Volatile because background progress work and the UI thread both read and reset these flags.
	 */
	public volatile boolean isInProgress = false;
	public volatile boolean isProgressCanceled = false;

	public int settWhatsNewOn;
	public boolean settShowHidden = false;
	public boolean settSoundOn = false;
	public boolean settLowSounds = false;
	public boolean sett_realhdd_on = false;

	public GFile dirComputer;
	public GFile dirApplications;

	public BeMediaPlayer beMediaPlayer;
	protected SidebarAdapter sidebarAdapter = null;
	protected List<GFile> sidebarItems = new ArrayList<GFile>();
	protected ArrayList<GFile> tabsAppsItems = new ArrayList<GFile>();
	protected TabsAdapter<GFile> allTabsAdapter = null;

	public ConnectionHolder defaultConHolder;

	/**
	 * -1 means no index recorded; selectPreviousTab copies curTabIndex here when the last visible
	 * window cannot be minimized.
	 */
	protected int curAllTabsIndex = -1;

	String streamingHost = "127.0.0.1";
	/**
	 * The same port is passed to the server constructor and written into every URL built by
	 * getServerPath, so the two stay consistent.
	 */
	int streamingPort = 7649;
	NanoHTTPD streamingNanoHttpd;
	GConnectionHolder streamingConLis;

	GFile startFolder = null;
	protected GFile tabProgressItem;
	/**
	 * Running maximum of the drive totals seen by getDrive, which only ever raises it.
	 */
	long biggest_total = 0;

	public DialogProgress userActionDialogProgress;
	PersistentAlphaAnimation statusProgressFader;
	PersistentAlphaAnimation statusTextFader;
	protected SearchView searchView;

	/**
	 * Acts as a stack of nested progress steps; onEndProgress trims it from the end.
	 */
	List<StatusStep> statusSteps = new ArrayList<StatusStep>();

	public GFile dirPictures;
	public GFile dirMusic;
	public GFile dirVideos;

	protected void updateFolderPath() {
		if (searchView != null && curTab != null) {
			// Skipped while a search is active so the user's query is not overwritten; with no
			// directory the box is set to an empty path.
			if (!curTab.searchOn) {
				String path = "";
				if (curTab != null && curTab.getDir() != null) {
					path = curTab.getDir().path;
				}
				searchView.setQuery(path, false);
			}
		}
	}

	/**
	 * Walks the library tree depth-first: each row is appended, then, if includingSubs and the row
	 * is a library type, its children are appended right after it. Example: top-level rows A (id
	 * 1) and C (id 2), with B a child of A, give the list A, B, C. Rows within one parent follow
	 * the SQL order of type, order_id, then id.
	 */
	public void updateLibraryItems(List<GFile> items, ConnectionHolder conLis, int parentLibrary, boolean includingSubs, String customConditions, int newGItemType) {
		try {
			Cursor c = db.query(
					"SELECT * FROM libraries WHERE parent_id=" + parentLibrary + " "
							+ (customConditions != null ? " and (" + customConditions + ") " : "")
							+ "ORDER BY type, order_id asc, id asc", false);

			c.moveToFirst();
			if (c.getCount() > 0) {
				GFile f = null;
				do {
					f = GFileFactory.newGItem(this, c, conLis, newGItemType);
					items.add(f);

					int xid = c.getInt(DB.ColLibraries.index_id);
					String xname = c.getString(DB.ColLibraries.index_name);
					int xtype = c.getInt(DB.ColLibraries.index_type);
					// Side effect: remembers the system libraries named Pictures, Music and
					// Videos; if names repeat, the last matching row wins.
					if (xtype == DB.TYPE.SYSTEM_LIBRARY) {
						if (xname.equals(DB.LIBRARY.Pictures)) {
							dirPictures = f;
						}
						if (xname.equals(DB.LIBRARY.Music)) {
							dirMusic = f;
						}
						if (xname.equals(DB.LIBRARY.Videos)) {
							dirVideos = f;
						}
					}

					if (includingSubs) {
						if (xtype == DB.TYPE.SYSTEM_LIBRARY || xtype == DB.TYPE.LIBRARY) {
							updateLibraryItems(items, conLis, xid, true, customConditions, newGItemType);
						}
					}

				} while (c.moveToNext());
			}

			c.close();
		} catch (Throwable t) {
			t.printStackTrace();
			msg("ERROR: unable to load saved favorites. If this problem persists, please reinstall this app.");
		}
	}

	void updateLibraryLists() {
		updateSidebar();
		// Only tabs showing the computer root are refreshed, since that view lists the libraries.
		for (AnyDocument ai : tabs) {
			if (ai.getDir().equals(dirComputer)) {
				ai.refresh();
			}
		}
	}

	void updateProgressDialogAction(final ProgressGFile f, final long progress, final GFile xlr, String new_title) {
		if (activity == null) {
			return;
		}

		// A non-null xlr marks the start of a new file: name, size, icon and ETA are reset on
		// every such call, outside the throttle, while the progress value is stored only when an
		// update passes the throttle.
		if (xlr != null) {
			// new file
			f.name = new_title;

			f.total = xlr.fileSize;
			f.icon = xlr.icon;
			f.iconAttrId = xlr.iconAttrId;

			f.resetETA();
		}

		// throttle UI updates to at most one every 500 ms
		final long ct = System.currentTimeMillis();
		if (ct - lastProgressDialogUpdateTimeMs > 500) {
			lastProgressDialogUpdateTimeMs = ct;
			f.progress = progress;
			f.calcEstimatedTime(this.ct);

			// The icon gets the completed fraction, e.g. 250 of 1000 bytes gives 0.25.
			drawIcon(tabProgressItem, (float) f.progress / f.total);

			((AnyActivity<?, ?>) activity).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (userActionDialogProgress != null) {
						userActionDialogProgress.notifyDataSetChanged();
					}
					allTabsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * One labelled step of a nested operation; toString gives e.g. "{StatusStep Copy 3/10}" for
	 * logging.
	 */
	class StatusStep {
		public StatusStep(String label, int maxProgress) {
			this.label = label;
			this.maxProgress = maxProgress;
		}

		public String label;
		public int maxProgress;
		public int progress;

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
		}
	}

	/**
	 * Action mode shown when opening a new tab: it inflates the new-tab menu and hands its two
	 * items to the multiscreen listeners.
	 */
	protected final class NewTabActionMode extends ActionModeListener {
		public NewTabActionMode(ActionModeCompat actionModeCompat) {
			super(actionModeCompat, "newTab");
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			D.w("");
			//noinspection ConstantConditions
			((AnyActivity) activity).getMenuInflater().inflate(R.menu.menu_newtab, menu);
			listenTabsMultiscreenAddNew(menu.findItem(R.id.action_MultiscreenAdd));
			listenTabsMultiscreenAddNewFullscreen(menu.findItem(R.id.action_Fullscreen));

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			D.w("");
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Consumes every click; the real actions come from the listeners attached in
			// onCreateActionMode.
			return true;
		}
	}

	public void _loadSettings(boolean isFirstTime, Integer startId) {
		try {
			SharedPreferences sett = getSettings();
			settWhatsNewOn = sett.getInt("whatsnew_on", 0);
			settShowHidden = sett.getBoolean("show_hidden", false);
			// The default is written only when the key is absent, so a value the user chose later
			// is kept.
			if (!sett.contains("tasks_on")) {
				AH.saveSetting(activity, "tasks_on", getDefaultSettingTasksOn());
			}
			sett_realhdd_on = sett.getBoolean("realhdd_on", false);
			settSoundOn = sett.getBoolean("sound_on", false);
			settLowSounds = sett.getBoolean("low_sounds", false);
		} catch (Throwable t) {
			handleProcessError(t);
		}
	}

	protected void _processIntent(Intent intent, Integer id) {
		// If the intent resolves to a file it is opened in the media player; the intent is logged
		// either way, together with whether a file was found.
		GFile intentFile = getIntentFile(intent);
		if (intentFile != null) {
			beMediaPlayer.openMediaFile(intentFile, true);
		}
		_logIntent(intent, intentFile != null);
	}

	public String getServerPath(final String service, final String safename, final String localPath, final long port) {

		// Created lazily on first call; if the constructor throws, the field stays null and the
		// next call tries again, but the URL is still returned.
		if (streamingNanoHttpd == null) {
			try {
				streamingNanoHttpd = new NanoHTTPD(streamingPort, new File("/")) {

					@Override
					public ConnectionHolder getConnectionListener() {
						// The connection holder is created on the first request and reused
						// afterwards.
						if (streamingConLis == null) {
							streamingConLis = new GConnectionHolder(AnyFragment.this);
						}
						return streamingConLis;
					}

				};
			} catch (Throwable t) {
				D.w("server start error");
				t.printStackTrace();
			}
		}

		final String serviceName = service.length() == 0 ? "file" : service;
		// host:port/port/service/safename + localPath
		String result = "http://" + streamingHost + ":" + streamingPort + "/" + port + "/" + serviceName + "/" + safename + localPath;

		return result;
	}

	public abstract String getAdCode();

	protected abstract void initCustomListeners();

	protected void updateSidebar() {
		// The drawer height is adjusted only after the list has been rebuilt, so it reflects the
		// new item count.
		updateSidebar(true);
		_adjustDrawerListHeight();
	}

	protected void updateSidebar(boolean refreshLibraries) {
		// Rebuilds sidebarItems from scratch; passing false reuses the cached sidebarLibraryItems
		// without querying the database.
		sidebarItems.clear();

		// Libraries
		if (refreshLibraries) {
			updateSidebarLibraryItems();
		}
		for (int x = 0; x < sidebarLibraryItems.size(); x++) {
			sidebarItems.add(sidebarLibraryItems.get(x));
		}

		if (sidebarAdapter != null) {
			sidebarAdapter.notifyDataSetChanged();
		}
	}

	public void updateSidebarLibraryItems() {
		sidebarLibraryItems.clear();
		// Parent id 0 with subs included loads the whole library tree, flattened in depth-first
		// order.
		updateLibraryItems(sidebarLibraryItems, defaultConHolder, 0, true, null, 0);
	}

	protected void closeDrawer() {
	}

	public void updateTasks() {
		tabsAppsItems.clear();
	}

	public void selectDoc(AnyDocument ie_, boolean changeToWindowMode, boolean doRefresh) {
		if (ie_ == null) {
			msg("Error: null ie can not be selected");
			return;
		}
		// setCurTab must run first because the curTabIndex it sets is the check: a document not in
		// tabs leaves it at -1 and raises an Error.
		setCurTab(ie_);
		if (curTabIndex == -1) {
			throw new Error("You can not select a doc before adding it to tabs!");
		}
		ie_.setWindowVisible(true);
		if (changeToWindowMode) {
			setCurrentWindowToFullscreen();
		}
		updateDocVisibilityAndBkgr();
		tabsUpdateCurrentTab(ie_);
		if (doRefresh) {
			curTab.refresh();
		}
		updateActionBarTitleOnly();
	}

	@Override
	public void selectDocument(AnyDocument document) {
		D.w("Deprecated.");
	}

	protected void selectPreviousTab(AnyDocument je1) {
		// Three cases: another visible tab is selected; the given tab is the only visible one and
		// stays shown with a message; with no tab given, the last tab is selected, and an empty
		// tab list is an invalid state.
		AnyDocument prevDoc = getLastVisibleTab(je1);
		if (prevDoc != null && prevDoc != je1) {
			// show prev window
			selectDoc(prevDoc, false, false);
		} else {
			if (je1 != null) {
				setCurTab(je1);
				curAllTabsIndex = curTabIndex;
				je1.setWindowVisible(true);
				msg("Can not minimize last visible window");
			} else {
				if (tabs.size() > 0) {
					selectDoc(tabs.get(tabs.size() - 1), false, false);
				} else {
					throw new Error("invalid state: doc=" + je1 + ", prevDoc=" + prevDoc + ", s=" + tabs.size());
				}
			}
		}
	}

	protected boolean isSearchAction() {
		return false;
	}

	protected void closeActionMode(boolean inRunnable) {
		// The action mode is finished before onCloseActionMode runs, and grid items are deselected
		// either way; the selection list itself is cleared only when inRunnable is true.
		if (actionModeCompat.isActionModeOpened()) {
			actionModeCompat.getActionModeListener().actionMode.finish();
			onCloseActionMode();
		}

		deselectGridItems();
		if (inRunnable) {
			gridSelectedItems.clear();
		}
		gridActionModeActive = false;
	}

	@Override
	public void closeDocument(AnyDocument tab) {
		if (tab == null) {
			throw new Error("invalid tab=" + tab);
		}

		// The index must be looked up before super removes the tab, otherwise indexOf would return
		// -1.
		tabsFoldersItems.remove(tabs.indexOf(tab));
		super.closeDocument(tab);
		tabsUpdateAllTabs();

		updateActionBar();

		// Unless the app is exiting, closing the last tab opens a fresh maximized one so the
		// screen is not left without a tab.
		if (!exiting && tabs.size() == 0) {
			addNewDocAndTabMaximized();
		}
	}

	@Override
	protected AnyDocument getNewTab(TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> tabsContentFragment, String path) {
		// Tabs must come through addNewDocAndTab so that tabsFoldersItems stays aligned with tabs.
		throw new Error("Must call addNewDocAndTab() instead");
	}

	@Override
	public AnyDocument addNewDocument() {
		return addNewDocAndTab(false, true);
	}

	protected void hideKeyboard(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	void restartLayersActionModeIfLayerSelected() {
	}

	public void msg(final String message) {
		D.w("message=" + message);
		D.printCallers(3);
		// Off the main thread the toast is posted to the UI thread and reads ct when it runs; on
		// the main thread a null context returns without showing anything.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			((AnyActivity<?, ?>) activity).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AH.msg(ct, message);
				}
			});
		} else {
			Context context = ct;
			if (context == null) {
				return;
			}
			AH.msg(context, message);
		}
	}

	public void onEndProgress(String label) {
		if (label != null) {
			// drop the step with this label and all steps after it
			for (int i = statusSteps.size() - 1; i >= 0; i--) {
				StatusStep ss = statusSteps.get(i);
				if (ss.label.equals(label)) {
					statusSteps = new ArrayList<StatusStep>(statusSteps.subList(0, i));
					break;
				}
			}
			if (statusSteps.size() > 0) {
				return;
			}
		} else {
			statusSteps.clear();
		}
		isInProgress = false;
		isProgressCanceled = false;

		if (statusProgressFader != null) {
			statusProgressFader.fadeTo(0f, 100, new DecelerateInterpolator());
		}
		if (statusTextFader != null) {
			statusTextFader.fadeTo(0f, 100, new DecelerateInterpolator());
		}
	}

	long lastProgressDialogUpdateTimeMs = 0;


	public String t(int resourceId, String... tokens) {
		// Resource id 0 is never valid on Android, so it is rejected before lookup.
		if (resourceId == 0) {
			throw new Error("invalid resourceId=" + resourceId);
		}
		String result = getResources().getString(resourceId);
		return replace(result, tokens);
	}

	@SuppressWarnings("Duplicates")
	public void toast(int resourceId) {
		toast(((AnyActivity) activity).getResources().getString(resourceId));
	}

	@SuppressWarnings("Duplicates")
	protected AnyDocument addNewDocAndTab(
			String tabTitle, String u, boolean changeToWindowMode, boolean doRefresh, boolean justCreated) {
		return addNewDocAndTab(tabTitle, u, changeToWindowMode, doRefresh, justCreated, defaultView, null);
	}

	@SuppressWarnings("Duplicates")
	protected AnyDocument addNewDocAndTab(String tabTitle, String u, final boolean changeToWindowMode, final boolean doRefresh, boolean justCreated, String view, Runnable2<AnyDocument, Throwable> runnable) {
		GFile f = null;
		// Folder choice: an explicit path is resolved; otherwise the start folder is used with its
		// own view, falling back to the computer root.
		if (u != null) {
			f = GFileFactory.createFromPath(this, db, u, defaultConHolder);
		} else {
			if (startFolder != null) {
				f = startFolder;
				view = startView;
			} else {
				f = dirComputer;
			}
		}
		if (f == null) {
			throw new Error("f=" + f + " for filePath=" + u);
		}

		// Appended before the document is created so the indexes match; selecting tabs.size() - 1
		// relies on the new document being added at the end of tabs.
		tabsFoldersItems.add(f);
		AnyDocument result = addNewDocOnly(tabTitle, u, changeToWindowMode, f, doRefresh, justCreated, view, runnable);
		updateActionBar();
		tabsSelect(tabs.size() - 1, false);
		tabsUpdateCurrentTab(result);

		return result;
	}

	protected void handleProcessError(Throwable ex_, String module) {
		if (D.DEBUG) {
			ex_.printStackTrace();
		}
		String detailed_message = getExceptionInfo(ex_, module, true);
		A.updateScreenSuffix("error", " " + detailed_message + " @" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
		A.sendException(detailed_message, false);
		if (!exiting) {
			ex_.printStackTrace();
			String errmsg = ex_.getMessage();
			// Messageless exceptions fall back to the class name, e.g. "Error:
			// NullPointerException".
			if (errmsg == null || errmsg.length() == 0 || errmsg.equals("null")) {
				errmsg = ex_.getClass().getSimpleName();
			}
			msg("Error: " + errmsg);

			// Update progress UI
			if (isInProgress && Looper.myLooper() == Looper.getMainLooper()) {
				onEndProgress();
			}
		}
		isInProgress = false;
	}

	protected void _unsetClickListener(int resId) {
	}

	protected void actionAutocrop() {
	}

	protected boolean getDefaultSettingTasksOn() {
		return false;
	}

	protected boolean isDrawerOpened() {
		return false;
	}

	void updateToolColor(int color) {
	}

	protected void getDrive(VolumeInfo vi, int mm, String extra_title) {
		try {
			StatFs stat = new StatFs(vi.path);

			// API 18 added the long getters. Example: 4096-byte blocks, 1000 total and 250 free
			// give a total of 4,096,000 bytes and 3,072,000 used.
			long mBlockSize = Build.VERSION.SDK_INT < 18 ? stat.getBlockSize() : stat.getBlockSizeLong();
			long mFreeBlocks = Build.VERSION.SDK_INT < 18 ? stat.getFreeBlocks() : stat.getFreeBlocksLong();
			long mTotalBlocks = Build.VERSION.SDK_INT < 18 ? stat.getBlockCount() : stat.getBlockCountLong();
			long mTotalSize = mBlockSize * mTotalBlocks;
			long mUsedSize = mTotalSize - (mBlockSize * mFreeBlocks);

			if (vi.equals("/data")) {
				dirApplications.setIsDrive(true);
				dirApplications.progress = mUsedSize;
				dirApplications.total = mTotalSize;
				dirApplications.blockSize = mBlockSize;
				dirApplications.freeBlocksCount = mFreeBlocks;
				dirApplications.totalBlocksCount = mTotalBlocks;
				dirApplications.name = t(R.string.t_Installed_applications);
				dirApplications.parentPath = "Applications";
				dirApplications.parentName = "Applications";

				biggest_total = Math.max(biggest_total, dirApplications.total);
			} else {

				if (mTotalSize > 0) {
					// A non-system volume is demoted when it is not writable and its path contains
					// none of the folders storage, sdcard or usb.
					if (vi.isNonSystemDrive && !isWritable(vi.path) && !pathContainsFolder(vi.path, "storage")
							&& !pathContainsFolder(vi.path, "sdcard") && !pathContainsFolder(vi.path, "usb")) {
						vi.isNonSystemDrive = false;
					}
					if (vi.isNonSystemDrive) {
						// The second argument is true only when primary is explicitly false; a
						// null primary gives false.
						GFile file = new GFile(vi.path, vi.primary != null && !vi.primary, defaultConHolder);

						file.setIsDrive(true);
						file.progress = mUsedSize;
						file.total = mTotalSize;
						file.blockSize = mBlockSize;
						file.freeBlocksCount = mFreeBlocks;
						file.totalBlocksCount = mTotalBlocks;

						file.parentPath = "Drives";
						file.parentName = "Drives";
						if (extra_title.length() > 0) {
							file.name = extra_title;
						} else {
							file.name = t(R.string.t_Removable_Disk);
						}

						file.iconAttrId = R.attr.diskIcon;
						// Assigned last, so a primary volume or /mnt/sdcard is labelled Local Disk
						// even when extra_title was given.
						if ((vi.primary != null && vi.primary) || vi.equals("/mnt/sdcard")) {
							file.name = t(R.string.t_Local_Disk);
						}
						mAllDrives.add(file);
					} else {
						// Volumes that are not non-system drives are still listed, then their path
						// and mm are passed to getDrivesFromPath.
						GFile file = new GFile(vi.path, vi.primary != null && !vi.primary, defaultConHolder);
						file.isNonSystemDrive = false;
						file.progress = mUsedSize;
						file.total = mTotalSize;
						file.blockSize = mBlockSize;
						file.freeBlocksCount = mFreeBlocks;
						file.totalBlocksCount = mTotalBlocks;

						mAllDrives.add(file);

						getDrivesFromPath(vi.path, mm);
					}

				}

			}

		} catch (Throwable e) {
		}
	}


	/**
	 * Pairs a filter option id with the SeekBar that controls it.
	 */
	class FilterOptionData {
		public int id;
		public SeekBar seek;

		public FilterOptionData(int id_, SeekBar seek_) {
			id = id_;
			seek = seek_;
		}
	}

}
