/*
 * Fills an AnyDocument's item list, off the UI thread, with the entries of the directory being
 * opened: launchable apps, saved network connections, the device view of drives, libraries and
 * apps, a library view, or a plain folder listing. run() picks one open method by comparing the
 * directory with the activity's special entries, and each method appends entries through addItem,
 * which locks doc.items and drops additions once the task is interrupted or canceled. If nothing
 * was added, a placeholder entry is appended. The finished listener is then posted to the UI
 * thread with null on success or the caught throwable, but not once cancellation has been seen.
 */
package com.zalvotec.AnyFileManager.document;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Consults the file system and populates file listing
 */
public class DirProcessorRunnable implements Runnable {

    /**
     * Extension whitelists: the image list filters the camera subfolders in openLibrary, and all
     * three are returned by getLibraryNativeExtentions for their library.
     */
    public static final String[] nativeImagesExtentions = {"jpg", "jpeg", "gif", "png", "bmp", "webp"};
    public static final String[] nativeAudioExtentions  = {"3gp", "mp4", "m4a", "aac", "ts", "flac", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "mkv", "wav"};
    public static final String[] nativeVideosExtentions = {"3gp", "mp4", "ts", "webm", "mkv"};

    protected Context ct;
    protected Activity activity;
    protected AnyDocument doc;
    protected AnyActivity frag;
    protected GFile dir;
    /**
     * Written by cancel() from another thread and read by the worker in isInterrupted(), so it is
     * volatile.
     */
    protected volatile boolean canceled;
    Runnable2<AnyDocument, Throwable> onFinishedListener;

    /**
     * A search started from the computer view runs over frag.driveSystem instead, when one is set;
     * otherwise the given dir is listed as is.
     */
    public DirProcessorRunnable(AnyDocument d, GFile dir, Runnable2<AnyDocument, Throwable> onFinishedListener) {
        this.activity = d.activity;
        this.ct = d.activity;
        this.doc = d;
        this.frag = d.activity;
        this.onFinishedListener = onFinishedListener;
        this.dir = d.searchOn && dir.equals(frag.dirComputer) && frag.driveSystem != null ? frag.driveSystem : dir;
    }

    @Override
    public void run() {
        try {
            // The applications and network entries are matched by identity, the computer entry by
            // equals; the LibraryGFile test must come before the plain folder fallback, which
            // catches everything else.
            if (dir == frag.dirApplications)
                openApplications();

            else if (dir == frag.dirNetwork)
                openNetwork();

            else if (dir.equals(frag.dirComputer))
                openDevice();

            else if (dir instanceof LibraryGFile)
                openLibrary(dir);

            else openFolder(dir);

            // Gives every listing at least one entry, for example an app list with no launchable
            // packages.
            if (doc.items.size() == 0)
                addEmptyItem(dir);

            // A canceled run adds nothing more and does not notify the listener.
            if (!isInterrupted())
                onFinished(null);

        } catch(Throwable t) {
            t.printStackTrace();
            // On failure after cancellation the listener is not called, so the caller only hears
            // about errors of live runs.
            if (isInterrupted() || dir == null)
                return;
            // An error entry is appended before the listener gets the throwable, so the list shows
            // why it is short.
            if (doc.activity != null && dir != null)
                addItem(new GFile("empty", false, F.t(ct, R.string.t_Error_accessing_X, F.tl(ct, R.string.t_Folder)), dir.path, doc.activity.defaultConHolder));
            onFinished(t);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void onFinished(final Throwable t) {
       // The listener touches the UI, so it is always posted to the activity's UI thread rather
       // than run on the worker.
       activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onFinishedListener != null)
                    onFinishedListener.run(doc, t);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    // memory

    protected void openMemory() {
        // One entry per running process, built by frag.getProcessGFile from its name and pid; a
        // null process list adds nothing.
        ActivityManager am = frag.actMan;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) {
            int len = procs.size();
            for(int i = 0; i < len; i++) {
                ActivityManager.RunningAppProcessInfo p = procs.get(i);
                addItem(frag.getProcessGFile(p.processName, p.pid));
            }
        }
    }

    // applications

    protected void openApplications() {
        PackageManager pm = frag.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        if (packs != null)
            for(int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);
                Intent i2 = pm.getLaunchIntentForPackage(p.packageName);
                // Only packages that have a launch intent get an entry; services and libraries
                // without one are left out.
                if (i2 != null) // it is launchable
                    addItem(new AppGFile(ct, pm, p, frag.defaultConHolder));
            }
    }

