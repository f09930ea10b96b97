/*
 * Shows one folder as a tab of a sticky-header grid, and handles opening, navigating, selecting
 * and creating the files in it. Opening a folder records the previous folder and clears items. It
 * then starts a dir processor on a new thread, which fills items, while a self-rescheduling timer
 * refreshes the grid every 333 ms as long as isDirOpening stays true. When the processor finishes,
 * its callback re-sorts the list, scrolls to the child that leads back to the previous folder, and
 * restores the menu. Selection state lives on each GFile and in the activity's gridSelectedItems
 * list. The first load waits until the grid first gets a positive width and onFirstRefresh runs,
 * and createContentView must run before any method that uses filenameComparator, gridAdapter or
 * gridView.
 */
package com.zalvotec.AnyFileManager.document;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.adapter.GridAdapter;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.helper.Constant;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.AnyFileManager.helper.FilenameComparator;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AnyDocument extends TabbedBaseActivityTab<AnyActivity> {

  /**
   * Fields marked transient (views, adapters, listeners, activity, threads) are skipped by Java
   * serialization, while plain fields such as dir, items, viewType, searchOn and the group and
   * sort keys are kept.
   */
  private static final long serialVersionUID = 7212224272784668191L;
	
	public transient StickyGridHeadersGridView gridView;

  /**
   * Delay in milliseconds between grid refreshes while a folder is loading, used by
   * notifyFilesListChangedAsync.
   */
  protected final long updateMiliSec = 333;

  /**
   * Clears activity first, so the posted runnables and the dir processor callback, which check
   * activity for null, return early; then interrupts the worker thread started in createView.
   */
  @Override
  public void destroy() {
    activity = null;

    if(worker != null)
      worker.interrupt();
    super.destroy();
  }
  
  /**
   * Set when the grid first reports a positive width, so onFirstRefresh is triggered at most once
   * per created grid.
   */
  public transient boolean gridViewSizeChanged;
  
  /**
   * True between updateOpening(true) and updateOpening(false); keeps the periodic refresh loop
   * running and decides whether the delayed Cancel item is shown.
   */
  protected boolean isDirOpening = false;
  

	// true while the search mode is active
	public boolean searchOn = false;
	
	/**
	 * Called with the new value only when searchOn actually changes in setSearchAndRefresh.
	 */
	transient Runnable1<Boolean> onSearchModeChangedListener;
	
  public void setOnSearchModeChangedListener(Runnable1<Boolean> onSearchModeChangedListener) {
		this.onSearchModeChangedListener = onSearchModeChangedListener;
	}
	
	/**
	 * Group and sort keys given to FilenameComparator and GridAdapter; because they are
	 * serialized, createContentView rebuilds the comparator with the restored values.
	 */
	protected String _groupBy = "parent";
  protected String _sortBy = "name";
  /**
   * View id passed to the adapter by setView and turned into a column width by updateViewType;
   * set_folder_icon switches it to "thumb".
   */
  public String viewType = "tile";
  
  // Returns the grid view
  public StickyGridHeadersGridView getView() {  return gridView; }


	/*
	 * Current directory
	 */
  public GFile dir;

  public GFile getDir() {
    return dir;
  }

  public GFile firstSelectedItem = null;


  public int getGridViewWidth() {
    return getView().getWidth();
  }

  /**
   * Keeps _prevDir as the last folder with a different path, for notifyFilesListChangedOnUI.
   * Example: at /a, opening /a/b sets _prevDir=/a and dir=/a/b, and a refresh of /a/b leaves
   * _prevDir=/a because the paths are equal. A null f throws.
   */
  private void setCurDirVariable(GFile f) {
    if(f == null)
      throw new IllegalArgumentException("f=" + f);

    if(dir != null && f != null)
      if(!dir.path.equals(f.path))
        if(_prevDir == null || !_prevDir.path.equals(dir.path))
          _prevDir = dir;


    dir = f;
  }
  
  
  /**
   * Changes the search flag and optionally reloads the current folder; a refresh with a null dir
   * throws an Error instead of loading.
   */
  public void setSearchAndRefresh(boolean searchOn, boolean refresh) {
    D.w("on=" + searchOn);
    if(activity != null)
      D.w("activity.searchQuery=" + activity.searchQuery);

		if(this.searchOn != searchOn) {
			this.searchOn = searchOn;
			
			if(onSearchModeChangedListener != null)
				onSearchModeChangedListener.run(searchOn);
		}
		
		if(refresh) {
      if(dir != null)
        openFolder(dir);
      else
        throw new Error("Invalid curDir=" + dir + ", dir=" + dir);
		}
	}
	



	// Notifies current filesList adapter of any changes.
	// Takes care of running method on the UI thread.
  public void notifyFilesListChanged(final boolean resetOffset, final boolean selectDir) {


    if(AH.isUiThread()) {
      notifyFilesListChangedOnUI(resetOffset, selectDir);
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          notifyFilesListChangedOnUI(resetOffset, selectDir);
        }
      });
    }

  }
  
  

  
  
  // Synchronous  - Called on UI thread! Use notifyFilesListChanged() to switch to ui thread.
  public void notifyFilesListChangedOnUI(final boolean resetOffset, final boolean selectDir) {
    int startingOffset = -1;
    

  
    if(selectDir && _prevDir != null && dir != null && dir.path != null && activity != null) {

      // A separator is appended to both paths so the prefix test matches whole path segments, not
      // "/a/b" against "/a/bb".
      String prevDirPath = _prevDir.path + (_prevDir.path.endsWith(GFile.s) ? "" : GFile.s);
      
      GFile prevFileInCurDir = null;
      if(_prevDir != dir)
       if(dir.equals(activity.dirComputer) || prevDirPath.length() > dir.path.length()) { // only search inside dir if this is a deeper dir than Computer root folder
          for(int i = 0; i < items.size(); i++) {
            GFile curItem = items.get(i);
            String curItemPath = curItem.path + (curItem.path.endsWith(GFile.s) ? "" : GFile.s);
  
            if(curItem != null && prevDirPath.startsWith(curItemPath))
              if(prevFileInCurDir == null || prevFileInCurDir.path.length() < curItem.path.length()) {
                prevFileInCurDir = curItem;
                startingOffset = i;
              }
          }
      }
    }


    // If startingOffset is not found but it was set to true, just leave at top
    updateItems(resetOffset && startingOffset == -1 ? 0 : startingOffset, selectDir && startingOffset > -1);
  }
  
	/**
	 * Exact path match over the current items; -1 when absent, in which case scrollToAndSelect
	 * only re-sorts and redraws.
	 */
	protected int getIndexOfPath(String path) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).path.equals(path)) {
				return i;
			}
		}
		return -1;
	}
	
	
	public void scrollToAndSelect(String lastDir) {
	  D.w("path=" + lastDir);
		updateItems(getIndexOfPath(lastDir), true);	
	}
	
  /**
   * Sorts items in place while holding its monitor, adjusts the column width, then notifies the
   * adapter, so the grid always draws the sorted order. A non-negative offset scrolls there and,
   * with selectDir, sets that item's focus flag.
   */
  public void updateItems(int startingOffset, boolean selectDir) {
    synchronized(items) {
      Collections.sort(items, filenameComparator);
    }

    updateViewType();
    gridAdapter.notifyDataSetChanged();

    // Do not scroll and focus if no position was provided (ie if resetOffset=true and no item was found)
    if(startingOffset > -1) {

        if(selectDir) {

          // Bounds check so an offset computed against an earlier list cannot index past the
          // current one.
          if(items.size() > 0 && startingOffset < items.size()) {
            items.get(startingOffset).focus = true;
            D.w("items.get(" + startingOffset + ").focus=" + items.get(startingOffset).focus);
          }
        }

        gridView.smoothScrollToPosition(startingOffset);
    }
  }

  /**
   * Time when the current folder load started, used for the elapsed time in the dir processor
   * callback.
   */
  long folderStartedOpeningMs = 0;
  
  
  
  

	/**
	 * Switches the tab between loading and idle state. If there is no menu or the media player is
	 * fullscreen it returns without touching isDirOpening, so no periodic refresh starts for that
	 * load.
	 */
	public void updateOpening(boolean opening) {
    if(activity == null || activity.menu_2 == null)
      return;

    if(activity.beMediaPlayer.isMediaFullscreen) {
      // On some devices menu is null as it was destroyed on fullscreen mode
     return ;
    }

		if(opening) {
      isDirOpening = true;

      activity.onStartProgress("Loading", 2);
      // Cancel is shown only if the load still runs after TOGGLE_CANCEL_DELAY_MS, so quick loads
      // never flash it.
      toggleCancelDelayed(true);

      if(onDirChangeListener != null)
        onDirChangeListener.call();

      // Called with false so the first pass only schedules a tick; the refresh happens
      // TOGGLE-independent after updateMiliSec.
      notifyFilesListChangedAsync(false);
		} else {
			// Cleared so the next openFolderHavingPermissions does not call cancel on a processor
			// that already finished.
			dirProcessorRunnable = null;
			
			toggleCancelDelayed(false);

      activity.onEndProgress();

      isDirOpening = false;
		}
			
	}
	
	private transient Thread toggleCancelThread;
	private static final long TOGGLE_CANCEL_DELAY_MS = 1000;
	
	
	/**
	 * With on=true, replaces any pending timer thread by a new one that sleeps one second and then
	 * posts toggleCancelRunnable. With on=false, interrupts the pending thread, which throws
	 * InterruptedException out of sleep and skips the post, then hides Cancel at once.
	 */
	private void toggleCancelDelayed(boolean on) {
	  Thread thread = toggleCancelThread;
	  
		if(on) {
		  
      if(thread != null) {
        thread.interrupt();
        toggleCancelThread = null;
      }

      toggleCancelThread = new Thread(new Runnable() {
        public void run() {
          try {
            Thread.sleep(TOGGLE_CANCEL_DELAY_MS);
            AH.runOnUI(toggleCancelRunnable);
          } catch(InterruptedException ee) {
          }

        }

      });
      toggleCancelThread.start();

		} else {
      if(thread != null) {
        thread.interrupt();
        toggleCancelThread = null;
      }
      
			toggleCancel(false);
		}
	}
	
	/**
	 * Checks isDirOpening again on the UI thread because the post can arrive after the load has
	 * already ended.
	 */
	private transient Runnable toggleCancelRunnable = new Runnable() {
		public void run() {
			// posted just before loading ended, the show comes too late
			if(isDirOpening)
				toggleCancel(true);
		}
	};
	
	/**
	 * Shows either Search or Cancel in menu_2, never both; does nothing while the search bar is
	 * open or after the tab lost its activity.
	 */
	private void toggleCancel(boolean on) {
    if(activity == null || activity.searchBarIsOpened)
      return;

		activity.menu_2.findItem(R.id.action_Search).setVisible(!on);
		activity.menu_2.findItem(R.id.action_Cancel).setVisible(on);
	}
	
	
	// While the folder is opening, refreshes the list periodically
	protected void notifyFilesListChangedAsync(boolean scheduleNewAsyncCall) {
	  if(isDirOpening) {

      if(scheduleNewAsyncCall) {
        if(activity != null)
	  			activity.runOnUiThread(new Runnable() {
              public void run() {
  							notifyFilesListChanged(false, false);
              }
	  			});
      }
	  		
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					notifyFilesListChangedAsync(true);
					timer.cancel();
				}
			}, updateMiliSec);
	  }
	}
	
	
	private void clearAllItems() {
		clearAllItems(true);
	}
	
	/**
	 * With notify, the redraw resets the scroll offset to the top.
	 */
	private void clearAllItems(boolean notify) {
		items.clear();
		if(notify)
			notifyFilesListChanged(true, false);
	}
	
	
	/**
	 * True when any entry in filesList has exactly this path; upward uses it to detect drive roots
	 * in activity.mDrives.
	 */
	private boolean itemExists(String path, List<GFile> filesList) {
		for(int i = 0; i < filesList.size(); i++)
			if(filesList.get(i).path.equals(path))
				return true;
		
		return false;
	}
	
	public void updateActionBarTitleOnly() {
	  if(activity != null)
	    activity.updateActionBarTitleOnly();
	}
	
	
	/**
	 * Kills the specified pid, or the background processes of the given package
	 */
	public boolean killProcess(int pid, String packageName) {
		if(pid <= 0)
			return false;
		
		if(pid == android.os.Process.myPid()) {
				android.os.Process.killProcess(pid);
				return true;
		}
		
		if (packageName == null) {
			android.os.Process.killProcess(pid);
			return true;
		}
		D.v("killProcess [" + pid + "] " + packageName);
		
		Method m1 = null;
		
		try {
			m1 = activity.actMan.getClass().getMethod("killBackgroundProcesses", new Class[] { String.class });
		} catch(Throwable t) {
		}
			
			
		if(m1 == null) {
			try {
				m1 = activity.actMan.getClass().getMethod("restartPackage", new Class[] { String.class });
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		
		if(m1 != null) {
			try {
				m1.invoke(activity.actMan, new Object[] { packageName });
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * Stops the package's background processes and reloads the listing so the changed process list
	 * is shown.
	 */
	public void killProcess(String packageName) {
    D.w("packageName=" + packageName);

	  
		activity.actMan.killBackgroundProcesses(packageName);
		refresh();
	}
	
	
	
	/**
	 * Folders are handed to open. A media file that is not selected goes to the built-in player
	 * when that setting is on; otherwise any playing media is stopped and the file is resolved
	 * with getOpenableGFile and opened on a new thread, with errors shown as a toast.
	 */
	public void openFile(final GFile item, final boolean showAllApps, final String intentAction, final boolean askMIME) {
		if(item.isDir) {
			open(item);
			return ;
		}

    if(activity.use_builtin_player && activity.isMediaFile(item) && !item.selected) {
      // if selected, use the appropriate onclick event to open the built in player. This is only used when clicking on the media icons within the file manager pane
      activity.beMediaPlayer.openMediaFile(item);
      return ;
    }
		
		if(activity.isMediaFile(item))
			activity.beMediaPlayer.mediaStop();
		
    new Thread(new Runnable() {
      public void run() {
        try {
					GFile hostedFile = activity.getOpenableGFile(item);			
					
					openStandardLocalFileNow(hostedFile, showAllApps, intentAction, askMIME);
        } catch(final Throwable t) {
	        activity.getExceptionInfo(t, "item.path=" + item.path, true);
          A.sendNonFatalException(new Error("Error opening item.path=" + item.path, t));
          activity.toast("Error: " + t);
        }
      }
    }).start();
	}
	
	
	
	/**
	 * Opens the given local file in another activity, or returns it as result when in modal mode
	 */
	public void openStandardLocalFileNow(GFile item, final boolean showAllApps, String intentAction, final boolean askMIME) {
		String action = intentAction == null ? Intent.ACTION_VIEW : intentAction;

		final Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(action);
		
		String type = showAllApps ? "*/*" : Constant.getMIMEType(item);
    Uri uri = item.getUri(activity);

    // Lets the receiving app read and write the content URI it gets from item.getUri.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    intent.setDataAndType(uri, type);
		
	  // In modal mode the intent is returned as the activity result and the activity finishes,
	  // except inside the Computer, Network or Applications roots, which are compared by identity
	  // and only show a message.
	  if(activity.app.modal != AnyActivity.Modal.NONE) {
	    D.w("#modal response#");
	    D.w("intent=" + intent);

	    if(dir == activity.dirComputer || dir == activity.dirNetwork || dir == activity.dirApplications) {
	      AH.msg(activity, F.t(activity, R.string.t_You_can_not_save_here));
	    } else {
        activity.setResult(Activity.RESULT_OK, intent);
        D.wc("closing modal");
        activity.finish();
	    }
	    return ;
	  } else {
	    activity.runOnUiThread(new Runnable() {
	      public void run() {
	        // The activity may have been cleared by destroy before this posted runnable runs.
	        if(activity == null)
	          return ;
	        
	        try {
	          // A chooser is used whenever the user asked for all apps or to pick a type, so the
	          // system default handler is not applied silently.
	          if(!showAllApps && !askMIME) {
	            activity.startActivity(intent);
	          } else { // showAllApps || askMIME
	            Intent chooser = Intent.createChooser(intent, activity.getString(R.string.t_Open_With));
	            activity.startActivity(chooser);
	          }
          } catch(ActivityNotFoundException e) {
            activity.toast("No app can handle this file");
	          } catch(final Throwable t) {
	            activity.toast("Error: " + t.getMessage());
              A.sendNonFatalException(t);
	          }
	        
	      }
	    });
	  }
	}


	/**
	 * Opens the folder at the given path, closing the search mode
	 */
	public void openFolderAndCloseSearch(String curDirPath) {
	  if(activity == null) {
      A.sendNonFatalException(new Error("Invalid activity=" + activity));
	    return ;
	  }

		openFolderAndCloseSearch(new GFile(curDirPath, activity.isOnSecondaryStorage(curDirPath), activity.defaultConHolder), null);
	}

  transient DirProcessorRunnable dirProcessorRunnable;

	/**
	 * Moves one level up in the app's folder tree: from the Computer root it closes the tab, or
	 * returns false if it is the last tab; Network, Applications and library views go to Computer;
	 * connections go to Network; drive roots go to Computer; anything else opens its parent. Every
	 * other case returns true.
	 */
	public boolean upward() {
    if(activity == null)
      throw new Error("invalid state (this tab was closed?): activity=" + activity);
    if(dir == null)
      throw new Error("invalid state dir=" + dir);

		if(dir.equals(activity.dirComputer)) {
			
			if(activity.getTabs().size() <= 1) {
				D.w("#only 1 tab left: default (exiting)#");
				return false;
			} else {
				D.w("#closing tab#");
				activity.closeCurrentTab();
			}
			
		} else if(dir == activity.dirNetwork || dir == activity.dirApplications || dir instanceof LibraryGFile) {
			open(activity.dirComputer);
		} else if(dir.isConnection) {
			open(activity.dirNetwork);
		} else {
		
      if(itemExists(dir.path, activity.mDrives)) {
				
				
				open(activity.dirComputer);
			} else {
        GFile parent = dir.getParentFile();
				
				// A parent that is empty or equal to dir means a root was reached, so the fallback
				// picks Network for connection types other than "dir" and Computer otherwise.
				if(parent != null && !parent.path.equals("") && !parent.path.equals(dir.path)) {
          open(parent);
				} else {
          if(dir.conType.length() > 0 && !dir.conType.equals("dir"))
						open(activity.dirNetwork);
					else 
						open(activity.dirComputer);
				}
			}
		}

		return true;
	}




	
	
	/**
	 * Reloads the current directory
	 */
  public void refresh() {
    D.w("curDir=" + dir);
    D.printCallers();

		if(dir != null)
			open(dir);
	}



	
	/**
	 * Creates the given folder
	 */
	public void createFolder(final GFile f) {
		
		if(isInGFiles(f, items)) {
			Toast.makeText(activity, "A folder with this name already exists", Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread(new Runnable() {
      public void run() {
        try {

          if (f.mkdir())
            activity.runOnUiThread(new Runnable() {
              public void run() {
                refresh();
              }
            });
          else
            AH.msg(activity, "Folder could not be created");
        } catch (Throwable t) {
          t.printStackTrace();
          AH.msg(activity, "Failed to create director: " + t.getMessage());
        }
      }
    }).start();

	}
	
	
	/**
	 * Creates a new empty file
	 */
	public void createTxtFile(GFile f) {
	  D.i("createTxtFile");
		D.w("mMarkedItems.size()=" + activity.gridSelectedItems.size());
		
		if(fileExistsInCurDir(f.path)) {
			AH.msg(activity, "File already exists. Choose a different name.");
			return;
		}

		try {
			if (f.mkfile()) {
        refresh();
			} else {
        AH.msg(activity, "File could not be created");
			}
		} catch (Throwable t) {
			t.printStackTrace();
      AH.msg(activity, "File could not be created: " + t.getMessage());
		}
	}
	
	
	
	/**
	 * Check if a file already exists in the current directory
	 */
	protected boolean fileExistsInCurDir(String path) {
		for(GFile item : items) {
			if(item.path.equals(path)) return true;
		}
		return false;
	}


	/**
	 * Returns false for a null f, since the comparison is skipped for every entry.
	 */
	public boolean isInGFiles(GFile f, List<GFile> filesList) {
    for(int i = 0; i < filesList.size(); i++) {
      if(f != null && filesList.get(i).path.equals(f.path))
        return true;
    }

    return false;
  }


  /**
   * On a new thread, downloads srcUrl to folder.jpg inside dstFolder, then decodes it with a 16x16
   * Rect to check it is an image. If decoding gives null, the file is deleted and an info dialog
   * is shown; otherwise the bitmap is recycled, the view switches to "thumb" and the folder
   * reloads.
   */
  public void set_folder_icon(final GFile dstFolder, final String srcUrl) {
		D.w("dstFolder.path=" + dstFolder.path);

		new Thread(new Runnable() {
			@Override
			public void run() {
        GFile dstFile = dstFolder.getSubfile("folder.jpg");
				String dstPath = dstFile.path;

        download_file(srcUrl, dstFile.path);

				// Check if the downloaded file is an image by simply loading it as bitmap
				Bitmap bb = null;
				try {
          bb = BitmapLoader.getBitmapFromFile(dstPath, new Rect(0, 0, 16, 16));
				} catch(Throwable t) {
					t.printStackTrace();
	    		activity.handleException(t, false);
				}

				if(bb == null) {
		      // Download finished but file was not image => notify user and delete it
		      try {
            dstFile.delete();
					     } catch (Throwable t) {
		        t.printStackTrace();
	  	    }

        activity.runOnUiThread(new Runnable() {
          public void run() {
            DialogInfo.show(activity, activity.t(R.string.t_Attention), activity.t(R.string.t_alert_browser_invalid_address) + "\n\n" + activity.t(R.string.t_alert_browser_help_google));
  			  }});
				} else {
					// recycle the bitmap object and reload the folder
					bb.recycle();
          activity.runOnUiThread(new Runnable() {
            public void run() {
              setView("thumb");
              refresh();
  			    }});
				}
      }
    }).start();
  }

  /**
   * Download url on dstPath
   */
  protected void download_file(String srcPath, String dstPath) {
    D.w("srcPath=" + srcPath);
    D.w("dstPath=" + dstPath);

    try {
      URL imageUrl = new URL(srcPath);
      InputStream is = (InputStream) imageUrl.getContent();
      try {
        byte[] buf = new byte[8192];
        FileOutputStream fos = new FileOutputStream(dstPath);
        try {
          int r = 0;
          while((r = is.read(buf)) != -1)
              fos.write(buf, 0, r);
        } finally {
          fos.close();
        }
      } finally {
        is.close();
      }
    } catch(Throwable t) {
      t.printStackTrace();
    }
  }
	


	/**
	 * Adapter built in createView over the same items list, so changes to items appear after
	 * notifyDataSetChanged.
	 */
	public transient GridAdapter gridAdapter;
	
	transient AnyActivity activity;
	
  public transient FilenameComparator filenameComparator;
	
  /**
   * Shared with the adapter and filled by the dir processor; sorted in place by updateItems and
   * emptied by clearAllItems.
   */
  public List<GFile> items; // List of files shown in the list
  
  
	/**
	 * Stores the view id, gives it to the adapter, applies its column width and redraws; needs
	 * gridAdapter from createView.
	 */
	public void setView(String viewId) {
    viewType = viewId;
    gridAdapter.setViewType(viewId);
    
    updateViewType();
		// Making sure we notify any changes so listviews and gridview update
		notifyFilesListChanged(false, false);
	}
	
  /**
   * Creates the worker thread and the adapter, whose parent-click callback opens the item's parent
   * unless it is already dir and whose options click acts like a long press. The grid subclass
   * runs onFirstRefresh on its first positive width, calls onFocusedListener on ACTION_DOWN, and
   * passes any touch-handling exception to handleProcessError while consuming the event.
   */
  public View createView() {
  	if(activity == null)	
      throw new Error("invalid activity=" + activity);

    worker = new WorkerThread();
    worker.start();
		
		gridAdapter = new GridAdapter(
		        activity,
		        worker,
            items,
    new Runnable1<GFile>() {
      public void run(GFile item) {
        GFile parent = item.getParentFile();
        if(parent.isDir && !parent.path.equals(dir.path))
          open(parent);
      }},
    new GFileAdapter.OnOptionsItemClickListener() {
      public void onOptionsItemClick(int position) {
        processItemLongClick(position);
      }});
		gridAdapter.setGroupBy(_groupBy);
		
		updateShowFreeSpace();
		
    gridView = new StickyGridHeadersGridView(activity, null) {
      protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(w > 0 && !gridViewSizeChanged) {
          gridViewSizeChanged = true;
          onFirstRefresh();
        }
      }
      
      public boolean onTouchEvent(android.view.MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN && onFocusedListener != null)
          onFocusedListener.run();
        
        try {
          return super.onTouchEvent(event);
        } catch(Throwable t) {
            activity.handleProcessError(t);
            return true;
        }
      };
    };

    gridView.setDescendantFocusability(StickyGridHeadersGridView.FOCUS_AFTER_DESCENDANTS);
    
    gridView.setNumColumns(StickyGridHeadersGridView.AUTO_FIT);
    gridView.setVerticalSpacing(0);
    gridView.setHorizontalSpacing(0);
    
    final int padding = DIM.px(activity, 5f);
    gridView.setPadding(padding, padding, padding, padding);


    // Reset so updateViewType applies the column width to this new grid even when viewType is
    // unchanged.
    listViewType = null;
    updateViewType();
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, /* The AdapterView where the click happened. */
      View view,  /* The view within the AdapterView that was clicked (this will be a view provided by the adapter) */
      int position, /* The position of the view in the adapter.*/
      long id /* The row id of the item that was clicked. */
      ) {
        // Ignores positions outside items, which can change between layout and click.
        if(position < 0 || position >= items.size())
          return ;

        GFile item = items.get(position);
        
        // Entries whose path is "empty" are placeholders and do not react to clicks.
        if(item.path.equals("empty"))
        	return ;
        
        
        // In action mode a click toggles the item's selection, and removing the last selected item
        // closes the action mode.
        if(activity.gridActionModeActive) {
        	// Add/remove item to the markedItems list
        	D.w("");
        	
        	if(item.selected) {
        		item.selected = false;
        		activity.gridSelectedItems.remove(item);
        		if(activity.gridSelectedItems.size() == 0)
        			activity.closeActionMode(true);
        	} else {
        		item.selected = true;
        		if(activity.gridSelectedItems.indexOf(item) == -1)
        			activity.gridSelectedItems.add(item);
        	}
        	
        	if(onSelectedListener != null)
        		onSelectedListener.call();
          notifyFilesListChanged(/*for grid*/false, false);
        } else {
        	// Outside action mode the item is opened, then becomes the only selected item.
        	open(item);

        	
        	
        	// Deselect all other items
        	activity.deselectGridItems();

        	item.selected = true;
        	gridAdapter.notifyDataSetChanged();
        }
        
        updateActionBarTitleOnly();
      }
    });
    
    
    
    gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, /* The AdapterView where the click happened. */
      View view,  /* The view within the AdapterView that was clicked (this will be a view provided by the adapter) */
      int position, /* The position of the view in the adapter.*/
      long id /* The row id of the item that was clicked. */
      ) {
        return processItemLongClick(position);
      }
    });
    
    gridView.setAdapter(gridAdapter);
    
    return gridView;
  }
  
  /**
   * Reapplies the restored viewType to the adapter and column width.
   */
  @Override
  public void restoreState() {
    super.restoreState();
    
    setView(viewType);
  };
  
  /**
   * Starting a multi-select first deselects items in all tabs and forces this item to unselected,
   * so the toggle below always selects it. The action mode then follows whether gridSelectedItems
   * is empty. Returns true to consume the long press, or false for an invalid position.
   */
  boolean processItemLongClick(int position) {
    if(position < 0 || position >= items.size()) {
      A.sendNonFatalException(new Error("Invalid position=" + position + ", size=" + items.size()));
      return false;
    }

    GFile item = items.get(position);
    
    if(item.path.equals("empty"))
    	return true;
    
    
    if(!activity.gridActionModeActive) {
    	// Deselect all other items from all tabs if we are entering a multiselect state
    	activity.deselect(true);

      item.selected = false; // Make sure to put false temporary
    }

    if(item.selected) {
      item.selected = false;
      activity.gridSelectedItems.remove(item);
    } else {
      item.selected = true;
      if(activity.gridSelectedItems.indexOf(item) == -1)
        activity.gridSelectedItems.add(item);
    }


    if(activity.gridSelectedItems.size() == 0) {
    	if(activity.gridActionModeActive)
    		activity.setMultiSelectGrid(false);
    } else {
    	if(!activity.gridActionModeActive)
    		activity.setMultiSelectGrid(true);
    }
    
    if(onSelectedListener != null)
    	onSelectedListener.call();

    notifyFilesListChanged(/*for grid*/false, false);
    
    updateActionBarTitleOnly();
    
    
    return true;
  }


  /**
   * Opens the given item: switches to a process or app, opens a file or opens a folder
   */
  public void open(GFile item) {
    if(item.conType.equals("process")) {
      activity.switchToProcess(item.host, item.name);
      return ;
    }

    if(item.conType.equals("app")) {
      activity.switchToProcess(item.host, item.name);
      return ;
    }

    if(item.isFile()) {
      openFile(item, false, null, false);
      return ;
    }

    openFolderAndCloseSearch(item, null);
  }

	
	/**
	 * Opens the given folder, closing the search mode
	 */
	public void openFolderAndCloseSearch(final GFile item, Runnable2<AnyDocument, Throwable> onFinishedListener) {
		// Search is turned off without its own refresh, because openFolder loads the folder
		// anyway.
		if(searchOn)
			setSearchAndRefresh(false, false);

    openFolder(item, onFinishedListener);
	}
	
  private void openFolder(GFile item) {
    openFolder(item, null);
  }
	


  /**
   * Holds the folder and listener while the all-files permission is requested, because the result
   * arrives in onGetExternalStorageManagerPermissionFinished without them.
   */
  GFile getExternalStorageManagerPermission_param_item;
  transient Runnable2<AnyDocument, Throwable> getExternalStorageManagerPermission_param_onFinishedListener;
  
  
  /**
   * Asks for confirmation first; on refusal runs onRefusedRunnable, otherwise requests the
   * permission and sends the result to the activity's selected tab, so the tab that stored the
   * parameters must still be the selected one.
   */
  static void getExternalStorageManagerPermission(final BaseActivity activity, final Runnable onRefusedRunnable) {
    DialogConfirm.show(activity, null,  "To manage your files, you need to give permission.", "Give permission", "Cancel", new LIS.OnFinishedListener() {
      public void onFinished(boolean ok) {
        if(!ok)
          onRefusedRunnable.run();
        else {
          AH.getExternalStorageManagerPermission(activity,
            new AH.GetExternalStorageManagerPermissionListener() {
            public void onGetExternalStorageManagerPermission(BaseActivity callerActivity, boolean granted) {
              ((AnyActivity) callerActivity).getSelectedTab().onGetExternalStorageManagerPermissionFinished(granted);
            }});
        }
      }
    });
  }
  
  
	
	/**
	 * When denied, only the Computer root is still opened; any other stored folder stays unopened
	 * after the toast.
	 */
	void onGetExternalStorageManagerPermissionFinished(boolean granted) {
	    GFile item = getExternalStorageManagerPermission_param_item;
	    Runnable2<AnyDocument, Throwable> listener = getExternalStorageManagerPermission_param_onFinishedListener;
	    
    if(!granted) {
      activity.toast(activity.getString(R.string.t_Permission_not_granted));
      if(item == activity.dirComputer)
        openFolderHavingPermissions(item, listener);
    } else {
      openFolderHavingPermissions(item, listener);
    }
	}
	
  
	/**
	 * Drive items other than Applications need storage access: below API 30 the runtime read and
	 * write permissions are requested and the folder opens whatever the result; on API 30 and
	 * above, missing all-files access stores the request and shows the dialog, and a refusal still
	 * opens the folder.
	 */
	private void openFolder(final GFile item, final Runnable2<AnyDocument, Throwable> onFinishedListener) {
	  if(item == null)
      throw new Error("Invalid item=null");
	  
	  if(item.isDrive && item != activity.dirApplications) {
  	  if(Build.VERSION.SDK_INT < 30) { // Android 11
        activity.runWithPermissions(new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, new BaseActivity.OnPermissionsGrantedListener() {
          public void onPermissionsGranted(boolean granted, int[] grantResults) {
            if(!granted)
              AH.msg(activity, "Permission denied to access storage");
            openFolderHavingPermissions(item, onFinishedListener);
          }});
        return ;
  	  } else {
  	    if(!AH.isExternalStorageManager()) {
          getExternalStorageManagerPermission_param_item = item;
          getExternalStorageManagerPermission_param_onFinishedListener = onFinishedListener;
  	      getExternalStorageManagerPermission(activity, new Runnable() {
            public void run() {
              openFolderHavingPermissions(item, onFinishedListener);
            }});
          
          return ;
  	    }
  	  }
	  }

	  openFolderHavingPermissions(item, onFinishedListener);
	}
	
	
	/**
	 * Folder links are first replaced by their canonical target. dir, the tab name and icon are
	 * updated before the empty-path and readability checks, so a folder that cannot be listed
	 * still becomes the current dir. Any previous processor is cancelled, items are cleared,
	 * loading starts, and a new processor runs on its own thread.
	 */
	private void openFolderHavingPermissions(final GFile item, final Runnable2<AnyDocument, Throwable> onFinishedListener) {
    if(item != null && item.isFolderLink()) {
      openFolderHavingPermissions(item.getCanonicalFile(), onFinishedListener);
      return ;
    }
	  
    if(activity == null) {
      D.w("ERROR: document has been closed?");
      return ;
    }
    if(item == null) {
      AH.msg(activity, "Nothing to open");
      return ;
    }

		setCurDirVariable(item);
		
		name = dir.getName();
		iconResId = dir.iconResId;
		icon = dir.icon;
		
    
    activity.tabbedBaseAdapter.notifyDataSetChanged();
    activity.updatePredictiveBack();
		

    if(item.path.equals("")) {
      AH.msg(activity, "Path is empty");
      return ;
    }
		
    if(item != activity.dirApplications && !item.canRead()) {
      AH.msg(activity, "Access denied to " + item.getAbsolutePath());
      return ;
    }

		if(dirProcessorRunnable != null) {
			dirProcessorRunnable.cancel();
			dirProcessorRunnable = null;
		}
		
		clearAllItems();
		
		updateActionBarTitleOnly();
		


		updateOpening(true);
		
		folderStartedOpeningMs = System.currentTimeMillis();

		dirProcessorRunnable = activity.getNewDirProcessor(this, item, new Runnable2<AnyDocument, Throwable>() {
      public void run(AnyDocument td, Throwable err) {
        if(activity == null)
        	return;

        // Shows the error's message, or a generic folder access message when it has none, but
        // still finishes the load below.
        if(err != null) {
          AH.msg(activity, err.getMessage() != null ? err.getMessage() : F.t(activity, R.string.t_Error_accessing_X, F.tl(activity, R.string.t_Folder)));
        }

        // selectDir=true makes the finished listing scroll to and focus the child leading back to
        // _prevDir.
        notifyFilesListChanged(/*for grid*/false, true);
        updateActionBarTitleOnly();
        updateOpening(false);

        if(onFinishedListener != null)
          onFinishedListener.run(td, err);

        long ms = System.currentTimeMillis() - folderStartedOpeningMs;
      }
    });
    new Thread(dirProcessorRunnable).start();
	}

	/**
	 * Called each time a folder starts loading, from updateOpening(true).
	 */
	transient Action onDirChangeListener;

  transient public Runnable onFocusedListener;

  
  public void setOnDirChangeListener(Action onDirChangeListener) {
    this.onDirChangeListener = onDirChangeListener;
  }
  
  
  public transient Action onSelectedListener;
  
  
  transient protected Runnable onFirstAttachedListener;
  
  public void setOnSelectedListener(Action onSelectedListener) {
    this.onSelectedListener = onSelectedListener;
  }
	
	/**
	 * Copies the activity's free-space setting to the adapter; needs gridAdapter.
	 */
	private void updateShowFreeSpace() {
    gridAdapter.sett_show_free_space = activity.sett_show_free_space;
	}
  
  /**
   * Runs the deferred first load once and clears it, but only after settHasPPConsent is set;
   * otherwise the listener stays pending.
   */
  public void onFirstRefresh() {
    if(activity == null || !activity.app.settHasPPConsent)
      return;

    if(onFirstAttachedListener != null) {
      onFirstAttachedListener.run();
      onFirstAttachedListener = null;
    }
  }

  /**
   * Stores the activity and folder and sets the tab name and icon, but loads nothing; the first
   * load is deferred to onFirstAttachedListener, which applies savedView and opens dir when the
   * grid is first sized. A null dir throws.
   */
  public AnyDocument(final AnyActivity activity, final GFile dir, final String savedView,
      final Runnable2<AnyDocument, Throwable> onFinishedListener) {
  
  	if(dir == null)
  	  throw new Error("gFile=" + dir);

    this.activity = activity;
    this.dir = dir;

    notifyDirChanged();
    
    this.dir.connHolder = activity.defaultConHolder; // We set default connection holder
    
    items = new ArrayList<GFile>();
    
    
    onFirstAttachedListener = new Runnable() { public void run() {
      setView(savedView);
      openFolderAndCloseSearch(dir, onFinishedListener);
    }};
  }


  /**
   * Last distinct folder opened before dir, maintained by setCurDirVariable and used to pick the
   * item to focus after moving up.
   */
  protected GFile _prevDir = null;

  /**
   * Reapplies the free-space setting when the grid exists and reloads the folder only once consent
   * is given.
   */
  @Override
  public void applySettings() {
    if(gridAdapter != null)
      updateShowFreeSpace();
    
    if(activity.app.settHasPPConsent)
      refresh();
  }
  

  /**
   * Updates the grid column width for the current view type
   */
  public void updateViewType() {
    if(activity != null && /* because maybe called from outside the UI Thread first */AH.isUiThread()) {
      if(listViewType == null || !listViewType.equals(viewType)) {
        listViewType = viewType;
        final int columnWith = activity.getColumnWith(listViewType);
        gridView.setColumnWidth(columnWith);

      }
    }
  }
  
  /**
   * View type whose column width was last applied to the grid; null forces the next update.
   */
  String listViewType;
  
  transient WorkerThread worker;
  
	
  
  /**
   * Updates both the comparator and the adapter so sort order and section headers use the same
   * grouping, then redraws.
   */
  public void setGroupBy(String groupBy) {
    D.i("groupBy=" + groupBy);
    _groupBy = groupBy;
    filenameComparator.setGroupBy(groupBy);
    gridAdapter.setGroupBy(_groupBy);

    notifyFilesListChanged(false, false);
  }

  public void setSortBy(String sortBy) {
    D.i("sortBy=" + sortBy);

    _sortBy = sortBy;
    filenameComparator.setSortBy(sortBy);

    notifyFilesListChanged(false, false);
  }

  /**
   * Runs before createView: takes the activity, attaches the default connection holder to dir and
   * every item (connHolder is not restored with the rest of the state), and builds the comparator
   * from the saved group and sort keys.
   */
  @Override
  public View createContentView(ViewGroup viewGroup) {
    activity = getActivity();
    
    if(activity.defaultConHolder == null)
      throw new Error("Invalid activity.defaultConHolder=" + activity.defaultConHolder);

    this.dir.connHolder = activity.defaultConHolder;
    for(GFile item : items) {
        item.connHolder = activity.defaultConHolder;
    }
  
		filenameComparator = new FilenameComparator(_groupBy, _sortBy);
  	

  	return createView();
  }


  
  /**
   * Refreshes the tab title and icon resource from dir; does nothing when dir is null.
   */
  public void notifyDirChanged() {
  	// Refresh tab icon and title
    if(dir != null) {
      name = dir.getName();
      iconResId = dir.iconResId;
    }
  }

  @Override
  public String toString() {
    return super.toString() + ", dir=" + dir;
  }
  


}
