/*
 * Connects the menu items of a tabbed file-manager fragment to actions on the current tab (curTab)
 * and on the selected grid items. Each listenX method attaches a handler through listenMenuItem.
 * That handler logs a behavior event with a category and the command label, runs the action, and
 * sends any Throwable to handleProcessError. Most grid actions read gridSelectedItems.get(0),
 * close the action mode, and then hand off to curTab, a dialog or a system Intent, so at least one
 * item must be selected when they fire. Prompt callbacks return false for rejected input and true
 * otherwise.
 */
package com.zalvotec.AnyFileManager.activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.dialog.DialogConnection;
import com.zalvotec.AnyFileManager.dialog.FileDetailsDialog;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.helper.Constant;
import com.zalvotec.AnyFileManager.helper.Zip;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for the app's content fragments; subclasses register their menu items through the
 * listen methods below.
 */
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Fallback parent for "open location" when a selected item's parentPath is neither URL-like
	 * nor absolute.
	 */
	public GFile dirComputer;

	/**
	 * Starts as null and must be assigned before the root-library action runs, because that action
	 * inserts through it.
	 */
	public DB db = null;
	/**
	 * Search text field used by the search paste and select-all actions; it must be assigned
	 * before those actions fire.
	 */
	EditText abs__search_src_text;

	/**
	 * Select-all keeps this list in step with each item's selected flag and adds an item only if
	 * it is not already present.
	 */
	public List<GFile> gridSelectedItems = new ArrayList<GFile>(); // when grid is selected

	/**
	 * Starts at -1; the handlers here only log it.
	 */
	protected int curAllTabsIndex = -1;

	/**
	 * Grid actions log under the "file menu" category with a sampling frequency of 100 * 0.0001 =
	 * 0.01.
	 */
	protected MenuItem listenGridMenuItem(MenuItem menuItem, final String cmdInfo,  final Action onClick)
	{
		return listenMenuItem(menuItem, "file menu", cmdInfo, onClick, 100 * 0.0001f);
	}
	protected MenuItem listenGridEdit(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Edit", new Action()
		{
			@Override
			public void call()
			{
				// Opens the first selected item with Intent.ACTION_EDIT as the requested action.
				GFile file = gridSelectedItems.get(0);

				closeActionMode();

				curTab.openFile(file, false, Intent.ACTION_EDIT, false);
			}
		});
	}
	protected MenuItem listenGridExtract(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Extract", new Action()
		{
			@Override
			public void call()
			{
				GFile file = gridSelectedItems.get(0);

				closeActionMode();

				// Extraction works only for items backed by a local file; items with a null file
				// get a message instead.
				if(file.file != null)
				{
					Zip zip = new Zip();
					zip.unzipFile(file.file, curTab.ct, curTab);
				}
				else msg("Unzip for network archives not yet available");
			}
		});
	}

	protected MenuItem listenGridMultiscreenAdd(MenuItem menuItem)	{
		return listenGridMenuItem(menuItem, "MultiscreenAdd File", new Action()
		{
			@Override
			public void call()
			{
				D.w("activeTabIndex=" + curAllTabsIndex);
				// Clears the selected flag on every item of the current tab, then opens a tab for
				// each selected entry.
				for (GFile f : curTab.items)
					f.selected = false;

				for (GFile f : gridSelectedItems)
				{
					D.w("listenMultiscreenAdd f.path=" + f.path);
					// Only directories open a new tab, each with an empty name and its own path;
					// plain files are skipped.
					if(f.isDir)
						addNewDocAndTab("", f.path, false, false, true);
				}

				closeActionMode();
			}
		});
	}


	protected MenuItem listenGridOpenWith(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Open With", new Action()
		{
			@Override
			public void call()
			{
				GFile file = gridSelectedItems.get(0);

				closeActionMode();

				curTab.openFile(file, true, null, false);
			}
		});
	}

	protected MenuItem listenGridOpenLocation(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Properties", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				final GFile selected = gridSelectedItems.get(0);
				final GFile parent;


				if(selected.parentPath.indexOf("://") > -1 || selected.parentPath.startsWith("/"))
					parent = selected.getParentFile();
				else parent = dirComputer;

				D.w("selected.parentPath=" + selected.parentPath);
				D.w("parent.path=" + parent.path);

				// Opens the parent in a new tab with the current view type; once the document
				// loads without error, the callback scrolls to the original item and selects it.
				addNewDocAndTab(parent.name, parent.path, true, false, true, curTab.viewType, new Runnable2<AnyDocument, Throwable>()
				{
					@Override
					public void run(AnyDocument document, Throwable e)
					{
						D.w("e=" + e);
						if(e == null)
							document.scrollToAndSelect(selected.path);
					}
				});

				closeActionMode();

			}
		});
	}

	protected MenuItem listenGridProperties(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Properties", new Action()
		{
			@Override
			public void call()
			{


				// Shows the details dialog for the first selected item only.
				FileDetailsDialog.show(ct, gridSelectedItems.get(0));

				closeActionMode();					}
		});
	}

	protected MenuItem listenGridProcessProperties(MenuItem menuItem)	{
		return listenGridMenuItem(menuItem, "Properties File", new Action()
		{
			@Override
			public void call()
			{
				D.w("activeTabIndex=" + curAllTabsIndex);
				closeActionMode();
				// Passes the item's host value to the installed-app details screen.
				showInstalledAppDetails(gridSelectedItems.get(0).host);
			}
		});
	}

	protected MenuItem listenGridRename(MenuItem menuItem)	{	return listenGridMenuItem(menuItem, "Rename", new Action()		{
			@Override	public void call()	{
				final GFile mItem = gridSelectedItems.get(0);
				closeActionMode();
				// Library items are renamed through renameLibraryItem. A connection with a
				// non-empty id reopens its connection dialog with the last flag false. Everything
				// else gets a prompt filled in with the current name.
				if(mItem instanceof LibraryGFile)
					renameLibraryItem(mItem);
				else if(mItem.isConnection)
				{
					if (mItem.id.length() > 0)
						DialogConnection.show(AnyFragment.this, "", "", mItem.id, false);
				}
				else
				{
					if (mItem == null)
						return;
					DialogPrompt.show(ct,
							t(R.string.t_dialog_file_rename_title),
							mItem.name,
							new Function1<Boolean, String>()
							{
								public Boolean run(String newFileName)
								{
									GFile oldFile = mItem;
									GFile parent = oldFile.getParentFile();
									// Names that match except for case count as no change:
									// "Photo.JPG" to "photo.jpg" closes the prompt without
									// renaming.
									if (newFileName.equalsIgnoreCase(oldFile.name)) return true;
									if (newFileName.length() == 0)
									{
										msg(t(R.string.t_Please_fill_in_the_X,
												t(R.string.t_Name)));
										return false;
									}

									GFile newFile = parent.getSubfile(newFileName);
									String newPath = newFile.path;
									D.w("newFile=" + newFile);
									// The existence check runs only when the new file's conType is
									// empty; other items go straight to renameTo.
									if (newFile.conType.length() == 0 && newFile.exists())
									{
										AH.msg(activity, "A file with the same name already exists here");
									}
									else
									{
										try {
											// Renames to the full path built by parent.getSubfile.
											// The refresh and each message are sent through
											// runOnUiThread so they run on the UI thread.
											boolean success = mItem.renameTo(newPath);

											if (success) {
												((AnyActivity) activity).runOnUiThread(new Runnable() {
													@Override public void run() {
														curTab.refresh();
													}
												});
											} else {
												((AnyActivity) activity).runOnUiThread(new Runnable() {
													@Override public void run() {
														AH.msg(ct, "Moving file failed");
													}
												});
											}

										} catch (final Throwable ex) {
											((AnyActivity) activity).runOnUiThread(new Runnable() {
												@Override public void run() {
													AH.msg(ct, ex.getLocalizedMessage());
												}
											});
										} // end catch
									}
									// Returns true after any attempt, including a failed rename
									// and the name-already-exists case.
									return true;
								}
							}
					);
				}
			}
		});
	}

	protected MenuItem listenGridSelectAll(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "SelectAll File", new Action()
		{
			@Override
			public void call()
			{
				// Counts newly selected items to decide the toggle. With 5 items and 2 already
				// selected, 3 are marked and changed is 3. With all 5 selected, changed stays 0
				// and the branch below clears them all.
				int changed = 0;
				for(int i = 0; i <curTab.items.size(); i++)
				{
					GFile f = curTab.items.get(i);
					if(!f.selected)
					{
						f.selected = true;
						if(gridSelectedItems.indexOf(f) == -1) gridSelectedItems.add(f);
						changed++;
					}
				}
				// everything was already selected: toggle to deselect all
				if(changed == 0)
				{
					for (int i = 0; i < curTab.items.size(); i++)
					{
						GFile f = curTab.items.get(i);
						f.selected = false;
						gridSelectedItems.remove(f);
					}
				}
				// Redraws the list, notifies any selection listener, then refreshes only the
				// action bar title.
				curTab.notifyFilesListChanged(false, false);

				if(curTab.onSelectedListener != null)
					curTab.onSelectedListener.call();

				updateActionBarTitleOnly();	}
		});
	}

	protected MenuItem listenGridSetDefaultApp(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Set Default App", new Action()
		{
			@Override
			public void call()
			{
				// The last openFile argument is true here, unlike the Edit and Open With actions.
				GFile file = gridSelectedItems.get(0);

				closeActionMode();

				curTab.openFile(file, false, null, true);
			}
		});
	}
	protected MenuItem listenGridSetFolderIcon(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Set Folder Icon", new Action()
		{
			@Override
			public void call()
			{
				GFile file = gridSelectedItems.get(0);

				// The icon popup is shown before the action mode closes.
				showBrowseResourcePopup(file);

				closeActionMode();
			}
		});
	}

	protected MenuItem listenGridShare(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Share", new Action()
		{
			@Override
			public void call()
			{
				GFile file = gridSelectedItems.get(0);

				// The MIME type comes from the first selected item only, and is also used when
				// several items are shared.
				String mimeType =Constant.getMIMEType(file);

				// One item is sent with ACTION_SEND; several go as a list of Uris with
				// ACTION_SEND_MULTIPLE. Both grant the receiver read permission on the Uris.
				if (gridSelectedItems.size() == 1){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, file.getUri(activity));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setType(mimeType);
					startActivity(intent);
				}
				else{
					ArrayList<Uri> uriList = new ArrayList<>();
					for (GFile f : gridSelectedItems) {
						uriList.add(f.getUri(activity));
					}
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setType(mimeType);
					startActivity(intent);
				}

				closeActionMode();
			}
		});
	}

	protected MenuItem listenGridUninstal(MenuItem menuItem){
		return listenGridMenuItem(menuItem, "Uninstal", new Action()
		{
			@Override
			public void call()
			{
				D.w("activeTabIndex=" + curAllTabsIndex);


				closeActionMode();
				// Starts uninstalling the package named by the first selected item's host.
				uninstallProcess(gridSelectedItems.get(0).host);
			}
		});
	}

	/**
	 * Shared click wiring. A null eventAction skips analytics. Exceptions from both analytics and
	 * the action are caught. The handler always returns true so the click counts as consumed, and
	 * the same menuItem is returned for chaining.
	 */
	protected MenuItem listenMenuItem(MenuItem menuItem, final String eventAction, final String eventLabel, final Action action, final float eventSamplingFrequency)
	{
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				try
				{
					if(eventAction != null)
						A.sendBehaviorEvent(eventAction, eventLabel, false, eventSamplingFrequency);
					action.call();
				}
				catch(Throwable t) {
					handleProcessError(t);
				}
				return true;
			}
		});
		return menuItem;
	}

	/**
	 * Main-menu actions log under "main menu" with the same 0.01 sampling frequency.
	 */
	protected MenuItem listenMainMenuItem(MenuItem menuItem, final String cmd,  final Action onClick)
	{
		return listenMenuItem(menuItem, "main menu", cmd, onClick, 100 * 0.0001f);
	}

	protected MenuItem listenNewConnection(MenuItem menuItem){
		return listenGridMenuItem(menuItem, "New Connection", new Action()
		{
			@Override
			public void call()
			{
				// Opens an empty connection dialog with an empty id and the last flag true, unlike
				// the rename path.
				DialogConnection.show(AnyFragment.this, "", "", "", true);
			}
		});
	}

	protected MenuItem listenNewFolder(MenuItem menuItem)	{	return listenGridMenuItem(menuItem, "New Folder", new Action()		{
		@Override	public void call() {
			D.w("");
			DialogPrompt.show(ct,
					t(R.string.t_dialog_create_folder_title),
					"New folder",
					new Function1<Boolean, String>()
					{
						public Boolean run(String folderName)
						{
							// Trims the name first, so "   " is rejected as empty.
							folderName = folderName.trim();
							if (folderName.length() == 0)
							{
								msg(t(R.string.t_Please_fill_in_the_X,
										t(R.string.t_Name)));
								return false;
							}

							D.w("curTab.getDir().path=" + curTab.getDir().path);
							// getWritableFolder may return null for the current directory, in
							// which case nothing is created.
							GFile dstFolder = getWritableFolder(curTab.getDir());
							D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
							if (dstFolder == null)
							{
								msg(R.string.t_Can_not_save_here);
								return false;
							}
							else
							{
								// Joins the folder path and name by plain concatenation with no
								// separator added: "/sdcard/Docs/" + "New" gives
								// "/sdcard/Docs/New".
								String targetPath = dstFolder.path + folderName;
								GFile newFolder = newGFile(targetPath);
								curTab.createFolder(newFolder);
							}
							return true;
						}
					}
			);
		}
	});	}



	protected MenuItem listenNewRootLibrary(MenuItem menuItem){	return listenGridMenuItem(menuItem, "New Root Library", new Action()	{	@Override	public void call()	{
		DialogPrompt.show(ct, "Create a library", "New Library", new Function1<Boolean, String>() {
			public Boolean run(String input)
			{
				input = input.trim();
				if (input.length() == 0)
				{
					msg("Please fill in the name.");
					return false;
				}
				ContentValues cv = new ContentValues();
				cv.put(DB.ColLibraries.name_parent_id, 0);
				cv.put(DB.ColLibraries.name_level, 0);
				cv.put(DB.ColLibraries.name_name, input);
				cv.put(DB.ColLibraries.name_path, "library://" + input);
				cv.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
				db.insert("libraries", cv);

				// Reloads the library lists so the new row appears before the confirmation
				// message.
				updateLibraryLists();

				msg(R.string.t_Library_created);
				return true;
			}
		});
	}
	});	}

	protected MenuItem listenGroupName(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Group Name", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				// Grouping keys passed to setGroupBy: "name", "parent", "size" and "type".
				curTab.setGroupBy("name");
			}
		});
	}

	protected MenuItem listenGroupParent(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Group Parent", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				curTab.setGroupBy("parent");
			}
		});
	}

	protected MenuItem listenGroupSize(MenuItem menuItem)	{
		return listenGridMenuItem(menuItem, "Group Size", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				curTab.setGroupBy("size");
			}
		});
	}

	protected MenuItem listenGroupType(MenuItem menuItem){
		return listenGridMenuItem(menuItem, "Group Type", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				curTab.setGroupBy("type");
			}
		});
	}


	protected MenuItem listenNewTextFile(MenuItem menuItem)	{
		return listenGridMenuItem(menuItem, "New Text File", new Action()
		{
			@Override
			public void call()
			{
				DialogPrompt.show(ct,
						t(R.string.t_dialog_new_txt_title),
						t(R.string.t_dialog_new_txt_name),
						new Function1<Boolean,String>()
						{
							public Boolean run(String filename)
							{
								// An empty name is rejected with no message, and unlike folder
								// names it is not trimmed.
								if(filename.length() == 0) return false;
								GFile dstFolder = getWritableFolder(curTab.getDir());
								D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
								if (dstFolder == null)
								{
									msg(R.string.t_Can_not_save_here);
									return false;
								}
								else
								{
									// The new file is placed inside the writable folder through
									// getSubfile rather than by string concatenation.
									GFile f = dstFolder.getSubfile(filename);
									curTab.createTxtFile(f);
								}

								return true;
							}
						}
				);
			}
		});
	}

	protected MenuItem listenPaste(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Paste", new Action()
		{
			@Override
			public void call()
			{
				processFiles();
			}
		});
	}

	protected MenuItem listenRefresh(MenuItem menuItem)
	{
		return listenMainMenuItem(menuItem, "Refresh", new Action()
		{
			@Override
			public void call()
			{
				// Does nothing when no tab is active.
				if(curTab != null)
					curTab.refresh();
			}
		});
	}

	protected MenuItem listenSearchCopy(MenuItem menuItem)
	{
		return listenMainMenuItem(menuItem, "Cancel", new Action()
		{
			@Override
			public void call()
			{
				GFile current = curTab.getDir();
				// Uses the android.text ClipboardManager to copy the current directory's path as
				// plain text.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(current.path);

				msg("File path address copied to clipboard");
			}
		});
	}

	protected MenuItem listenSearchPaste(MenuItem menuItem)
	{
		return listenMainMenuItem(menuItem, "Cancel", new Action()
		{
			@Override
			public void call()
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Replaces the search field's content with the clipboard text.
				abs__search_src_text.setText(clipboard.getText());
			}
		});
	}

	protected MenuItem listenSearchSelectAll(MenuItem menuItem)
	{
		return listenMainMenuItem(menuItem, "Cancel", new Action()
		{
			@Override
			public void call()
			{
				// The second selectAll runs 500 ms later on the field's own queue.
				abs__search_src_text.selectAll();
				// select again after a delay so the selection survives focus changes
				abs__search_src_text.postDelayed(new Runnable()
				{
					public void run() {
						abs__search_src_text.selectAll();
					}
				}, 500);
			}
		});
	}

	protected MenuItem listenSettings(MenuItem menuItem)
	{
		return listenMainMenuItem(menuItem, "Settings", new Action()
		{
			@Override
			public void call()
			{
				// Assumes the hosting activity is an AnyActivity.
				AnyActivity aa = (AnyActivity) activity;
				aa.openSettings();
			}
		});
	}

	/**
	 * Sidebar actions log under "sidebar menu" with the same 0.01 sampling frequency.
	 */
	protected MenuItem listenSidebarMenuItem(MenuItem menuItem, final String cmd,  final Action onClick)
	{
		return listenMenuItem(menuItem, "sidebar menu", cmd, onClick, 100 * 0.0001f);
	}

	protected MenuItem listenSortName(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Sort Name", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				// Sort keys passed to setSortBy: "name", "parent" and "size".
				curTab.setSortBy("name");
			}
		});
	}

	protected MenuItem listenSortParent(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Sort Parent", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				curTab.setSortBy("parent");
			}
		});
	}

	protected MenuItem listenSortSize(MenuItem menuItem)
	{
		return listenGridMenuItem(menuItem, "Sort Size", new Action()
		{
			@Override
			public void call()
			{
				D.w("");
				curTab.setSortBy("size");
			}
		});
	}

}