    /**
     * Sets the library entry's info text to the file count and total size reported by the media
     * index. Pictures counts only images over 640x480, and Downloads is queried only when its
     * collection URI exists (Android Q and later).
     */
    protected void setLibComment(GFile libFile) {
        if (libFile.host.equals(DB.LIBRARY.Pictures)) {
            getSystemDatabaseSize(libFile, EXTERNAL_CONTENT_URI_Images, largeImagesCondition);
        }
        if (libFile.host.equals(DB.LIBRARY.Music)) {
            getSystemDatabaseSize(libFile, EXTERNAL_CONTENT_URI_Audio, null);
        }
        if (libFile.host.equals(DB.LIBRARY.Videos)) {
            getSystemDatabaseSize(libFile, EXTERNAL_CONTENT_URI_Video, null);
        }
        if(libFile.host.equals(DB.LIBRARY.Downloads) && EXTERNAL_CONTENT_URI_Downloads != null) {
            getSystemDatabaseSize(libFile, EXTERNAL_CONTENT_URI_Downloads, null);
        }
        if (libFile.host.equals(DB.LIBRARY.Documents)) {
            getSystemDatabaseSize(libFile, EXTERNAL_CONTENT_URI_Documents, documentsCondition);
        }
    }

    // Device

    protected void openDevice() {
        List<GFile> libItems = new ArrayList<>();

        // The device view always uses the default view type, whatever view the previous folder
        // used.
        doc.setView(frag.defaultView);
        frag.updateDrivesAndSidebarItems();

        int groupIdx = 0;

        // Drives get group 1, libraries group 2 and the applications entry group 3; sortIndex
        // keeps counting across drives and libraries, so with 2 drives and 3 libraries the
        // libraries get indexes 2 to 4.
        for(int i = 0; i < frag.mDrives.size(); i++) {
            GFile d = frag.mDrives.get(i);
            d.groupIndex = 1;
            d.sortIndex = groupIdx++;
            // In a modal mode the applications entry is left out even if it appears among the
            // drives.
            if (frag.app.modal != AnyActivity.Modal.NONE && d == frag.dirApplications)
                continue;
            addItem(d);
        }

        // add libraries
        frag.updateLibraryItems(libItems, frag.defaultConHolder, 0, false, null, 0);
        for (int i = 0; i < libItems.size(); i++) {
            GFile x = libItems.get(i);
            setLibComment(x);
            x.groupIndex = 2;
            x.sortIndex  = groupIdx++;
            addItem(x);
        }

        if (frag.app.modal == AnyActivity.Modal.NONE) {
            // The same dirApplications object is reused on every visit, so its selection is
            // cleared before it is listed again.
            frag.dirApplications.selected = false;
            addItem(frag.dirApplications);
            frag.dirApplications.groupIndex = 3;
        }
    }

    // Network

    public void openNetwork() {
        frag.reloadConnections();

        for(int i = 0; i < frag.mConnections.size(); i++) {
            ConnectionData cd = frag.mConnections.get(i);
            String u = cd.conType + "://" + cd.host + File.separator;

            GFile c = new GFile(u, false, frag.defaultConHolder);
            c.id       = cd.id;
            c.setIsConnection(true);
            c.conType = cd.conType;
            c.name    = cd.host;
            c.iconResId  = R.attr.computerIcon;

            addItem(c);
        }
    }

    // Library

