package com.solvelin.appsupport.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * External storage helper: the candidate directories StorageHelper chooses from, in order of
 * preference. Entries can be null (a volume that is not mounted).
 */
public class EH {

    /**
     * The public externalParentDirname folder (e.g. Pictures), then the app's own folders of that
     * name on each external volume, then the app's internal files folder, which is always writable.
     */
    public static File[] getPossibleStorageDirs(Context context, String externalParentDirname) {
        ArrayList<File> dirs = new ArrayList<>();
        dirs.add(Environment.getExternalStoragePublicDirectory(externalParentDirname));
        dirs.addAll(Arrays.asList(context.getExternalFilesDirs(externalParentDirname)));
        dirs.add(context.getFilesDir());
        return dirs.toArray(new File[0]);
    }

    /**
     * Folders that other apps and the user can reach: the public externalParentDirname folder.
     */
    public static File[] getPossibleSharedStorageDirs(Context context, String externalParentDirname) {
        return new File[] { Environment.getExternalStoragePublicDirectory(externalParentDirname) };
    }

    /**
     * The app's external cache folder, then its internal one.
     */
    public static File[] getPossibleCacheDirs(Context context) {
        return new File[] { context.getExternalCacheDir(), context.getCacheDir() };
    }

    /**
     * Creates dir if missing.
     *
     * @return whether dir is now a writable directory
     */
    public static boolean tryMakeWritableDir(File dir) {
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir.isDirectory() && dir.canWrite();
    }
}
