/*
 * Resolves and caches the app's storage, shared storage and cache directories as Uris, and wraps
 * them as DocumentFiles. Each get...Uri getter fills its field lazily. When that field is null,
 * the getter runs the assignment routine, which clears all three fields and recomputes them from
 * the custom save path setting, MediaStore collections or file-system candidates. Clearing the
 * fields makes the next getter recompute, which is how a changed save location is picked up. The
 * other static helpers duplicate descriptors, open streams, test Uri schemes, walk relative paths
 * and extract extensions.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class StorageHelper {
  /**
   * Directories used by the app:
   * <ul>
   * <li>storageDir
   * <li>sharedStorageDir
   * <li>cacheDir
   * </ul>
   * storageDir and sharedStorageDir can also be specified by the custom save location setting
   */

  public static Uri storageDir;
  /**
   * Can remain null after assignment because its directory is optional, so each
   * getSharedStorageUri call then repeats the full assignment.
   */
  public static Uri sharedStorageDir;
  /**
   * Holds the first writable cache candidate itself, since it is chosen with an empty subdirectory
   * name.
   */
  public static Uri cacheDir;

  @Deprecated // use resetStorageAndCacheDirs()
  public static void invalidateDirs() {
    resetStorageAndCacheDirs();
  }

  public static void resetStorageAndCacheDirs() {
    // The next get...Uri call then recomputes all three fields, for example after the custom save
    // location has changed.
    sharedStorageDir = storageDir = cacheDir = null;
  }

  /**
   * getDocumentFile throws an Error if the resolved directory is not writable, so callers get a
   * usable directory or an exception.
   */
  public static DocumentFile getStorageDocumentFile(Context context) {
    Uri uri = getStorageUri(context);
    return getDocumentFile(context, uri);
  }

  public static DocumentFile getSharedStorageDocumentFile(Context context) {
    Uri uri = getSharedStorageUri(context);
    return getDocumentFile(context, uri);
  }

  public static DocumentFile getCacheDocumentFile(Context context) {
    Uri uri = getCacheUri(context);
    DocumentFile dirDocumentFile = getDocumentFile(context, uri);
    return dirDocumentFile;
  }

  public static Uri getStorageUri(Context context) {
    // A null field triggers a full reassignment, which also overwrites the other two cached
    // fields.
    if (storageDir == null)
      _assignStorageAndCacheDirs(context);
    return storageDir;
  }

  public static Uri getSharedStorageUri(Context context) {
    if (sharedStorageDir == null)
      _assignStorageAndCacheDirs(context);
    return sharedStorageDir;
  }

  public static Uri getCacheUri(Context context) {
    if (cacheDir == null)
      _assignStorageAndCacheDirs(context);
    return cacheDir;
  }

  /**
   * Assigns storageDir, sharedStorageDir and cacheDir.
   */
  private static void _assignStorageAndCacheDirs(Context context) {
    // Reset vars storage, sharedStorage, cache
    resetStorageAndCacheDirs();

    // When this is empty, MediaStore or file-system defaults are used; otherwise _chooseDir first
    // tries it as a tree Uri.
    String t_save_path = SaveLocationHelper.getCustomSaveDirPath(context);

    String externalParentDirname = context.getResources().getString(R.string.storage_external_parent_dirname);
    // Both resource strings are required; an empty value is a configuration error and aborts with
    // an Error rather than guessing a location.
    if (externalParentDirname.isEmpty())
      throw new Error("storage_external_parent_dirname not set in sett.xml");
    D.w("externalParentDirname=" + externalParentDirname);

    String storageDirname = context.getResources().getString(R.string.storage_dirname);
    if (storageDirname.isEmpty())
      throw new Error("storage_dirname not set in sett.xml");
    D.w("storageDirname=" + storageDirname);

    // A custom location bypasses MediaStore, so storageDir then comes from _chooseDir below.
    if (Str.isEmpty(t_save_path)) {
      // Maps the public parent directory to a MediaStore collection: Pictures and DCIM to images,
      // Movies to video, Music to audio; any other name leaves storageDir null for the file-system
      // fallback.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Android 10+: use the MediaStore content URIs of the primary external volume
        if (externalParentDirname.equals(Environment.DIRECTORY_PICTURES))
          storageDir = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        if (externalParentDirname.equals(Environment.DIRECTORY_DCIM))
          storageDir = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        if (externalParentDirname.equals(Environment.DIRECTORY_MOVIES))
          storageDir = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        if (externalParentDirname.equals(Environment.DIRECTORY_MUSIC))
          storageDir = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      }
      else {
        // Before Android 10 the fixed external content Uris are used with the same mapping.
        if (externalParentDirname.equals(Environment.DIRECTORY_PICTURES))
          storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (externalParentDirname.equals(Environment.DIRECTORY_DCIM))
          storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (externalParentDirname.equals(Environment.DIRECTORY_MOVIES))
          storageDir = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (externalParentDirname.equals(Environment.DIRECTORY_MUSIC))
          storageDir = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      }
    }

    // Reached with a custom path or an unmapped parent name; required=true makes _chooseDir throw
    // if nothing is writable.
    if (storageDir == null) {
      File[] possibleStorageDirs = EH.getPossibleStorageDirs(context, externalParentDirname);
      storageDir = _chooseDir(context, t_save_path, storageDirname, true, possibleStorageDirs);
    }
    File[] possibleCacheDirs = EH.getPossibleCacheDirs(context);
    // No custom setting and an empty dirname, so the first writable cache candidate itself is
    // used; required, so failure throws.
    cacheDir = _chooseDir(context, null, "", true, possibleCacheDirs);

    // SharedStorage
    if (sharedStorageDir == null) {
      File[] possibleStorageDirs = EH.getPossibleSharedStorageDirs(context, externalParentDirname);
      // required=false, so shared storage ends up null instead of throwing when no candidate is
      // writable.
      sharedStorageDir = _chooseDir(context, t_save_path, storageDirname, false, possibleStorageDirs);
    }

    D.w("storageDir=" + storageDir);
  }

  /**
   * Tries the custom tree Uri in settingsValue first, then each candidate in dirs with dirname
   * appended. Example: with dirs [A, B] and dirname "X", an A that cannot be made writable is
   * logged and skipped, then B and B/X are tried and B/X is returned as a file Uri. If nothing
   * works, required reports and throws RuntimeException; otherwise null is returned.
   */
  private static Uri _chooseDir(Context context, String settingsValue, String dirname, boolean required, File... dirs) {
    // Makes the subdirectory writable; failures for paths under the first candidate are ignored
    // silently, others are reported with the full context.
    Function1<Boolean, File> function = new Function1<Boolean, File>() {
      @Override
      public Boolean run(File dir) {
        if (EH.tryMakeWritableDir(dir)) {
          return true;
        }
        else if (dir != null && dirs[0] != null && dir.getAbsolutePath().startsWith(dirs[0].getAbsolutePath())) {
          // Not reported for paths below the first dir
        }
        else {
          // Report the failure
          A.sendNonFatalException(new Error(
              "StorageHelper._chooseDir().tryCreateDir() failed path creation" + D.getStandardInfo() + ", path=" + dir + ", path.canWrite=" + dir.exists() + ", path.canWrite=" + dir.canWrite()
                  + ", settingsValue=" + settingsValue
                  + ", dirname=" + dirname
                  + ", dirs=[" + Str.join(", ", (Object[]) dirs) + "]"
          ));
        }
        return false;
      }
    };

    // Custom
    if (!Str.isEmpty(settingsValue)) {
      try {
        // The saved value must parse as a tree Uri; if fromTreeUri returns null, a message is
        // shown and the candidates are tried without clearing the setting.
        Uri uri = Uri.parse(settingsValue);
        DocumentFile dirDocumentFile = DocumentFile.fromTreeUri(context, uri);
        if (dirDocumentFile != null) {
          Uri dirUri = dirDocumentFile.getUri();
          return dirUri;
        }
        AH.msg(context, "Error using the saved location: " + settingsValue);
      }
      catch (Throwable e) {
        // A value that throws is treated as corrupt: the setting is removed so later runs don't
        // fail on it again, the user is told, and the candidates are tried next.
        AH.getSettings(context).edit().remove("sett_save_path").apply();
        AH.msg(context,
            context.getString(R.string.t_Save_location_was_reset)
        );
        D.e("Invalid custom settingsValue=" + settingsValue);
        A.sendNonFatalException(e);
        e.printStackTrace();
      }
    }

    // Fall back to the possible dirs
    for (File classDir : dirs) {
      if (classDir != null) {
        // The candidate must itself be writable before the dirname subdirectory is tried inside
        // it.
        if (EH.tryMakeWritableDir(classDir)) {
          File path = new File(classDir.getAbsolutePath(), dirname);
          if (function.run(path)) {
            // File candidates come back as file-scheme Uris, which getDocumentFile later wraps
            // with fromFile.
            Uri dirUri = DocumentFile.fromFile(path).getUri();
            return dirUri;
          }
        }
        else {
          D.i("could not create: " + classDir);
        }
      }
    }

    if (required) {
      A.sendNonFatalException(new Error("TESettings._assignStorageAndCacheDirs() no path found"));
      throw new RuntimeException("Writable path could not be found");
    }

    return null;
  }

  /**
   * A null Uri gives null; any other result is non-null and writable, because both failing cases
   * throw Error.
   */
  public static DocumentFile getDocumentFile(Context context, Uri uri) {
    if (uri == null)
      return null;

    // File URIs are wrapped directly, other URIs as tree URIs
    DocumentFile dirDocumentFile;
    if (isFileUri(uri)) {
      dirDocumentFile = DocumentFile.fromFile(new File(uri.getPath()));
    }
    else
      dirDocumentFile = DocumentFile.fromTreeUri(context, uri);

    D.w("dirDocumentFile=" + dirDocumentFile);
    if (dirDocumentFile == null)
      throw new Error("Invalid dirDocumentFile=" + dirDocumentFile + " for uri=" + uri);
    if (!dirDocumentFile.canWrite())
      throw new Error("Can not write to dirDocumentFile=" + dirDocumentFile + " for uri=" + uri);

    return dirDocumentFile;
  }

  public static FileDescriptor getFileDescriptor(Context context, Uri uri, String requestedMode) throws FileNotFoundException {
    // Always opened read-only
    requestedMode = "r";
    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, requestedMode);
    try {
      // Duplicating lets pfd be closed below while the returned descriptor stays open; the caller
      // owns the duplicate and must close it.
      return Os.dup(pfd.getFileDescriptor());
    }
    catch (ErrnoException e) {
      // A failed dup surfaces as FileNotFoundException, the type the method declares.
      throw new FileNotFoundException(e.getMessage());
    }
    finally {
      try {
        // Close errors are ignored because the duplicate has already been returned or another
        // exception is already pending.
        pfd.close();
      }
      catch (IOException ignored) {
      }
    }
  }

  public static boolean isFileUri(Uri uri) {
    if (uri == null)
      return false;

    // Only the "file" scheme matches; a Uri without a scheme gives false.
    return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
  }

  public static boolean isContentUri(Uri uri) {
    if (uri == null)
      return false;

    return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
  }

  /**
   * Resolves a '/'-separated path below parent; empty and "." segments are skipped.
   *
   * @param parent
   * @param path
   * @return the found DocumentFile, or null if path is empty or a segment is not found
   */
  public static DocumentFile getRelativeDocumentFile(DocumentFile parent, String path) {
    // Example: "a/./b/" splits to "a", ".", "b" (the trailing empty piece is dropped), so findFile
    // runs for "a" and then "b". A path of only separators or dots, such as "./", returns parent
    // itself.
    if (path == null || path.length() == 0)
      return null;

    DocumentFile retDoc = parent;
    String[] split = path.split("/");
    for (int i = 0; i < split.length; i++) {
      String item = split[i];
      // Skip empty and "." segments
      if (item.length() == 0 || ".".equals(item))
        continue;

      // Each segment is looked up as a direct child of the previous result; the first miss returns
      // null.
      retDoc = retDoc.findFile(item);
      if (retDoc == null)
        return retDoc;
    }
    return retDoc;
  }

  public static InputStream getInputStream(Context context, DocumentFile file) throws java.io.IOException {
    return IS.getInputStream(context, file.getUri());
  }

  public static OutputStream getOutputStream(Context context, DocumentFile file) throws IOException {
    return IS.getOutputStream(context, file.getUri());
  }


  /**
   * Return the lower-case extension or null if not found
   */
  public static String getExtension(String filename) {
    String extension = null;
    // The last dot wins: "archive.tar.GZ" gives "gz", "name." gives an empty string, "README"
    // gives null. Locale.US keeps lower-casing independent of the device locale.
    int dotPos = filename.lastIndexOf(".");
    if (dotPos != -1) {
      extension = filename.substring(dotPos + 1).toLowerCase(Locale.US);
    }

    return extension;
  }
}