    public static List<GFile> getLibraryUserFolders(AnyActivity ctx, GFile libDir) {
        List<GFile>  ret = new ArrayList<>();

        String libId = libDir.id;
        // An empty library id is queried as parent 0.
        if (libId.length() == 0) libId = "0";

        Cursor cur = ctx.db.query("SELECT * FROM libraries WHERE parent_id=" + libId + " and type in (" + DB.TYPE.FOLDER + ", " + DB.TYPE.SYSTEM_FOLDER + ") ORDER BY type, order_id asc, id asc", false);
        // An empty cursor fails moveToFirst, so the loop is skipped and an empty list is returned;
        // the cursor is closed in both cases.
        if (cur.moveToFirst() && cur.getCount() > 0)
            do {
                int lib_id = cur.getInt(DB.ColLibraries.index_id);
                String iconId = cur.getString(DB.ColLibraries.index_icon);
                int res_id = F.getIconAttrId(ctx, iconId);
                String name = cur.getString(DB.ColLibraries.index_name);
                String path = cur.getString(DB.ColLibraries.index_path);
                int level = cur.getInt(DB.ColLibraries.index_level);
                // Falls back to the generic folder icon when the stored icon name resolves to
                // attribute id 0.
                GFile x = new GFile(path, ctx.isOnSecondaryStorage(path), name, true, ctx.defaultConHolder, false, res_id == 0 ? R.attr.folderIcon : res_id);
                D.w("it.conType=" + x.conType);
                x.id = String.valueOf(lib_id);
                x.level = level;
                ret.add(x);
            } while(cur.moveToNext());
        cur.close();

        return ret;
    }

    /**
     * Builds a library view in layers: the contents of the user's library folders (group 1), for
     * Pictures the camera subfolders (group 3), the matching public media folder (group 4 for
     * Pictures, 3 otherwise) and finally indexed media files (group 5 or 4). Folders whose
     * contents are listed are collected in ret, and indexed files directly inside them are skipped
     * so they don't appear twice.
     */
    protected void openLibrary(GFile dir) throws Exception {
        int groupIdx = 2;
        String viewType = frag.defaultView;
        // Pictures always opens as thumbnails; other libraries use the default view, and the view
        // is changed only when it differs.
        if (dir.host.equals(DB.LIBRARY.Pictures))
            viewType = "thumb";
        if (!viewType.equals(doc.viewType))
            doc.setView(viewType);

        List<GFile> ret  = new ArrayList<>();

        List<GFile> subLibDirs = getLibraryUserFolders(frag, dir);
        for(GFile subDir : subLibDirs) {
            D.w("#1# folder=" + subDir.path);
            ret.add(subDir);
            // Lists the folder's contents, folders included, with no placeholder and no error if
            // it is unreadable; the folder itself is only recorded in ret.
            this.openFolder(subDir, false, true, false, null, null, null, 1, false);
        }

        String systemDirType = getSystemDirType(dir);
        if (systemDirType != null) {
            GFile libDir;
            File jpf;

            // Pictures: also list the camera folders
            if (dir.host.equals(DB.LIBRARY.Pictures)) {
                // The two steps lift the public folder's group from 2 to 4, past the camera
                // subfolders in group 3; other libraries get 3.
                groupIdx += 1;
                jpf = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (jpf.exists()) {
                    File[] jps = jpf.listFiles();
                    boolean onSD = frag.isOnSecondaryStorage(jpf.getAbsolutePath());
                    if (jps != null)
                    for(File f:jps)
                        if (f.isDirectory() && !f.isHidden()) {
                            GFile subDir = new GFile(f, onSD, frag.defaultConHolder);
                            ret.add(subDir);
                            // Only image files from each camera subfolder, in reverse comparator
                            // order, with sortIndex following insertion order.
                            this.openFolder(subDir, false, false, false, null, null, nativeImagesExtentions, 3, true);
                        }
                }
                groupIdx += 1;
            } else
                groupIdx += 1;

            // Media directories
            jpf = Environment.getExternalStoragePublicDirectory(systemDirType);
            libDir = new GFile(jpf, frag.isOnSecondaryStorage(jpf.getAbsolutePath()), frag.defaultConHolder);
            // The public media folder is listed only if it exists and isn't already one of the
            // user's library folders.
            if (libDir.exists() && !itemExists(ret, libDir)) {
                ret.add(libDir);
                this.openFolder(libDir, false, true, false, null, null, null, groupIdx, false);
            }
            groupIdx += 1;

            // Latest files from the media index

            if (dir.host.equals(DB.LIBRARY.Pictures))
                addIndexedFiles(getIndexedFilesCursor(EXTERNAL_CONTENT_URI_Images, null, largeImagesCondition), ret, groupIdx, frag.dirPictures, "Images", null);

            if (dir.host.equals(DB.LIBRARY.Music))
                addIndexedFiles(getIndexedFilesCursor(EXTERNAL_CONTENT_URI_Audio, null, null), ret, groupIdx, frag.dirMusic, "Audio", null);

            if (dir.host.equals(DB.LIBRARY.Videos))
                addIndexedFiles(getIndexedFilesCursor(EXTERNAL_CONTENT_URI_Video, null, null), ret, groupIdx, frag.dirVideos, "Video", null);

            if(dir.host.equals(DB.LIBRARY.Downloads) && EXTERNAL_CONTENT_URI_Downloads != null)
                addIndexedFiles(getIndexedFilesCursor(EXTERNAL_CONTENT_URI_Downloads, null, null), ret, groupIdx, frag.dirDownloads, "Downloads", null);

            if (dir.host.equals(DB.LIBRARY.Documents))
                addIndexedFiles(getIndexedFilesCursor(EXTERNAL_CONTENT_URI_Documents, null, documentsCondition), ret, groupIdx, frag.dirDocuments, "Documents", null);
        }
    }

