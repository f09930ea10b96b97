/*
 * Abstract base fragment for the file manager screen. It wires the main menu to its listeners and
 * runs the action modes for grid multi-select, new tab and the tab strip. It keeps the tab-strip
 * lists in step with the inherited documents, builds the drive list with usage totals, picks theme
 * drawables by name and sets the title and the ad banner. Most methods work on inherited state
 * (curTab, curTabIndex, tabs, menu_2, actionModeCompat). So setMainMenuListeners and
 * toggleSearchBar need menu_2 inflated first, and updateDrives needs defaultConHolder set before
 * it builds the system drive.
 */
package com.zalvotec.AnyFileManager.activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.helpers.Helper;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.AnyFileManager.helper.StorageOptions;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AnyFragment
		extends
		TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>>
		implements SeekBar.OnSeekBarChangeListener {

	public ConnectionHolder defaultConHolder;
	public GFile dirApplications;
	public DialogProgress userActionDialogProgress;
	public ActionModeListener gridActionModeListener;
	protected ActionModeListener newTabActionModeListener, tabsActionModeListener;
	EditText abs__search_src_text;

	/**
	 * Null until updateDrives first runs, which replaces both lists with new ones on every call.
	 */
	public List<GFile> mDrives = null;
	public List<GFile> mAllDrives = null;
	public GFile driveSystem = null;
	public List<GFile> sidebarLibraryItems = new ArrayList<GFile>();
	/**
	 * Holds one clone of each document's directory, at the same index as in tabs; the selected
	 * flag marks the current tab.
	 */
	public ArrayList<GFile> tabsFoldersItems = new ArrayList<GFile>();

	/**
	 * The first element is the target of the icon-browse popup, and when the list holds exactly
	 * one item its name becomes the action-mode title.
	 */
	public List<GFile> gridSelectedItems = new ArrayList<GFile>();

	public boolean gridActionModeActive = false;
	public boolean searchBarIsOpened = false;

	/**
	 * When true, every drive's biggest_total becomes the largest total seen during the scan, so
	 * bars share one scale; when false each drive uses its own total.
	 */
	public boolean sett_realhdd_on = false;

	protected SidebarAdapter sidebarAdapter = null;

	/**
	 * Folder tabs come first; in tabsSelect, any index at or past tabsFoldersItems.size() is cast
	 * to ProcessGFile.
	 */
	protected ArrayList<GFile> tabsAllItems = new ArrayList<GFile>();
	protected TabsAdapter<GFile> allTabsAdapter = null;
	protected GFile tabProgressItem;
	protected int curAllTabsIndex = -1;

	/**
	 * Reset at the start of updateDrives and copied into driveSystem afterward, so anything added
	 * to them comes from the drive-scanning calls in between.
	 */
	long systemUsed = 0;
	long systemTotal = 0;
	long biggest_total = 0;

	/**
	 * In FULLSCREEN_WINDOW only curTab is made visible by updateDocVisibilityAndBkgr; otherwise
	 * each document keeps its own window visibility.
	 */
	TabMode tabMode = TabMode.MULTI_WINDOWS;
	/**
	 * Together with tabProgressItem, this makes the first index after the folder tabs open the
	 * progress dialog instead of a process.
	 */
	boolean actionInProgress = false;

	/**
	 * Each listen call binds one menu item found by id in menu_2, which must already be inflated;
	 * a null activity throws an Error at once.
	 */
	public void setMainMenuListeners(AnyActivity<?, ?> activity) {
		if(activity == null)
			throw new Error("activity=" + activity);

		AnyActivity.Modal modal = ((AnyApplication) app).modal;
		AnyActivity.Modal modalNone = AnyActivity.Modal.NONE;

		listenRefresh(menu_2.findItem(R.id.action_Refresh));

		// Cancel is wired up but hidden at first.
		MenuItem item = menu_2.findItem(R.id.action_Cancel);
		listenCancel(item);
		item.setVisible(false);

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
	}


	/**
	 * The flag is set before the mode starts or closes, so code running during that call sees the
	 * new state.
	 */
	public void setMultiSelectGrid(boolean b) {
		if(b) {
			gridActionModeActive = true;
			startGridActionMode();
		} else {
			gridActionModeActive = false;
			closeActionMode(false);
		}
	}

	public void setTitle(String title) {
		menuToolbar.setTitle(title);
	}

	protected void setViewLayoutParams(View view, int width, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp != null) {
			lp.width = width;
			lp.height = height;
			view.setLayoutParams(lp);
		}
	}

	/**
	 * With no grid selection nothing happens. Otherwise the first selected item is stored on the
	 * current document, and an image search for the item's name is opened; request code 8
	 * identifies the result.
	 */
	public void showBrowseResourcePopup(GFile item) {
		A.sendBehaviorEvent("folder icon dialog", "open", false, .1f);
		if(gridSelectedItems.size() == 0) {
			return;
		}

		((AnyDocument) curTab).firstSelectedItem = gridSelectedItems.get(0);

		Intent intent = new Intent(activity, BrowseUrlActivity.class);
		intent.putExtra("title", "Fill in the icon URL");
		intent.putExtra("url", "https://www.google.com/search?tbm=isch&q="
				+ extractName(item.name)
				+ "&tbs=ift:png,isz:ex,iszw:512,iszh:512,imgo:1");
		startActivityForResult(intent, 8);

	}

	/**
	 * Refreshes the ad first, then shows the current tab and, if asked, reloads it; with no
	 * current tab only the ad changes.
	 */
	protected void showIE(boolean callReload) {
		updateAd();
		if(curTab != null) {
			D.w("setting visible to Visible");
			curTab.setVisibility(true);
			if(callReload)
				curTab.refresh();
		}
	}

	/**
	 * API 9 and above use the settings details action with a package: URI. Older versions target
	 * the InstalledAppDetails class, with the extra key "pkg" on API 8 and the longer key below
	 * that.
	 */
	public void showInstalledAppDetails(String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if(apiLevel >= 9) { // 2.3 and above
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
		} else { // below 2.3
			final String appPkgName = (apiLevel == 8 ? "pkg"
					: "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
		}
		startActivity(intent);
	}


	/**
	 * The caller's adapter supplies the rows. Tapping a row cancels the dialog, casts the row
	 * object to T and passes it to onSelectFunc; the Close button only cancels.
	 */
	public <T> void showListDialog(String title, List<T> itemList,
								   BaseAdapter ad, final Action1<T> onSelectFunc) {

		A.sendBehaviorEvent("list dialog", "open", false, .1f);
		AlertDialog.Builder builder = new AlertDialog.Builder(ct);

		View view = LayoutInflater.from(ct).inflate(
				R.layout.open_with, null);
		final ListView extensions_apps = (ListView) view
				.findViewById(R.id.openwith_apps);
		extensions_apps.setAdapter(ad);

		builder.setTitle(title);
		builder.setView(view);

		builder.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();

		extensions_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				D.i("");

				dialog.cancel();

				// Unchecked cast: the adapter's items must really be of type T, or the callback
				// fails with a ClassCastException.
				T app = (T) extensions_apps.getItemAtPosition(position);
				onSelectFunc.call(app);

			}
		});
	}

	/**
	 * Opens the sidebar entry in the current tab, clears the grid selection, then marks the entry
	 * selected and redraws the sidebar.
	 */
	protected void sidebarOpen(GFile item) {
		A.sendBehaviorEvent("sidebar", item.name + ": " + item.path, false,
				.01f);

		curTab.open(item);

		deselectGridItems();

		item.selected = true;
		sidebarAdapter.notifyDataSetChanged();
	}

	/**
	 * A close callback that calls closeActionMode() is attached to the listener before the mode
	 * starts, so any way the mode ends goes through that cleanup.
	 */
	protected void startActionMode(ActionModeListener listener) {
		D.w("");
		listener.setOnClosedActionModeListener(new Runnable2<ActionModeListener, Boolean>() {
			@Override
			public void run(ActionModeListener arg0, Boolean arg1) {
				closeActionMode();
			}
		});
		actionModeCompat.startActionMode(listener, false, true);
	}

	void startGridActionMode() {
		startActionMode(gridActionModeListener);
	}

	protected void startNewTabActionMode() {
		startActionMode(newTabActionModeListener);
	}

	/**
	 * An index past the end of tabsAllItems throws an Error. After the mode starts, its title is
	 * set to that tab's name.
	 */
	protected void startTabsActionMode() {
		if(curAllTabsIndex >= tabsAllItems.size())
			throw new Error("invalid activeTabIndex=" + curAllTabsIndex
					+ ", while tabsAllItems.size()=" + tabsAllItems.size());

		startActionMode(tabsActionModeListener);
		actionModeCompat.getActionModeListener().actionMode
				.setTitle(tabsAllItems.get(curAllTabsIndex).name);

	}

	/**
	 * Example: "PDF" looks up "sticker_pdf"; Locale.US keeps lowercasing from changing letters
	 * under locales such as Turkish.
	 */
	public int stickerR(String extension) {
		return getDrawableId("sticker_" + extension.toLowerCase(Locale.US));
	}

	/**
	 * For this app's own package, a new maximized document opens only if the current document
	 * shows dirApplications (a reference comparison). Any other package is launched. processName
	 * is not used.
	 */
	public void switchToProcess(String packageName, String processName) {

		if(packageName.equals(((AnyActivity)activity).getPackageName())) {
			AnyDocument doc = ((AnyDocument) curTab);
			if(curTab != null && doc.getDir() == dirApplications) {
				addNewDocAndTabMaximized();
			}
		} else {
			Helper.openApp(activity, packageName);
		}

	}

	/**
	 * Looks up a string resource by name in the app package. getIdentifier returns 0 for an
	 * unknown name, and that 0 is passed to the int overload as is.
	 */
	protected String t(String originalString) {
		return t(getResources().getIdentifier(originalString, "string",
				getActivity().getPackageName()));
	}

	/**
	 * The text argument is ignored; a new maximized document is always added.
	 */
	void tabsAdd(String text) {
		addNewDocAndTabMaximized();
	}

	/**
	 * Example with three folder tabs: indices 0 to 2 select the document, or minimize it when it
	 * is already current and forceMinimize is set. Index 3 shows the progress dialog while
	 * actionInProgress is set. Index 3 at other times, and any index from 4, switches to that
	 * process entry.
	 */
	protected void tabsSelect(int newIndex, boolean forceMinimize) {

		if(newIndex < tabsFoldersItems.size()) {

			if(newIndex >= tabs.size()) {
				throw new Error("invalid newIndex=" + newIndex
						+ ", tabs.size()=" + tabs.size());
			}

			AnyDocument document = tabs.get(newIndex);
			if(curTabIndex == newIndex && forceMinimize) {
				minimize(document);
			} else {
				selectDoc(document, false);
			}

		} else if(!actionInProgress || newIndex != tabsFoldersItems.size()) {
			ProcessGFile pgFile = ((ProcessGFile) tabsAllItems.get(newIndex));
			switchToProcess(pgFile.packageName, pgFile.name);
		} else {

			tabProgressItem.selected = true;
			tabsUpdateCurrentTab(curTab);
			userActionDialogProgress.show();

		}

	}

	/**
	 * Rebuilds the folder list from scratch, one clone per document, with only the entry at
	 * curTabIndex selected, then redraws the strip.
	 */
	public void tabsUpdateAllTabs() {
		D.w("");
		D.printCallers();
		tabsFoldersItems.clear();
		for(int i = 0; i < tabs.size(); i++) {
			D.w("i=" + i);
			AnyDocument doc = tabs.get(i);
			D.w("doc=" + doc);
			D.w("doc.curDir=" + doc.getDir());
			// The selected flag is set on the clone, not on the document's own directory object.
			Item item = doc.getDir().clone();
			item.selected = i == curTabIndex;
			((ArrayList) tabsFoldersItems).add(item);

		}
		tabsUpdate();

	}

	/**
	 * Clears every selected flag, then puts a fresh selected clone of document's directory at
	 * curTabIndex, not at the document's own index. An empty list is left alone, but the strip is
	 * still redrawn.
	 */
	public void tabsUpdateCurrentTab(AnyDocument document) {

		if(tabsFoldersItems.size() > 0) {

			for(int i = 0; i < tabsFoldersItems.size(); i++) {
				tabsFoldersItems.get(i).selected = false;

			}

			if(document != null && document.getDir() != null) {
				Item item = document.getDir().clone();
				item.selected = true;

				((ArrayList) tabsFoldersItems).set(curTabIndex, item);
			}
		}
		tabsUpdate();

	}

	/**
	 * The Light and LightStyled themes use the "_light" variant of a drawable; every other theme
	 * uses the base name.
	 */
	protected Drawable themeDrw(String name) {

		if(((AnyApplication) app).settTheme.equals("Light") ||
				((AnyApplication) app).settTheme.equals("LightStyled")) {
			return getResourceDrawable(getDrawableId(name + "_light"));
		} else {
			return getResourceDrawable(getDrawableId(name));
		}
	}

	/**
	 * The DarkBar themes also take the "_light" variant for backgrounds; other themes follow
	 * themeDrw.
	 */
	protected Drawable themeDrwBkg(String name) {

		if(((AnyApplication) app).settTheme.equals("DarkBar") ||
				((AnyApplication) app).settTheme.equals("DarkBarStyled")) {
			return getResourceDrawable(getDrawableId(name + "_light"));
		} else {
			return themeDrw(name);
		}
	}

	/**
	 * Example: ("grid", true) asks for "grid_on", which becomes "grid_on_light" under a light
	 * theme.
	 */
	protected Drawable themeToggle(String name, boolean val) {
		return themeDrw(name + (val ? "_on" : "_off"));
	}

	/**
	 * Display a toast message
	 *
	 * @param s String
	 */
	public void toast(String s) {
		AH.msg(activity, s);
	}

	/**
	 * Search options are shown only while searching; New Folder, Paste, View and options are shown
	 * only when it is closed.
	 */
	protected void toggleSearchBar(boolean on) {
		boolean vall = on;
		searchBarIsOpened = vall;
		menu_2.findItem(R.id.search_options).setVisible(vall);
		boolean invert = !on;
		vall = invert;
		menu_2.findItem(R.id.action_NewFolder).setVisible(vall);
		boolean vall2 = invert;
		menu_2.findItem(R.id.action_Paste).setVisible(vall2);
		boolean vall3 = invert;
		menu_2.findItem(R.id.menu_options_View).setVisible(vall3);
		boolean vall4 = invert;
		menu_2.findItem(R.id.menu_options).setVisible(vall4);

		// On opening, the path is refreshed and the search text is selected, so typing replaces
		// it.
		if(on) {
			updateFolderPath();
			abs__search_src_text.selectAll();
		}
	}

	/**
	 * Clears the background's callback, recurses into the children, then removes them. AdapterView
	 * is skipped because its removeAllViews throws UnsupportedOperationException.
	 */
	protected void unbindDrawables(View view) {
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ViewGroup && !(view instanceof AdapterView)) {

			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Any Throwable from starting the uninstall screen is caught and shown as a short message.
	 */
	public void uninstallProcess(String packageName) {

		D.i("packageName=" + packageName);
		Uri packageURI = Uri.fromParts("package", packageName, null);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		try {
			startActivity(uninstallIntent);
		} catch(Throwable th) {
			msg("Error uninstalling");
		}

	}

	/**
	 * A null array gives null; otherwise exactly one Java-serialized object is read from the
	 * bytes.
	 */
	protected Object unser(byte[] xmlBytes) throws IOException,
			ClassNotFoundException {
		if(xmlBytes == null)
			return null;

		ByteArrayInputStream baip = new ByteArrayInputStream(xmlBytes);
		ObjectInputStream ois = new ObjectInputStream(baip);

		Object o = ois.readObject();

		return o;
	}

	/**
	 * Only the all-tabs adapter is refreshed.
	 */
	@Override protected void updateActionBar() {
		allTabsAdapter.notifyDataSetChanged();
	}

	/**
	 * In the Save File or Open File dialogs the title names the dialog. In action mode it counts
	 * selected items in the current document and sums their positive sizes. Any zero or negative
	 * size adds "+" to show the total is a lower bound.
	 */
	public void updateActionBarTitleOnly() {
		String title = ((AnyActivity) activity).getActionbarTitle();
		if(curTab != null) {
			if(((AnyApplication) app).modal != AnyActivity.Modal.NONE) {
				if(((AnyApplication) app).modal == AnyActivity.Modal.DIALOG_SAVE) {
					title = "Save File";
				} else {
					title = "Open File";
				}
			} else if(actionModeCompat.isActionModeOpened()) {
				String plus = "";
				int selectedCount = 0;
				long selectedSize = 0;
				if(((AnyDocument) curTab).items != null) {
					for(int i = 0; i < ((AnyDocument) curTab).items.size(); i++) {
						if(((AnyDocument) curTab).items.get(i).selected) {
							selectedCount++;
							long itemFS = ((AnyDocument) curTab).items.get(i).fileSize;
							if(itemFS > 0) {
								selectedSize += itemFS;
							} else {
								plus = "+";
							}
						}
					}

				}
				// Example: three selected with sizes 100, 200 and 0 gives "3 " plus the shortened
				// "selected", ", ", the formatted 300, then "+". A single grid selection shows
				// that item's name instead.
				if(selectedCount > 0) {

					int gridSelectedItemsSize = gridSelectedItems.size();
					if(gridSelectedItemsSize == 1) {

						title = gridSelectedItems.get(0).name;
					} else {
						title = gridSelectedItemsSize
								+ " "
								+ (selectedSize > 0 ?
								AH.shrink(t(R.string.t_selected), 5) :
								t(R.string.t_selected))
								+ (selectedSize > 0 ?
								", " + F.getFileSize(selectedSize)
										+ plus : "");
					}
				}
			}
		}

		// The result goes to the action mode's title if one is open, or else to the toolbar.
		if(actionModeCompat.isActionModeOpened()) {
			actionModeCompat.getActionModeListener().actionMode.setTitle(title);
		} else {
			setTitle(title);
		}

	}

	/**
	 * The banner is hidden for the "Pro" release build and while an open or save dialog is active.
	 */
	@Override protected void updateAd() {
		boolean hide = ((AnyActivity) activity).string(R.string.app_release).equals("Pro") ||
				((AnyApplication) app).modal != AnyActivity.Modal.NONE;
		((AnyActivity) activity).adManager.updateBannerAdWithIAPCheck(hide);
	}

	/**
	 * The current document gets the active background colour and every other one the inactive
	 * colour; view type is refreshed for each.
	 */
	protected void updateDocVisibilityAndBkgr() {
		for(AnyDocument doc : tabs) {
			boolean visible = tabMode == TabMode.FULLSCREEN_WINDOW ? doc == curTab : doc
					.isWndVisible();
			doc.setVisibility(visible);

			int bkgAttr = doc == curTab ? R.attr.backgroundActiveColor
					: R.attr.backgroundInactiveColor;
			doc.getView().setBackgroundColor(
					AH.getColorFromThemeAttr(ct, bkgAttr));
			doc.updateViewType();
		}
	}

	/**
	 * Candidate paths are collected in a fixed order: system partitions (flagged false), platform
	 * volumes (a failure is printed and skipped), StorageOptions paths, each entry of /mnt, then
	 * /sdcard/usbStorage. Each goes to getDrive, /storage is scanned, and every collected drive in
	 * mAllDrives is added.
	 */
	public void updateDrives() {
		D.i("");

		mDrives = new ArrayList<GFile>();
		mAllDrives = new ArrayList<GFile>();

		biggest_total = 0;

		systemUsed = 0;
		systemTotal = 0;

		List<VolumeInfo> paths = new ArrayList<VolumeInfo>();

		paths.add(new VolumeInfo("/boot", false));
		paths.add(new VolumeInfo("/system", false));
		paths.add(new VolumeInfo("/recovery", false));
		paths.add(new VolumeInfo("/cache", false));
		paths.add(new VolumeInfo("/misc", false));
		paths.add(new VolumeInfo("/data", true));

		ArrayList<VolumeInfo> stVolumes = null;
		try {
			stVolumes = AH.getVolumesInfo(activity);
		} catch(Throwable th) {
			th.printStackTrace();
		}

		if(stVolumes != null) {
			for(VolumeInfo vi : stVolumes) {

				paths.add(vi);
			}
		}

		StorageOptions.determineStorageOptions();
		for(int i = 0; i < StorageOptions.paths.length; i++) {
			String path = StorageOptions.paths[i];
			paths.add(new VolumeInfo(path, true));
		}

		File[] mntFiles = new File("/mnt").listFiles();
		if(mntFiles != null) {
			for(File file : mntFiles) {
				String path = file.getAbsolutePath();
				paths.add(new VolumeInfo(path, true));
			}
		}
		paths.add(new VolumeInfo("/sdcard/usbStorage", true));

		for(int i = 0; i < paths.size(); i++) {
			getDrive(paths.get(i));
		}

		getDrivesFromPath("/storage", 0);

		for(GFile gFile : mAllDrives) {
			addDrive(gFile);
		}

		// The synthetic root "/" drive carries the system usage totals collected during the scan
		// and is always the last entry in mDrives.
		driveSystem = new GFile(
				"/",
				false,
				t(R.string.t_System_Disks),
				true,
				defaultConHolder,
				true,
				R.attr.systemIcon);

		driveSystem.progress = systemUsed;
		driveSystem.total = systemTotal;

		mDrives.add(driveSystem);

		int sz = mDrives.size();
		for(int i = 0; i < sz; i++) {
			GFile gFile = mDrives.get(i);
			gFile.biggest_total =
					sett_realhdd_on ? biggest_total : gFile.total;
		}
	}

	/**
	 * Drives are rebuilt on the calling thread; the sidebar is built on the UI thread, and only
	 * while no library items exist yet.
	 */
	public void updateDrivesAndSidebarItems() {
		updateDrives();
		if(sidebarLibraryItems.size() == 0) {
			((AnyActivity) activity).runOnUiThread(new Runnable() {
				@Override public void run() {
					updateSidebar(true);
				}
			});
		}
	}

	public enum TabMode {MULTI_WINDOWS, FULLSCREEN_WINDOW}

}
