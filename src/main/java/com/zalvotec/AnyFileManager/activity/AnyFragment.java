/*
 * Base fragment for the file manager's tabbed screen, holding the state its subclasses share:
 * drive and connection lists, sidebar and tab item lists, the current selection, progress flags
 * and loaded settings. Tab taps and long presses arrive through two callbacks that close any
 * action mode and then select the tab or start the tabs action mode. tabsUpdate rebuilds the
 * visible tab list from the folder tabs and adds a progress tab once a running action passes a
 * delay. _getUriFilepath turns a picked Uri into a file path by trying several content resolver
 * lookups in a fixed order. Other helpers set modal start options from the launching intent, trim
 * release tags from media names, skip near-duplicate drives and build a one-line intent summary.
 */
package com.zalvotec.AnyFileManager.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogProgress;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.server.NanoHTTPD;
import com.zalvotec.AnyFileManager.utils.ActivityResultData;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declared abstract; concrete subclasses provide the SeekBar.OnSeekBarChangeListener callbacks
 * along with the rest of the fragment behaviour.
 */
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<?
		extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {
	/**
	 * One labelled step of a status display, kept in statusSteps; progress starts at 0 because the
	 * constructor sets only the label and the maximum.
	 */
	class StatusStep {
		public StatusStep(String label, int max) {
			super();
			this.label = label;
			maxProgress = max;
		}


		public String label;
		public int progress;
		public int maxProgress;


		public String toString() {
			// Locale.ENGLISH keeps the digits ASCII on every device locale; label "copy" with
			// progress 3 of 10 prints "{StatusStep copy 3/10}".
			return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
		}
	}


	public static final int SOUND_OPEN_FOLDER = 1;
	public static final int ITEM_PADDING = 2; // dp
	public static final int ITEM_THUMB_WIDTH = 99;
	public static final int ITEM_THUMB_HEIGHT = 68;
	public static final int ITEM_THUMB_ICON_WIDTH = 95;
	public static final int ITEM_THUMB_ICON_HEIGHT = 53;
	/**
	 * Alpha 150 of 255 keeps both progress tab colours semi-transparent.
	 */
	private static int tabProgressItemStartColor = Color.argb(150, 99, 153, 108);
	private static int tabProgressItemEndColor = Color.argb(150, 74, 229, 53); // green

	public MenuItem mnuLayerChangeText;
	public DB db = null;
	public List<ConnectionData> mConnections = null;
	public List<GFile> mDrives = null;
	public List<GFile> mAllDrives = null;
	public GFile driveSystem = null;
	public String defaultView = "tile"; // tile / list or thumb
	public String startView = "tile"; // tile / list / thumb
	public List<GFile> sidebarLibraryItems = new ArrayList<GFile>();
	public GFile dirApplications;
	public GFile dirPictures;
	public GFile dirMusic;
	public GFile dirVideos;
	public GFile dirComputer;
	public GFile dirNetwork;
	public ArrayList<GFile> tabsFoldersItems = new ArrayList<GFile>();
	public List<GFile> gridSelectedItems = new ArrayList<GFile>();
	public ActionModeListener gridActionModeListener;
	public boolean gridActionModeActive = false;
	public enum UserAction {
		NONE, MOVE, DUPLICATE, DELETE,
	}
	public enum TabMode {
		MULTI_WINDOWS, FULLSCREEN_WINDOW,
	}
	public UserAction userAction = UserAction.NONE;
	public String[] connTypesValues;
	EditText abs__search_src_text;
	public String searchQuery = "";
	public boolean searchBarIsOpened = false;
	/**
	 * Volatile so a write from one thread is seen by other threads without locking.
	 */
	public volatile boolean isInProgress = false;
	public volatile boolean isProgressCanceled = false;
	public DialogProgress userActionDialogProgress;
	public RelativeLayout rootLayout;
	public RelativeLayout mainLayout;
	protected RelativeLayout body;
	protected LinearLayout llSaveAsBar;
	protected EditText txtFilename;
	protected Button btnSave;
	public LinearLayout footer;
	protected LinearLayout footerBottom;
	protected View statusView;
	protected ProgressBar statusProgress;
	protected TextView statusText;
	public int settWhatsNewOn = 0;
	public boolean settShowHidden = false;
	public boolean settSoundOn = false;
	public boolean settLowSounds = false;
	public boolean sett_realhdd_on = false;
	public ConnectionHolder defaultConHolder;
	public BeMediaPlayer beMediaPlayer;
	public ActivityManager actMan;
	protected ListView sidebarListView;
	protected ActivityResultData postponedActivityResultData = null;
	protected SidebarAdapter sidebarAdapter = null;
	protected List<GFile> sidebarItems = new ArrayList<GFile>();
	protected ArrayList<GFile> tabsAppsItems = new ArrayList<GFile>();
	protected ArrayList<GFile> tabsAllItems = new ArrayList<GFile>();
	protected TabsAdapter<GFile> allTabsAdapter = null;
	/**
	 * -1 means no tab is current; a long press on a tab sets it to that tab's index.
	 */
	protected int curAllTabsIndex = -1; // active
	protected ViewGroup tabsHolder;
	protected List<GFile> userMarkedItems = new ArrayList<GFile>(); // user manually marked items for multiselection
	protected boolean backKeyLongPressed = false;
	protected SearchView searchView;
	protected ActionModeListener tabsActionModeListener;
	protected ActionModeListener newTabActionModeListener;
	PersistentAlphaAnimation statusFader;
	PersistentAlphaAnimation statusProgressFader;
	PersistentAlphaAnimation statusTextFader;
	String streamingHost = "127.0.0.1";
	int streamingPort = 7649;
	NanoHTTPD streamingNanoHttpd;
	GConnectionHolder streamingConLis;
	GFile startFolder = null;
	String saveFilename = "";
	Thread.UncaughtExceptionHandler mDefaultHandler;
	long systemUsed = 0;
	long systemTotal = 0;
	long biggest_total = 0;
	TabMode tabMode = TabMode.MULTI_WINDOWS;
	boolean actionInProgress = false;
	long actionStartedTime = 0;
	/**
	 * tabsUpdate adds the progress tab only after an action has run longer than this, so 2500 ms
	 * elapsed shows it and 1500 ms does not.
	 */
	long actionStartedDelayedTabMs = 2000; // ms
	/**
	 * Created lazily on the first tabsUpdate call and reused after that.
	 */
	protected GFile tabProgressItem;
	List<StatusStep> statusSteps = new ArrayList<StatusStep>();
	long lastProgressDialogUpdateTimeMs = 0;
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	/**
	 * Tab tap handler: it closes any open action mode first, then selects the tapped tab.
	 */
	Action1<Integer> onTabSelectFunc = new Action1<Integer>() {
		public void call(Integer index) {
			D.w("index=" + index);
			closeActionMode();
			tabsSelect(index, true);
		}
	};
	/** long touch on tab */
	Action1<Integer> onTabLongSelectFunc = new Action1<Integer>() {
		public void call(Integer index) {
			D.w("index=" + index);
			// The index must fall inside tabsAllItems; otherwise an Error is thrown, which a catch
			// of Exception does not stop.
			if (index >= tabsAllItems.size())
				throw new Error("invalid index=" + index + ", while tabsAllItems.size()=" + tabsAllItems.size());

			// Any running action mode is closed first, so only the tabs action mode is open
			// afterwards.
			if (actionModeCompat.isActionModeOpened())
				closeActionMode();

			// Records the long-pressed tab as current so the tabs action mode acts on it; the
			// bound is checked again after the assignment.
			curAllTabsIndex = index;
			if (curAllTabsIndex >= tabsAllItems.size())
				throw new Error("invalid activeTabIndex=" + curAllTabsIndex + ", while tabsAllItems.size()=" + tabsAllItems.size());

			startTabsActionMode();
		}
	};


	/** Sets the color of the second layer of a layered background. */
	static void _setColorPreviewBackground(View view, int color) {
		// Does nothing unless the background is a LayerDrawable whose layer 1 is a
		// GradientDrawable; invalidate makes the view redraw with the new colour.
		if (view.getBackground() instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) view.getBackground();
			if (layers.getDrawable(1) instanceof GradientDrawable) {
				((GradientDrawable) layers.getDrawable(1)).setColor(color);
				view.invalidate();
			}
		}
	}

	/**
	 * A drive counts as already listed if an entry has the same path, or the same total and
	 * progress values within 1 MiB (1048576) of each other. Equal totals with progress 10,000,000
	 * and 10,500,000 give a delta of 500,000, so it matches. An empty list returns false.
	 */
	private boolean driveExists(GFile tGf, List<GFile> tList) {
		for (int i = 0; i < tList.size(); i++) {
			GFile f = tList.get(i);
			long delta = Math.abs(f.progress - tGf.progress);
			if (f.path.equals(tGf.path) || (f.total == tGf.total && delta <= 1024 * 1024)) {
				// <=> totals are equal & progresses difference is <= 1024*1024
				return true;
			}
		}
		return false;
	}

	private String extractName(String str) {
		D.i("");
		// Dots, underscores and hyphens become spaces so the word boundaries in the pattern can
		// split tokens such as "Movie.2010.720p".
		String name = str.replace('.', ' ').replace('_', ' ').replace('-', ' ');
		// The pattern matches, whichever comes first, a listed tag as a whole word
		// (case-sensitive), an opening bracket or parenthesis, or four digits starting with 19 or
		// 20. The year part has no word boundary, so "Room2012" matches as well.
		// "Some_Movie.2010.720p.mkv" becomes "Some Movie 2010 720p mkv", the match starts at
		// "2010", and trimming leaves "Some Movie".
		Pattern pattern = Pattern
				.compile("\\b(1080p|720p|RETAIL|ENGLISH|PACK|German|Bamboocha|TL|BLURAY|PROPER|BLUERAY|X264|PDTV|XVID|AC3|DIVX|DIVX6|HDTV|HATRED|Cracked|MULTI|ZRY|AVENGED|DEVIANCE|CPY|ASCENSION|PROCYON|FLT|FULL|REPACK|VERSION|OUTLAWS|FASISO|RIP|UNLEASHED|NOGRP|WARG|SKIDROW|RELOADED|RAZOR|RAZOR1911|VITALITY|GOW)\\b|\\[|\\(|(19|20)[\\d]{2}");
		D.w("pattern=" + pattern);
		Matcher match = pattern.matcher(name);
		D.w("matcher=" + match);
		if (match.find()) {
			D.w("matcher.start()=" + match.start());
			name = name.substring(0, match.start());
		}
		D.w("str=" + name);
		name = name.trim();
		D.w("str=" + name);
		D.w("str.length()=" + name.length());
		// fall back to the original string if nothing is left
		if (name.length() != 0)
			str = name;
		D.w("str=" + str);
		return str;
	}


	/**
	 * Resolves the default handler of a MAIN/HOME intent and returns its package name, or null
	 * when nothing resolves.
	 */
	public static String getCurrentLauncherPackageName(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final PackageManager pm = context.getPackageManager();
		final ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info != null && info.activityInfo != null) {
			return info.activityInfo.packageName;
		} else {
			return null;
		}
	}

	/**
	 * Only matters when the app runs modally. A save dialog takes its start folder and file name
	 * from the "filepath" extra; drive lists are refreshed before that path is wrapped in a GFile.
	 */
	private void initModalData() {
		// start folder
		Intent intent = ((AnyActivity<?, ?>) activity).getIntent();
		if (((AnyApplication) app).modal == AnyActivity.Modal.DIALOG_SAVE) {
			final String uriStr = intent.getStringExtra("filepath");
			if (uriStr != null && !uriStr.equals("")) {
				updateDrives();
				GFile uri = newGFile(uriStr);
				if (!uri.exists()) {
					// For a path that does not exist yet, the whole string becomes the file name
					// when the parsed name is null or empty.
					saveFilename = uri.name != null && uri.name.length() > 0 ? uri.name : uriStr;
					startFolder = uri.getParentFile();
				} else {
					saveFilename = uri.name;
					startFolder = uri.getParentFile();
				}
			}
		}
		if (((AnyApplication) app).modal != AnyActivity.Modal.NONE) {
			defaultView = "list";
			startView = "list";
			if (intent != null && "image/*".equals(intent.getType())) {
				startView = "thumb";
				if (startFolder == null)
					startFolder = dirPictures;
			}
		}
	}

	/**
	 * Compares the last three characters in lower case: "photo.JPG" gives "jpg" and true, while
	 * "x.jpeg" gives "peg" and false. Strings shorter than three characters return true.
	 */
	public static boolean isNativeImageFormat(String str) {
		if (str.length() < 3)
			return true;
		String ext = str.substring(str.length() - 3).toLowerCase(Locale.US);
		return ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp");
	}


	/**
	 * Hides the tab's window, moves the selection to the previous tab, and then refreshes
	 * visibility and background so the hidden document is no longer shown.
	 */
	private void minimize(AnyDocument tab) {
		D.w("");
		tab.setWindowVisible(false);
		selectPreviousTab(tab);
		updateDocVisibilityAndBkgr();
	}

	/**
	 * Multiplies by the display density and adds 0.5 before the int cast so the result rounds half
	 * up; at density 2.0, 10.3 gives 21.
	 */
	public static int px2dp(Context context, double px) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px * scale + 0.5f);
	}

	@SuppressLint("NewApi")
	public static void setTextIsSelectable(EditText txt) {
		// setTextIsSelectable exists from API 11, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= 11)
			txt.setTextIsSelectable(true);
	}

	/**
	 * Opens the system chooser for an image picked with ACTION_GET_CONTENT; the result comes back
	 * to the activity with requestCode, and prompt is a string resource id.
	 */
	static void showImageActivityChooser(AnyActivity<?, ?> parent, int requestCode, int prompt) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		parent.startActivityForResult(Intent.createChooser(intent, parent.string(prompt)), requestCode);
	}

	/**
	 * Rebuilds tabsAllItems from scratch: the folder tabs in order, then the progress tab if one
	 * is due, then notifies the adapter so the tab strip redraws.
	 */
	private void tabsUpdate() {
		tabsAllItems.clear();
		for (int i = 0; i < tabsFoldersItems.size(); i++) {
			GFile item = tabsFoldersItems.get(i);
			tabsAllItems.add(item);
		}
		// tab shown while an action is processing
		if (tabProgressItem == null) {
			tabProgressItem = new GFile("dir://processing", false, defaultConHolder);
			// The icon comes from the progressIcon attribute of the current theme, so it follows
			// theme changes.
			tabProgressItem.icon = ct.getResources().getDrawable(
					AH.getCurrentThemeAttrRid(ct, R.attr.progressIcon));
			tabProgressItem.selected = true;
		}
		if (actionInProgress) {
			// Elapsed time since the action started; actions that finish within the delay never
			// show the progress tab.
			long duration = System.currentTimeMillis() - actionStartedTime;
			D.w("duration=" + duration);
			if (duration > actionStartedDelayedTabMs) {
				D.w("progress tab displayed");
				tabsAllItems.add(tabProgressItem);
			}
		}
		allTabsAdapter.notifyDataSetChanged();
	}

	protected void _adjustDrawerListHeight() {
		if (activity == null)
			return;
		if (sidebarItems != null) {
			ViewGroup.LayoutParams params = sidebarListView.getLayoutParams();
			View firstChild = sidebarListView.getChildAt(0);
			if (firstChild != null) {
				int measuredHeight = firstChild.getHeight();
				int dividerHeight = sidebarListView.getDividerHeight();
				int childCount = sidebarItems.size();
				// n rows have n-1 dividers, so 5 rows of 48 px with 2 px dividers give 5*50-2 =
				// 248 px. Every row is assumed to be as tall as the first child, and nothing is
				// resized before a child has been laid out.
				params.height = childCount * (measuredHeight + dividerHeight) - dividerHeight;
				sidebarListView.setLayoutParams(params);
			}
		}
		sidebarAdapter.notifyDataSetChanged();
	}

	/**
	 * A null value yields the text "null". Android prefixes are shortened,
	 * "android.intent.action.VIEW" to "aia.VIEW", and line breaks become a literal \n so each
	 * value stays on one line.
	 */
	String _cleanIntentString(Object obj) {
		if (obj == null)
			return "" + obj;
		return obj.toString().replaceAll("^android[.]intent[.]extra[.]", "aie.")
				.replaceAll("^android[.]intent[.]action[.]", "aia.")
				.replaceAll("\r\n|\r|\n", "\\\\n");
	}

	/**
	 * Below API 14, reads the action bar style's background from the theme; a bitmap background is
	 * set to tile on both axes and applied to the toolbar. The TypedArray is recycled after the
	 * read.
	 */
	protected void _fixActionBarTiledBkg() {
		// tiled action bar background on pre Android 4.0 (14)
		if (Build.VERSION.SDK_INT < 14) {
			TypedValue typedValue = new TypedValue();
			((AnyActivity<?, ?>) activity).getTheme().resolveAttribute(R.attr.actionBarStyle, typedValue, true);
			TypedArray a = ((AnyActivity<?, ?>) activity).getTheme().obtainStyledAttributes(
					typedValue.resourceId, new int[] { R.attr.background });
			Drawable background = a.getDrawable(0);
			a.recycle();
			if (background instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) background;
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				menuToolbar.setBackgroundDrawable(bd);
			}
		}
	}

	/**
	 * The document id's part after the colon ("image:5355" gives "5355") is used as _id in an
	 * images MediaStore query that reads the _data column. A non-document Uri makes getDocumentId
	 * throw IllegalArgumentException, which returns null. Other failures, such as an id without a
	 * colon or a null cursor, are printed and also give null. The cursor is always closed.
	 */
	@TargetApi(19)
	protected String _getDocumentContractPath(Uri uri) {
		Cursor cursor = null;
		String filePath = null;
		try {
			// document id like "image:5355" -> 5355
			String id;
			try {
				id = DocumentsContract.getDocumentId(uri);
			} catch (IllegalArgumentException e) {
				return null;
			}
			String idArr[] = id.split(":");
			id = idArr[1];

			String column = "_data";
			String[] projection = { column };
			cursor = ((AnyActivity<?, ?>) activity).getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=?",
					new String[] { id }, null);

			int column_index = cursor.getColumnIndex(column);
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(column_index);
			}
		} catch (Throwable t2) {
			t2.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return filePath;
	}

	/**
	 * Queries the Uri itself for the DATA column. A missing column, or an empty cursor read
	 * without a row, throws, and the outer catch turns that into null.
	 */
	public String _getPath(Uri uri) {
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = ((AnyActivity<?, ?>) activity).getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					if (cursor.getColumnCount() > columnIndex) {
						cursor.moveToFirst();
						return cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Throwable t) {
			// ignored
		}
		return null;
	}

	public String _getRealPathFromURI(Uri contentUri) {
		if (contentUri == null) {
			return null;
		}
		// file: Uris need no lookup; their path is the file path.
		if (contentUri.getScheme().equals("file")) {
			return contentUri.getPath();
		}
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = ((AnyActivity<?, ?>) activity).getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				return cursor.getString(column_index);
			} else {
				return null;
			}
		} catch (Throwable t) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Walks the SearchView's children by fixed positions (0, then 2, then 1, then 0) to reach the
	 * text field; a layout that differs makes a cast or null access fail, and null is returned.
	 */
	protected AutoCompleteTextView _getSearchViewTextView(SearchView searchView) {
		try {
			LinearLayout ll1 = (LinearLayout) searchView.getChildAt(0);
			LinearLayout ll2 = (LinearLayout) ll1.getChildAt(2);
			LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
			AutoCompleteTextView autoComplete = (AutoCompleteTextView) ll3.getChildAt(0);

			return autoComplete;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Tries each lookup in turn and returns the first non-null path: the document contract (API 19
	 * and up), the content resolver for content: Uris, the general DATA query, and finally the
	 * Uri's raw path. A null Uri gives null.
	 */
	protected String _getUriFilepath(Uri uri) {
		if (uri != null) {
			if (Build.VERSION.SDK_INT >= 19) {
				String tmp = _getDocumentContractPath(uri);
				if (tmp != null)
					return tmp;
			}
			if ("content".equals(uri.getScheme())) {
				String tmp = _getRealPathFromURI(uri);
				if (tmp != null)
					return tmp;
			}
			String tmp = _getPath(uri);
			if (tmp != null)
				return tmp;
			tmp = uri.getPath();
			if (tmp != null)
				return tmp;
		}
		return null;
	}

	public void _loadSettings() {
		_loadSettings(true, null);
	}

	/**
	 * Builds a one-line intent summary such as "aia.VIEW (found=true, flags=10000000,
	 * extras=[aie.TEXT="hi"], data=...)", with flags shown in hex. Intents without an action are
	 * skipped.
	 */
	protected void _logIntent(Intent intent, boolean found) {
		if (intent == null || intent.getAction() == null)
			return;
		if ("android.intent.action.MAIN".equals(intent.getAction())) {
			// The stored flag is set before the summary is built, so only the first MAIN intent
			// ever gets past this check.
			if (getSettings().getBoolean("store_firstMainIntentLogged", false) == true)
				return;
			saveSetting("store_firstMainIntentLogged", true);
		}
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(_cleanIntentString(intent.getAction()));
			sb.append(" (");
			sb.append("found=" + found);
			if (intent.getFlags() != 0)
				sb.append(", flags=" + Integer.toHexString(intent.getFlags()));
			Bundle extras = intent.getExtras();
			if (extras != null) {
				sb.append(", extras=[");
				int i = 0;
				for (String key : extras.keySet()) {
					if (i++ > 0)
						sb.append(", ");
					String value = _cleanIntentString(key);
					sb.append(value);
					sb.append('=');
					Object vObj = extras.get(key);
					if (vObj == null || vObj instanceof Integer || vObj instanceof Boolean) {
						// null, integer or boolean
						sb.append(_cleanIntentString(vObj));
					} else if (vObj instanceof String) {
						// String - "123"
						sb.append('"');
						sb.append(_cleanIntentString(vObj));
						sb.append('"');
					} else if (vObj instanceof Uri) {
						// Numeric media ids are masked, so "media/42" becomes "%d" and URIs that
						// differ only by id give the same text.
						sb.append("(Uri) " + _cleanIntentString(vObj).replaceAll("media/\\d+", "%d"));
					} else {
						Class<?> cls = vObj.getClass();
						sb.append("(" + cls.getName() + ") " + _cleanIntentString(vObj));
					}
				}
				sb.append(']');
			}
			if (intent.getData() != null)
				sb.append(", data=" + intent.getData());
			sb.append(')');
		} catch (Throwable e) {
			// Any failure while building the summary goes to handleProcessError and does not
			// propagate.
			handleProcessError(e);
		}
	}

}