    // System libraries

    public String[] getLibraryNativeExtentions(GFile dir) {
        if (dir.host.equals(DB.LIBRARY.Pictures))
            return nativeImagesExtentions;

        if (dir.host.equals(DB.LIBRARY.Music))
            return nativeAudioExtentions;

        if (dir.host.equals(DB.LIBRARY.Videos))
            return nativeVideosExtentions;

        return null;
    }

    /**
     * Appends indexed files in cursor order, so sortIndex 0 is the newest file given the
     * date_added descending sort; a null cursor adds nothing. When parentCustom is set, parentName
     * defaults to its host.
     */
    protected void addIndexedFiles(Cursor lib, List<GFile> ret, int groupIndex, GFile parentCustom, String parentName, Integer limit) {
        if (lib != null) {
            int si = 0;
            List<GFile> files = getIndexedFiles(lib, ret, limit);
            for(GFile f : files) {
                f.groupIndex = groupIndex;
                f.sortIndex  = si++;
                if (parentCustom != null) {
                    if (parentName != null) f.parentName = parentName;
                    else                    f.parentName = parentCustom.host;
                    f.parentCustom = parentCustom;
                }
                addItem(f);
            }
        }
    }

    /**
     * Reads file paths from the DATA column and keeps those still on disk as regular files, up to
     * limit accepted files when limit is set; the cursor is always closed here.
     */
    protected ArrayList<GFile> getIndexedFiles(Cursor lib, List<GFile> excluded, Integer limit) {
        ArrayList<GFile> ret = new ArrayList<>();
        if (lib != null) {
            if (lib.moveToFirst()) {
                int fnIndex1 = lib.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                int count = 0;
                do {
                    String fn = lib.getString(fnIndex1);
                    File f = new File(fn);
                    // Indexed files are skipped when their parent folder is already in the
                    // excluded list, and during a search when their name lacks the query.
                    if (f.isFile() && f.exists() && (excluded == null || !itemExists(excluded, f.getParent()))
                            && (!doc.searchOn || f.getName().contains(frag.getSearchQuery()))) {
                        GFile x = new GFile(f, frag.isOnSecondaryStorage(f.getAbsolutePath()), frag.defaultConHolder);
                        ret.add(x);
                        count++;
                    }

                    // Checked after every row, so cancellation or the limit stops the scan without
                    // reading the rest of the cursor.
                    if (isInterrupted() || (limit != null && count >= limit))
                        break;

                } while(lib.moveToNext());
            }
            lib.close();
        }
        return ret;
    }

    /**
     * A limit of zero or less returns null, which addIndexedFiles treats as no files. The limit is
     * appended to the sort clause, for example limit 20 gives "date_added desc LIMIT 20".
     */
    protected Cursor getIndexedFilesCursor(Uri contentVolumeUri, Integer limit, String optionalCondition) {
        if (limit != null && limit <= 0)
            return null;

        Cursor cur = frag.getContentResolver().query(contentVolumeUri,
                new String[] {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Audio.Media.DATE_ADDED}, //_id, _data, date_added
                optionalCondition, null, "date_added desc" + (limit != null && limit > 0 ? " LIMIT " + limit : ""));
        return cur;
    }

