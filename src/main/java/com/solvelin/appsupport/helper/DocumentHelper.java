package com.solvelin.appsupport.helper;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for resolving document content URIs and querying them through a
 * {@link android.content.ContentResolver}.
 */
public class DocumentHelper
{
	/**
	 * Authorities of the platform's external-storage, downloads and media document providers.
	 */
	public static final String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
	public static final String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";
	public static final String AUTHORITY_MEDIA = "com.android.providers.media.documents";

	/**
	 * Returns null instead of throwing on null or non-numeric input.
	 */
	private static Long getLong(String s) {
		try { return Long.valueOf(s); }
		catch (Throwable e) { /* Ignore */ }
		return null;
	}

	/**
	 * @param uri A document content URI
	 * @return The path
	 */
	public static String getDocumentPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			String ret = uri.getPath();
			D.w("path=" + ret);
			return ret;
		}
		String ret = DocumentHelper.getContentResolverUriPath(context, uri, false);
		D.w("path=" + ret);
		// Fall back to guessing the file path from the URI path
		if (ret == null)
		{
			String possiblePath = uri.getPath();
			if (possiblePath != null)
			{
				D.w("possiblePath=" + possiblePath);
				// Maps the primary-volume prefix to external storage, e.g.
				// "/document/primary:DCIM/a.jpg" becomes "<external storage>/DCIM/a.jpg".
				if (possiblePath.startsWith("/document/primary:"))
					possiblePath = Environment.getExternalStorageDirectory() + "/" + possiblePath.substring("/document/primary:".length());
				possiblePath = Str.cutPrefix("/root", possiblePath);
				D.w("possiblePath=" + possiblePath);
				File fle = new File(possiblePath);
				D.w("file=" + fle);
				D.w("file.exists()=" + fle.exists());
				// A guessed path is returned only if a file exists there, so a wrong guess still
				// yields null.
				if (fle.exists())
					ret = possiblePath;
			}
		}
		return ret;
	} // #getDocumentPath


	private static String getDataColumnUsingContentResolver(Context context, Uri uri, String selection,
															String[] selectionArgs) {
		return getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
	}

	/**
	 * This overload always reports failures as non-fatal.
	 */
	private static String getColumnUsingContentResolver(Context context, Uri uri, String MediaStore_MediaColumns_x, String selection,
														  String[] selectionArgs)
	{
		return getColumnUsingContentResolver(context, uri, MediaStore_MediaColumns_x, selection,
				selectionArgs, true);
	}
	/**
	 * Attempts to retrieve the given column for the given URI and fails with
	 * null if that column is not present.<br>
	 * (Using a {@link android.content.ContentResolver}).<br>
	 * <br>
	 * <b>Warning</b>: Even if successful for one File, this method might
	 * return null for another {@link android.net.Uri} URI for a different
	 * {@link java.io.File}!
	 */
	private static String getColumnUsingContentResolver(Context context, Uri uri, String columnName, String selection,
															String[] selectionArgs,
															boolean reportNonFatal)
	{
		// A null URI is reported even when reportNonFatal is false.
		if (uri == null)
		{
			A.sendNonFatalException(new Error(
					"Invalid uri=" + uri));
			return null;
		}
		Cursor cursor = null;
		final String column = columnName;
		// Only the one requested column is projected.
		final String[] projection = {column};
		try
		{
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor == null)
				D.w("Warning: returned cursor=" + cursor + " for uri=" + uri);
			// Only the first row is read. A null or empty cursor gives null.
			if (cursor != null && cursor.moveToFirst()) {
				// Throws when the provider lacks the column; the catch below turns that into null.
				int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		}
		catch (Throwable e)
		{
			// Every failure, including a missing column or a provider SecurityException, ends as
			// null. Reporting is optional.
			e.printStackTrace();
			if (reportNonFatal)
				A.sendNonFatalException(new Error(
					"Err querying uri=" + uri + ": " + e.getMessage(), e));
		}
		finally
		{
			// The cursor is closed on every path, including the early return from inside try.
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Attempts to retrieve the _display_name column for the given URI and
	 * fails with null if that column is not present.<br>
	 * (Using a {@link android.content.ContentResolver}).<br>
	 * <br>
	 * <b>Warning</b>: Even if successful for one File, this method might
	 * return null for another {@link android.net.Uri} URI for a different
	 * {@link java.io.File}!
	 */
	public static String getContentResolverUriDisplayName(Context context, Uri uri)
	{
		return getContentResolverUriDisplayName(context, uri, false);
	}
	/**
	 * Unlike the two-argument form, the caller chooses whether failures are reported.
	 */
	public static String getContentResolverUriDisplayName(Context context, Uri uri, boolean reportNonFatal)
	{
		return getColumnUsingContentResolver(context, uri, OpenableColumns.DISPLAY_NAME, null, null,
				reportNonFatal);
	}

	/**
	 * Attempts to retrieve the _data column for the given URI and fails with
	 * null if that column is not present.<br>
	 * (Using a {@link android.content.ContentResolver}).<br>
	 * <br>
	 * <b>Warning</b>: Even if successful for one File, this method might
	 * return null for another {@link android.net.Uri} URI for a different
	 * {@link java.io.File}!
	 */
	public static String getContentResolverUriPath(Context context, Uri uri, boolean reportNonFatal)
	{
		return getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns.DATA, null, null,
				reportNonFatal);
	}

	/**
	 * Attempts to retrieve the _size column for the given URI and fails with
	 * null if that column is not present.<br>
	 * (Using a {@link android.content.ContentResolver}).<br>
	 * <br>
	 * <b>Warning</b>: Even if successful for one File, this method might
	 * return null for another {@link android.net.Uri} URI for a different
	 * {@link java.io.File}!
	 */
	public static String getContentResolverUriSizeBytes(Context context, Uri uri)
	{
		// The size comes back as a string, or null. Failures are always reported.
		return getColumnUsingContentResolver(context, uri, OpenableColumns.SIZE, null, null);
	}
	/**
	 * Attempts to retrieve the _display_name column for the given URI and
	 * fails with null if that column is not present.<br>
	 * (Using a {@link android.content.ContentResolver}).<br>
	 * <br>
	 * <b>Warning</b>: Even if successful for one File, this method might
	 * return null for another {@link android.net.Uri} URI for a different
	 * {@link java.io.File}!
	 *
	 * @see {@link #getContentResolverUriDisplayName(Context, Uri)}
	 */
	@Deprecated
	public static String getUriDisplayNameUsingContentResolver(Context context, Uri uri)
	{
		return getContentResolverUriDisplayName(context, uri);
	}

	/**
	 * Retrieves the _id column for the given URI and parses it as a long.<br>
	 * Throws a {@link NumberFormatException} if that column is not present.
	 * <br>
	 * (Using a {@link android.content.ContentResolver}).
	 */
	public static long getContentResolverUriId(Context context, Uri uri)
	{
		// When the column is missing, the null string makes Long.parseLong throw
		// NumberFormatException.
		return Long.parseLong(getColumnUsingContentResolver(context,
				uri, "_id", null, null));
	}

	/**
	 * Returns a content URI with appended ID to the passed content URI
	 */
	public static Uri getContentResolverUri(Uri uri, long id)
	{
		// For example, a media collection URI with id 42 gets "/42" appended.
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Determine whether the calling process has the given permission for a content URI.
	 */
	public static boolean hasPermission(Context context, Uri uri, int a_modeFlags)
	{
		// Outside an incoming binder call, these return this process's own pid and uid.
		return context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), a_modeFlags)
			== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Uses the first running process whose name equals the package name and whose uid is this
	 * app's. Returns PERMISSION_DENIED when the process list is null or no process matches.
	 */
	public static int getUriPermission(Context context, Uri uri, int a_modeFlags)
	{
		final String pkgName = context.getPackageName();
		ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = actvityManager.getRunningAppProcesses();
		int uid = android.os.Process.myUid();

		if (procList == null)
			return PackageManager.PERMISSION_DENIED;

		for (ActivityManager.RunningAppProcessInfo proc : procList)
		{
			if (proc.processName.equals(pkgName) && proc.uid == uid)
				return context.checkUriPermission(uri, proc.pid, proc.uid, a_modeFlags);
		}

		return PackageManager.PERMISSION_DENIED;
	}

	/**
	 * Returns the names of this app's running processes that hold the given permission for the URI.
	 */
	public static List<String> checkGrantedPermissionProcesses(Context context, Uri uri, int a_modeFlags)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		List<String> retList = new ArrayList<String>();
		int uid = android.os.Process.myUid();

		if (procList != null)
			for (ActivityManager.RunningAppProcessInfo proc : procList)
				if (proc.uid == uid)
					if (context.checkUriPermission(uri, proc.pid, proc.uid, a_modeFlags)
							== PackageManager.PERMISSION_GRANTED)
						retList.add(proc.processName);

		return retList;
	} // #checkGrantedPermissionProcesses
}
