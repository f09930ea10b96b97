/*
 * Base fragment for a tabbed file manager. It creates AnyDocument tabs inside a holder view and
 * wires each tab's focus, folder-change, selection and search-mode callbacks back to fragment
 * methods such as selectDoc, updateFolderPath and closeActionMode. It keeps shared state used
 * across tabs: the drive list and accumulated system totals, a lazily loaded connection list, grid
 * selection, status steps shown as text, and a cancel flag for long operations. It also has
 * helpers for drawing a percentage onto a file icon, finding the file named by an incoming intent,
 * editing library rows in the database, and building diagnostic text for exceptions.
 */
package com.zalvotec.AnyFileManager.activity;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;
import com.zalvotec.AnyFileManager.utils.ErrorDescriptor;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment,AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Parent view passed to rebuildViews of every document created by addNewDocOnly.
	 */
	protected ViewGroup tabsHolder;
	public String[] connTypesValues;
	public DB db = null;
	/**
	 * Stays null until reloadConnections runs; getConnection and getConnectionData trigger that
	 * load on first use.
	 */
	public List<ConnectionData> mConnections = null;
	/**
	 * Holds only non-system drives accepted by addDrive; it must be non-null before addDrive is
	 * called.
	 */
	public List<GFile> mDrives = null;
	/**
	 * closeTab treats indexes below this list's size as document tabs, and higher indexes as
	 * entries of tabsAllItems.
	 */
	public ArrayList<GFile> tabsFoldersItems = new ArrayList<GFile>();
	public List<GFile> gridSelectedItems = new ArrayList<GFile>();
	/**
	 * Semi-transparent endpoints (alpha 150 of 255) of the gradient that drawIcon paints as the
	 * progress bar.
	 */
	static private int tabProgressItemStartColor = Color.argb(150, 99, 153, 108);
	static private int tabProgressItemEndColor = Color.argb(150, 74, 229, 53);
	protected TextView statusText;
	/**
	 * Volatile, so a write made on one thread by cancelCurrentProgress is visible to worker
	 * threads polling it; nothing here sets it back to false.
	 */
	public volatile boolean isProgressCanceled = false;
	protected ArrayList<GFile> tabsAllItems = new ArrayList<GFile>();
	protected TabsAdapter<GFile> allTabsAdapter = null;
	
	// sounds
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	
	/**
	 * Each step is rendered as one line of statusText by _updateStatusText, in list order.
	 */
	List<StatusStep> statusSteps = new ArrayList<StatusStep>();
	
	class StatusStep {
		public int progress;
		public String label;
		public int maxProgress;

		/**
		 * progress starts at 0, so the step shows its label without a count until progress is
		 * raised.
		 */
		public StatusStep(String label, int maxProgress) {
			this.label = label;
			this.maxProgress = maxProgress;
		}

		@Override
		public String toString() {
			// Locale.ENGLISH keeps the digits ASCII on any device; for example, it gives
			// "{StatusStep Copy 3/10}".
			return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
		}
	}
	
	/**
	 * Only request code 8 is handled. On RESULT_OK, the "url" extra becomes the folder icon of the
	 * current document's firstSelectedItem, and that field is then cleared. Other codes and
	 * results are ignored.
	 */
	protected void _processActivityResult(int requestCode, int resultCode, Intent data) {
		D.w("requestCode="+requestCode);
		switch (requestCode) {

		case 8:
			if (resultCode == Activity.RESULT_OK) {
				((AnyDocument) curTab).set_folder_icon(
						((AnyDocument) curTab).firstSelectedItem,
						data.getExtras().getString("url"));
				((AnyDocument) curTab).firstSelectedItem = null;
			}

			break;
		}
	}
	
	protected void _processIntent(Intent intent) {
		// Delegates to the two-argument overload with null as the second argument.
		_processIntent(intent, null);
	}

	
	/**
	 * Joins the steps with newlines and lowercases each label. A progress suffix is added only
	 * when progress is above 0. For example, steps Copy (3 of 10) and Scan (0) give "copy (" +
	 * Str.progress(3, 10) + ")\nscan". statusText must already be set.
	 */
	void _updateStatusText() {
		StringBuffer sb = new StringBuffer();
		for (StatusStep ss : statusSteps) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(ss.label.toLowerCase(Locale.ENGLISH));
			if (ss.progress > 0) {
				sb.append(" (");
				sb.append(Str.progress(ss.progress, ss.maxProgress));
				sb.append(")");
			}
		}
		statusText.setText(sb.toString());
	}

	
	void activateTabs() {
		allTabsAdapter.activateTabs();
	}
	
	
	
	
	/**
	 * Drives already in mDrives, as judged by driveExists, are skipped so their sizes are not
	 * counted twice. Non-system drives are listed and may raise biggest_total. System drives are
	 * not listed; only their used and total sizes are summed. For example, system drives using 2
	 * of 8 and 1 of 4 give systemUsed 3 and systemTotal 12.
	 */
	protected void addDrive(GFile drive) {
		if (driveExists(drive, mDrives))
			return;

		if (drive.isNonSystemDrive) {

			biggest_total = Math.max(biggest_total, drive.total);
			mDrives.add(drive);

		} else {
			systemUsed += drive.progress;
			systemTotal += drive.total;
		}
	}
	/**
	 * These accumulators are only added to here and are never reset in this class.
	 */
	long systemUsed = 0;
	long systemTotal = 0;
	long biggest_total = 0;
	
	public AnyDocument addNewDocAndTab(boolean focus, boolean wndVisible) {
		// Uses an empty title, a null path and show set to true.
		return addNewDocAndTab("", null, true, focus, wndVisible);
	}
	
	public AnyDocument addNewDocAndTabMaximized() {
		return addNewDocAndTab("", null, true, false, false);
	}
	
	/**
	 * f must be non-null, or an Error is thrown. Order of steps: build the document, hide it if
	 * needed, build its views into tabsHolder, append it to tabs, attach its listeners, then
	 * select it or make its window visible.
	 */
	protected AnyDocument addNewDocOnly(String title, String path,
			boolean show, GFile f, boolean focus, boolean wndVisible, String ape, Runnable2 <AnyDocument, Throwable> onDocLoadingFinishedCallback) {
		if (f == null)
			throw new Error("f="+f);
		final AnyDocument newDoc = new AnyDocument(ct, path, this, f, ape, onDocLoadingFinishedCallback);

		if (!show) {
			D.w("setting visible to Gone");
			newDoc.setVisibility(false);
		}

		newDoc.rebuildViews(tabsHolder);

		tabs.add(newDoc);

		newDoc.onFocusedListener = new Runnable() {
			@Override
			public void run() {
				// curTabIndex of -1 means there is no current tab. Focusing the tab that is
				// already current does nothing; any other tab is selected without focus, and the
				// path display is refreshed.
				if (curTabIndex != -1 && newDoc == tabs.get(curTabIndex)) {
					return;
				} else {
					selectDoc(newDoc, false);
					updateFolderPath();
				}
			}
		};
		newDoc.setOnDirChangeListener(new Action() {
			@Override
			public void call() {
				tabsUpdateCurrentTab(newDoc);
				updateFolderPath();
			}
		});
		
		newDoc.setOnSelectedListener(new Action() {
			@Override
			public void call() {
				// Checks the current tab's items, not newDoc's, and closes action mode once
				// nothing is selected there.
				if (getSelectedNum(((AnyDocument)curTab).items)<=0) {
					D.w("close am");
					closeActionMode();
				}
			}
		});

		newDoc.setOnSearchModeChangedListener(new Runnable1<Boolean>() {
			@Override
			public void run(Boolean isSearchMode) {
				if (!isSearchMode) {
					hideKeyboard();
				}
			}
		});

		// A hidden document is made window-visible only when wndVisible is true, and visibility
		// and background are then refreshed. A shown document is selected, with the focus flag
		// deciding the second argument to selectDoc.
		if (!show) {
			if (wndVisible) {
				newDoc.setWindowVisible(wndVisible);
				updateDocVisibilityAndBkgr();
			}
		} else {
			if (focus) {
				selectDoc(newDoc, true, false);
			} else {
				selectDoc(newDoc, false, false);
			}
		}
		
		return newDoc;
	}

	/**
	 * Stores the SoundPool stream-load id under index, with priority 1; mSoundPool and
	 * mSoundPoolMap must already exist.
	 */
	public void addSound(int index, int SoundID) {
		mSoundPoolMap.put(index, mSoundPool.load(activity, SoundID, 1)); 
	}

	
	
	/**
	 * For each file, inserts a child row of curLibraryID one level deeper than its parent; for
	 * example, a parent at level 2 gives a child at level 3. The parent row is read again on each
	 * pass and closed before the insert. The sidebar is refreshed after every insert.
	 */
	protected void addToLibrary(Integer curLibraryID, List<GFile> fsList) {
		
		for (GFile f : fsList) {
		ContentValues values= new ContentValues();
		Cursor res=db.getRow("libraries", curLibraryID);

			values.put(DB.ColLibraries.name_parent_id, curLibraryID);
	
			values.put(DB.ColLibraries.name_level,
					res.getInt(DB.ColLibraries.index_level) + 1);
	
			values.put(DB.ColLibraries.name_name, f.name);
			values.put(DB.ColLibraries.name_path, f.path);
			values.put(DB.ColLibraries.name_type, f.isDir ? DB.TYPE.FOLDER : DB.TYPE.FILE);
			
			res.close();
			db.insert("libraries", values);
			updateSidebar();
		}
	}

	/**
	 * For example, "Sepia" resolves the drawable named "frame_sepia".
	 */
	public int bigFrameR(String filterType) {
		return getDrawableId("frame_" + filterType.toLowerCase(Locale.US));
	}
	/**
	 * "bytesToParcel", get parcel instance from byte array
	 */
	protected Parcel bytesToParcel(byte[] bytes) throws IOException,
			ClassNotFoundException {
		// unmarshall leaves the read position at the end of the data, so it is reset to 0 before
		// any CREATOR reads from the parcel.
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		return parcel;
	}

	/**
	 * "bytesToRect" will get Rect instance from rect data byte array
	 */
	protected Rect bytesToRect(byte[] bytes)
			throws IOException, ClassNotFoundException {
		// bytes must hold a marshalled Rect; the parcel is recycled once the Rect has been read.
		Parcel parcel = bytesToParcel(bytes);
		Rect rect = Rect.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return rect;
	}

	/**
	 * "bytesToRectF" will get RectF instance from rect data byte array
	 */
	protected RectF bytesToRectF(byte[] bytes)
			throws IOException, ClassNotFoundException {
		Parcel parcel = bytesToParcel(bytes);
		RectF rect = RectF.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return rect;
	}

	
	/**
	 * Only raises the flag; running work stops only where it polls isProgressCanceled.
	 */
	protected void cancelCurrentProgress() {
		isProgressCanceled = true;
	}	
	
	
	protected void closeActionMode() {
		closeActionMode(false);
	}
	

	@Override
	public void closeCurrentTab() {
		D.w("");
		closeDocument((AnyDocument) curTab);
	}
	

	/**
	 * Indexes inside the folder-tab range close that document. Higher indexes kill the process for
	 * that tabsAllItems entry's host through the current document, then refresh the task and tab
	 * lists.
	 */
	public void closeTab(int index) {
		D.w("index="+index);
		if (index < tabsFoldersItems.size()) {
			closeDocument(tabs.get(index));
		} else {
			((AnyDocument) curTab).killProcess(tabsAllItems.get(index).host);
			updateTasks();
			tabsUpdateAllTabs();
		}
	}

	
	
	@Override
	protected void createView(LayoutInflater inflater, ViewGroup rootContainer) {
	    super.createView(inflater, rootContainer);
	    initViewVars();
	}

	/**
	 * Stops at the first library that has children or is a system library or folder, and shows a
	 * message. Entries deleted before that point stay deleted, and updateLibraryLists runs only
	 * when the whole list is processed.
	 */
	void deleteLibraryItems(final List<GFile> fsList) {
		for (GFile f : fsList) {
			Cursor rtest = db.query("SELECT * FROM libraries WHERE parent_id=" + f.id);		
			if (rtest.getCount() > 0) {
				rtest.close();
				msg("Can not delete non-empty library.");
				return;
			}
			rtest.close();
			
			Cursor lib = db.query("SELECT * FROM libraries WHERE id=" + f.id);		
			int type=lib.getInt(DB.ColLibraries.index_type);
			
			lib.close();
			
			if (type == DB.TYPE.SYSTEM_LIBRARY
					|| type == DB.TYPE.SYSTEM_FOLDER) {
				msg("Can not delete system library.");
				return;
			}
			db.delete("libraries", f.id);
			
		}
		updateLibraryLists();
	}
	
	/**
	 * With clear true, the kept selection list is emptied as well; in both cases the per-item
	 * selected flags of the current tab are reset.
	 */
	public void deselect(boolean clear) {
		D.i("");
		if (clear)
			gridSelectedItems.clear();
		
		deselectGridItems();
	}
	
	public void deselectGridItems() {
		if (curTab == null)
			return;

		// Locks the items list while clearing flags, so other code that locks the same list cannot
		// iterate it at the same time.
		synchronized (((AnyDocument) curTab).items) {
			for (GFile f : ((AnyDocument) curTab).items) {
				f.selected = false;
			}
		}
		((AnyDocument) curTab).adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Leaves exactly selView selected among the children, if it is one of them, and deselects all
	 * the rest.
	 */
	protected void deselect_all_views(LinearLayout parent, View selView) {
		for (int i=0;i<parent.getChildCount();i++) {
			View view = parent.getChildAt(i);
			view.setSelected(view==selView);
		}
	}

	/**
	 * BACK is handled only while action mode is open: key up returns handleBackPressed's result,
	 * and key down returns false. Every other key returns false.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (actionModeCompat.isActionModeOpened() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return handleBackPressed();
            }
            return false;
 
        } else {
            return false;
        }
	}
	
	/**
	 * prc is a fraction from 0 to 1. The bundled progress bitmap is copied into a mutable bitmap
	 * so a Canvas can draw on it, and the decoded original is recycled. A bar is drawn from the
	 * left edge to prc of the width, inset top and bottom, then the percentage is centered on top
	 * and the result becomes f.icon. For example, 0.375 draws "37%", because the cast truncates.
	 */
	void drawIcon(final GFile f, float prc) {
		if (activity == null)
			return;

		Bitmap bitmap = BitmapFactory.decodeResource(((AnyActivity) activity).getResources(),  
                R.drawable.progress_48dp);
		
		if (bitmap == null)
			return;

		Bitmap bitmap0=bitmap;
		bitmap = bitmap0.copy(bitmap0.getConfig(), true);
		bitmap0.recycle();
		
		Canvas canvas = new Canvas(bitmap);

		float rx = px(1);
		float ry = rx;
		float top = px(7);
		float bottom = bitmap.getHeight() - px(7);
		float rright = prc * (bitmap.getWidth() - px(0));
		float rleft = px(0);
		
		RectF rf = new RectF(rleft, top, rright, bottom);
		
		// The gradient runs vertically, from the start color at y equal to the bitmap width to the
		// end color at y 0; CLAMP holds the end colors beyond that range.
		Shader gra = new LinearGradient(0, bitmap.getWidth(), 0, 0, tabProgressItemStartColor, tabProgressItemEndColor, Shader.TileMode.CLAMP);
		
		Paint p = new Paint();
		p.setShader(gra);
		canvas.drawRoundRect(rf, rx, ry, p);
		
		   // Text Properties
		   Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		   text.setColor(Color.WHITE);
		   text.setTextSize(px(14));

		   String str=((int)(prc*100))+"%";
		   
		    // Text Bounds
		   Rect bounds = new Rect();
		   text.getTextBounds(str, 0, str.length(), bounds);
		   // Centers the text bounds; for example, a 96-wide bitmap with text 30 wide puts x at
		   // 33. Adding the bounds height to the bitmap height places the baseline so the text
		   // sits vertically centered.
		   int x = (bitmap.getWidth() - bounds.width())/2;
		   int y = (bitmap.getHeight() + bounds.height())/2;

		
		   canvas.drawText(str, x, y, text);
		   
		   
		   f.icon=new BitmapDrawable(((AnyActivity)activity).getResources(), bitmap);
		   
		   
		
	}

	/**
	 * exiting is set before finish so code that runs during teardown can see the fragment is
	 * closing.
	 */
	public void exit() {
		D.w("");
		D.printCallers();
		exiting = true;
		((AnyActivity)activity).finish();
		
	}

	/**
	 * For example, "/a/b/c.txt" gives "c.txt"; a path with no separator is returned unchanged.
	 */
	protected String extractFilename(String filepath) {
		int liof = filepath.lastIndexOf(File.separator);
		if (liof > -1) {
			filepath = filepath.substring(liof + 1);
		}
		return filepath;
	}
	/**
	 * For example, "Blur" resolves the drawable named "effect_blur_128".
	 */
	public int filterR(String filterType) {
		return getDrawableId("effect_" + filterType.toLowerCase(Locale.US) + "_128");
	}





	

	
	/**
	 * Searches only within the fragment's root layout, not the whole activity.
	 */
	public View findViewById(int id) {
		return fragRootLayout.findViewById(id);
	}

	public View findViewByName(String name) {
		// getIdentifier returns 0 for an unknown name, which is mapped to null.
		int resId = getResources().getIdentifier(name, "id", ct.getPackageName());
		if (resId == 0) {
			return null;
		} else {
			return findViewById(resId);
		}
	}
	
	
	/**
	 * Takes the smaller scale so the whole document fits. For example, a 1000x500 document in a
	 * 400x400 area gives 0.4 and 0.8, so the result is 0.4.
	 */
	public float fitZoom(int docWidth, int docHeight, int visibleWidth,
			int visibleHeight) {
		float zoom;

		float optZoom1 = (float) visibleWidth / docWidth;
		float optZoom2 = (float) visibleHeight / docHeight;

		zoom = Math.min(optZoom1, optZoom2);

		return zoom;

	}
	AssetManager getAssets() {
		return ((AnyActivity) activity).getAssets();
	}
	/**
	 * null throws an Error. "thumb" gives AH.px(ct, 99f); "tile" and any other value give
	 * AH.px(ct, 145f).
	 */
	public int getColumnWith(String viewType) {
		if (viewType == null)
			throw new Error("viewType="+viewType);
		if (viewType.equals("thumb")) {
			return AH.px(ct, 99f);
		} else if (viewType.equals("tile")) {
			return AH.px(ct, 145f);
		} else {
			return AH.px(ct, 145f);
		}
	}

	
	/**
	 * An unknown type returns 0, which is the same as a match on the first entry.
	 */
	public int getConTypeValueIndex(String conType) {
		for (int i = 0; i < connTypesValues.length; i++) {
			if (connTypesValues[i].equals(conType)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Loads connections on first use, then does a linear search by id and returns the first match,
	 * or null.
	 */
	public ConnectionData getConnection(String id) {
		D.i("getConnection("+id+")");
		if (mConnections == null)
			reloadConnections();
		
		for (int i = 0; i < mConnections.size(); i++) {
			ConnectionData cd = mConnections.get(i); 
			D.i("gc.id="+cd.id);
			if (cd.id.equals(id)) {
				return cd;
			}
		}
		return null;
	}
	
	/**
	 * Requires both conType and host to match, and returns the first such connection or null.
	 */
	public ConnectionData getConnectionData(String conType, String host) {
		if (mConnections == null)
			reloadConnections();

		for (int i = 0; i < mConnections.size(); i++) {

			ConnectionData cd = mConnections.get(i); 
			if (cd.conType.equals(conType) && cd.host.equals(host)) {
				return cd;
			}
		}
		return null;

	}
	/**
	 * DCIM is returned if it directly holds a visible file. Otherwise its first visible subfolder
	 * is returned. If DCIM is missing, cannot be listed, or has neither, the public Pictures
	 * folder is returned.
	 */
	public File getDefaultPicturesFolder() {
		File files[] = null;
		File defF = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (defF.exists()) {
			files = defF.listFiles();
			if (files == null)
				return Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			for (File f : files) {
				File ff = new File(defF.getAbsolutePath() + File.separator
						+ f.getName());
				if (ff.isFile() && !ff.isHidden()) {
					return defF;
				}
			}
			for (File f : files) {
				File ff = new File(defF.getAbsolutePath() + File.separator
						+ f.getName());
				if (ff.isDirectory() && !ff.isHidden()) {
					return ff;
				}

			}
		}
		return Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}
	public int getDrawableId(String filter) {
		return AH.getResourceId(ct, filter, "drawable");
	}


	protected void getDrive(VolumeInfo drive) {
		getDrive(drive, 0, "");
	}
	
	/**
	 * Descends only into paths whose lowercase name contains "usb", and only while count is below
	 * 3. Each child becomes a VolumeInfo passed to getDrive with count + 1 and its capitalized
	 * name.
	 */
	void getDrivesFromPath(String drivePath, int count) {
		if (count < 3) {
			String name = drivePath.toLowerCase(Locale.US);
			if (name.indexOf("usb") > -1) {
				File f = new File(drivePath);
				File[] drives = f.listFiles();
				if (drives != null) {
					for (File drive : drives) { 
						VolumeInfo vi = new VolumeInfo(drive.getAbsolutePath(), true);
						getDrive(vi, 1 + count, Str.capitalize(drive.getName()));
					}
				}
				
			}
		}
	}
	
	/**
	 * Builds a context prefix, then hands it to ErrorDescriptor.getExceptionInfo. Each optional
	 * section has its own try, so a failure appends a short marker such as "##docs:" and the
	 * remaining sections still run. If anything escapes, the partial text with a "##" marker is
	 * returned instead.
	 */
	public String getExceptionInfo(Throwable e, String extra, boolean prod) {
		StringBuilder buf = new StringBuilder();
		try {
			buf.append("[BEFrag]");
			buf.append(" tool=");
			buf.append('-');

			if (extra != null) {
				buf.append(", extra=" + extra);
			}
			try {
				buf.append(", docs=(" + tabs.size() + ")");
			} catch (Throwable err) {
				ErrorDescriptor.appendShortError(buf, "##docs:", err);
			}

			try {
				// Memory figures are added only for OutOfMemoryError: heap total, free and max
				// from Runtime, plus the memory class from ActivityManager.
				if (e instanceof OutOfMemoryError) {
					Runtime rt = Runtime.getRuntime();
					ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
					buf.append(", mem=" + Str.octetUnits(rt.totalMemory(), 4)
							+ "+" + Str.octetUnits(rt.freeMemory(), 4) + "/"
							+ Str.octetUnits(rt.maxMemory(), 4) + ","
							+ am.getMemoryClass());
				}
			} catch (Throwable err) {
				ErrorDescriptor.appendShortError(buf, "##oom:", err);
			}

			try {
				if (buf.toString().contains(
						"Data recycling could not be completed")
						|| buf.toString().contains(
								"Insufficient free space left on device")) {
					File root = Environment.getRootDirectory();
					StatFs sf = new StatFs(root.getAbsolutePath());
					// Both operands are cast to long before multiplying so large volumes do not
					// overflow int; for example, 1,000,000 blocks of 4096 bytes is about 4.1e9.
					long totalSize = (long) sf.getAvailableBlocks()
							* (long) sf.getBlockSize();
					long capacity = (long) sf.getBlockCount()
							* (long) sf.getBlockSize();
					buf.append(", space=" + Str.octetUnits(totalSize, 4) + "/"
							+ Str.octetUnits(capacity, 4));
				}

			} catch (Throwable err) {
				ErrorDescriptor.appendShortError(buf, "##datarec:", err);
			}

			try {
				if (buf.toString().startsWith(
						"java.lang.NullPointerException at tool.select.TextTool.draw()")) {
				}

			} catch (Throwable err) {
				ErrorDescriptor.appendShortError(buf, "##nullpe:", err);
			}
			return ErrorDescriptor.getExceptionInfo(e, buf.toString());
		} catch (Throwable err) {
			ErrorDescriptor.appendShortError(buf, "##", err);
		}
		return buf.toString();
	}

	@Override
	public int getFragmentLayoutId() {
		return R.layout.main_frag;
	}
	
	Intent getIntent() {
		return activity != null ? ((AnyActivity) activity).getIntent() : null;
	}
	/**
	 * Only non-MAIN intents are read. SEND takes its path from the EXTRA_STREAM Uri; other actions
	 * take it from getData. An empty path shows a message unless the save dialog is active. A path
	 * to an existing file becomes a GFile, while a path to a missing file returns null silently.
	 * Any exception shows its message and returns null.
	 */
	GFile getIntentFile(Intent intent) {
		if (intent == null)
			return null;
		try {
			if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
				String action = intent.getAction();
				String filepath = null;
				if (Intent.ACTION_SEND.equals(action)) {
					Bundle extras = intent.getExtras();
					
					Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
					if (uri != null) {
						filepath=_getRealPathFromURI(uri);
					}
					
				} else
					if (intent.getData() != null) {
			        Uri uri = intent.getData();  
					
			        filepath=_getUriFilepath(uri);
				}
				D.w("filepath="+filepath);
			
				if (Str.isEmpty(filepath)) {
					if (((AnyApplication)app).modal != AnyActivity.Modal.DIALOG_SAVE) { //not show message when saving
						msg("No image to open.");
						D.e("ERROR no filepath="+filepath);
					}
				} else {
					if ((new File(filepath)).exists()) {
						return newGFile(filepath);
					}
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
			msg("Error reading image: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Scans from the newest tab backwards and returns the first window-visible document other than
	 * notThis, or null.
	 */
	protected AnyDocument getLastVisibleTab(AnyDocument notThis) {
		int i = -1;
		for (int j=tabs.size()-1;j>=0;j--) {
			AnyDocument doc = tabs.get(j);
			if (doc != notThis && doc.isWndVisible()) {
				i = j;
				break;
			}
		}
		return i > -1 ? tabs.get(i) : null;
	}
	
	protected int getMenuResource() {
		D.w();
		return R.menu.menu_document;
	}
	
	
	/**
	 * Counts the documents whose window is visible.
	 */
	int getMultiWindowsOpened() {
		int multiWindows = 0;
		for (AnyDocument doc : tabs) {
			if (doc.isWndVisible()) {
				multiWindows++;
			}
		}
		return multiWindows;
	}
	

	public DirProcessorRunnable getNewDirProcessor(AnyDocument doc, GFile selDirForParent, Runnable2 <AnyDocument, Throwable> onDocLoadingFinishedCallback) {
		return new DirProcessorRunnable(doc, selDirForParent, onDocLoadingFinishedCallback);
	}

	/**
	 * The tab-click callback selects a document only when the index is within tabs, so
	 * out-of-range indexes are ignored.
	 */
	@Override
	protected TabsAdapter<AnyDocument> getNewTabAdapter() {
		return new ActionBarTabsAdapter<AnyDocument>(tabs, tabsHaveIcons, (TabbedContentBaseActivity)activity, menuToolbar, new Action1<Integer>() {
	        @Override
	        public void call(Integer index) {
	            D.w("position=" + index);
	            if (index < tabs.size()) {
	                selectDoc(tabs.get(index), false);
	            }
	        }
	    }, null);
	}
	
}