    protected boolean itemExists(List<GFile> existent, GFile item) {
        return itemExists(existent, item.getAbsolutePath());
    }

    /**
     * Exact string match on absolute paths with a linear scan, so each lookup costs one pass over
     * the list.
     */
    protected boolean itemExists(List<GFile> existent, String itemPath) {
        for(GFile x:existent)
            if (x.getAbsolutePath().equals(itemPath))
                return true;
        return false;
    }

    /**
     * Counts and sums sizes of media-index rows with a MIME type, narrowed by the optional filter,
     * and stores the summary in libDir.info; any failure is printed and leaves info unchanged.
     */
    protected void getSystemDatabaseSize(GFile libDir, Uri contentVolumeUri, String additionalFilter) {
        try {
            ContentResolver cf = frag.getContentResolver();

            String[] projection = { MediaStore.Files.FileColumns.SIZE };
            String selection = MediaStore.Files.FileColumns.MIME_TYPE + " is not null";
            if (additionalFilter != null) selection += " and " + additionalFilter;
            Cursor cur = cf.query(contentVolumeUri, projection, selection, null, null);
            // The count comes from the cursor before iteration, so it includes rows whose SIZE
            // value adds nothing to the total.
            long count = cur.getCount();
            long dbSize = 0;
            while (cur.moveToNext())
                dbSize += DB.getLong(cur, MediaStore.Files.FileColumns.SIZE);
            cur.close();

            libDir.info = F.t(ct, R.string.t_Over_X_files, String.valueOf(count)) + " " + F.t(ct, R.string.t_having_X, F.getFileSize(dbSize));

        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Maps a library host to its public storage directory type; other hosts give null, and
     * openLibrary then lists only the user's folders.
     */
    public static String getSystemDirType(GFile dir) {
        String systemDirType = null;
        String host = dir.host;
        if (host.equals(DB.LIBRARY.Documents))
            systemDirType = Environment.DIRECTORY_DOCUMENTS;
        if (host.equals(DB.LIBRARY.Downloads))
            systemDirType = Environment.DIRECTORY_DOWNLOADS;
        if (host.equals(DB.LIBRARY.Videos))
            systemDirType = Environment.DIRECTORY_MOVIES;
        if (host.equals(DB.LIBRARY.Music))
            systemDirType = Environment.DIRECTORY_MUSIC;
        if (host.equals(DB.LIBRARY.Pictures))
            systemDirType = Environment.DIRECTORY_PICTURES;
        return systemDirType;
    }

    // Folder

    protected void openFolder(GFile dir) throws Exception {
        // Direct listing: not recursive, folders included, placeholder when empty, no limit, group
        // 0, forward order.
        openFolder(dir, false, true, true, null, null, null, 0, false);
    }

    /**
     * Lists one folder into the document. includeFolders and includeExt filter entries, limit caps
     * the entries added, customParent overrides each entry's parent name, and groupIsReverse walks
     * the sorted list backwards. During a search it also descends into every subfolder.
     */
    protected void openFolder(final GFile dir, boolean isRecursive, boolean includeFolders, boolean addEmptyItem, Integer limit, GFile customParent, String[] includeExt, int groupIndex, boolean groupIsReverse) throws Exception {
        if (isInterrupted() || (limit != null && limit <= 0))
            return;

        GFile[] all = dir.listFiles();

        // listFiles returning null means the folder could not be read.
        if (all == null) {
            // An unreadable folder is an error only when listing directly. During a search, or
            // in a library's listing, it is skipped so the rest can still be listed.
            if (!doc.searchOn && addEmptyItem)
                throw new Error(F.t(ct, R.string.t_Error_accessing_X, dir.path));

        } else if (all.length > 0) {
            // Sorting first makes the reverse walk give the descending order of the document's
            // comparator.
            Arrays.sort(all, doc.filenameComparator);
            int countAdded = 0;
            int len = all.length;

            // For 3 entries the reverse walk visits indexes 2, 1, 0; otherwise 0, 1, 2.
            int start = groupIsReverse ? len-1 : 0;
            int inc   = groupIsReverse ? -1 : 1;
            for(int i = start; groupIsReverse ? i >= 0 : i < len; i += inc) {
                final GFile file = all[i];
                if(file == null)
                    continue;

                if (isInterrupted())
                    return;

                // Hidden entries are shown only when the activity's show-hidden setting is on.
                boolean show = !doc.activity.settShowHidden && file.isHidden() ? false : true;

                if (!includeFolders && file.isDir)
                    show = false;

                if (doc.searchOn) {
                    String found = frag.getSearchQuery();
                    // With a query, only names containing it are shown (case-sensitive contains);
                    // with an empty query, files are shown and folders hidden.
                    if (found.length() > 0 ? !file.name.contains(found) : file.isDir)
                        show = false;
                }

                // extension
                if (includeExt != null && AR.indexOf(includeExt, file.extention) == -1)
                    show = false;

                if (show) {
                    if (customParent != null) {
                        file.parentName   = customParent.host;
                        file.parentCustom = customParent;
                    }
                    file.groupIndex = groupIndex;
                    // In reverse mode, sortIndex follows the order items are added, across
                    // folders, so the reversed order is kept.
                    if (groupIsReverse)
                        file.sortIndex = doc.items.size();
                    // Entries that survive every filter are added; each one counts toward the
                    // limit.
                    addItem(file);
                    countAdded++;
                }

                // search in underfolders
                if (doc.searchOn && file.isDir) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String path = file.path;
                            // Shows the path relative to the searched folder: with a search folder
                            // of "/sdcard" (7 characters), "/sdcard/DCIM/Camera" becomes
                            // "DCIM/Camera".
                            int searchDirLen = doc.getDir().path.length();
                            if(path.length() > searchDirLen + 1)
                                path = path.substring(searchDirLen + 1 /*sum end separator*/);
                            String msg2 = F.t(ct, R.string.t_searching_in_X, path);
                            msg2 = AH.shrinkLeft(msg2, 30);
                            frag.onStartProgress(msg2, 2);
                        }
                    });
                    openFolder(file, true, includeFolders, addEmptyItem, limit, customParent, null, 0, false);

                    // Progress is ended only for a live run.
                    if (!isInterrupted())
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                frag.onEndProgress();
                            }
                        });
                }

                // Stops once limit entries were added at this level; entries added by recursive
                // calls are not counted here.
                if (limit != null && limit > 0 && countAdded >= limit)
                    break;
            }

        } else {
            // Only the top-level call of a listing that asked for it adds the "no files"
            // placeholder, so empty subfolders met during a search add nothing.
            if (addEmptyItem && !isRecursive)
                addEmptyItem(dir);
        }
    }

    /**
     * Placeholder entry built from the "empty" marker, the "no files here" text and the folder's
     * path.
     */
    protected void addEmptyItem(GFile dir) {
        addItem(new GFile("empty", false, F.t(ct, R.string.t_No_files_here), dir.path, doc.activity.defaultConHolder));
    }

    // Utils

    protected boolean isInterrupted() {
        // Either a thread interrupt or cancel() stops the work.
        return Thread.currentThread().isInterrupted() || canceled;
    }

    protected void addItem(final GFile item) {
        // the items collection is also accessed from the UI thread
        synchronized (doc.items) {
            // The check is made inside the lock, so no entry is added once cancellation has been
            // seen.
            if (!isInterrupted())
                doc.items.add(item);
        }
    }

    public static final String documentsCondition = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT;
    /**
     * Limits the Pictures library to images wider than 640 and taller than 480.
     */
    public static final String largeImagesCondition = MediaStore.Images.ImageColumns.WIDTH + ">640 and " + MediaStore.Images.ImageColumns.HEIGHT + ">480";

    public static Uri EXTERNAL_CONTENT_URI_Images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static Uri EXTERNAL_CONTENT_URI_Audio  = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static Uri EXTERNAL_CONTENT_URI_Video  = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * The Downloads collection exists only from Android Q; on older versions it is null and every
     * Downloads query is skipped.
     */
    public static Uri EXTERNAL_CONTENT_URI_Downloads  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : null;
    /**
     * The general external files collection; the Documents library narrows it with
     * documentsCondition.
     */
    public static Uri EXTERNAL_CONTENT_URI_Documents = MediaStore.Files.getContentUri("external");

    public void cancel() {
        D.w("");
        // lets running loops stop early
        canceled = true;
    }
}
