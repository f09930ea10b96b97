package com.zalvotec.AnyFileManager.data;

import android.database.Cursor;

import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.helper.F;

public class GFileFactory {

	/*--- get File object from string (string might be a path or special uri like library://, process://...) ---*/
	public static GFile createFromPath(AnyActivity ctx, DB db, String newPath, ConnectionHolder defaultConnection) {
		if (newPath == null)
			throw new Error("newPath=" + newPath);

		// accept UNC paths
		if (newPath.startsWith("\\\\"))
			newPath = "smb://" + newPath.substring(2);
		if (newPath.equals(""))
			return null;

		boolean isLibrary = newPath.contains("://");
		if (isLibrary) {

			// get the scheme (smb, http, library, process, app...)
			String scheme = newPath.substring(0, newPath.indexOf("://"));
			if (scheme.equals("library")) {

				// special library paths
				String libName = newPath.substring(scheme.length() + 3);

				// if last char is slash, remove it
				if (libName.endsWith("/"))
					libName = libName.substring(0, libName.length() - 1);

				String libPath = libName + "/";

				// Matches the system library stored either with or without a trailing slash.
				// Single quotes are doubled to keep the name inside the SQL literal.
				String q = " SELECT * FROM libraries WHERE parent_id=0 "
						+ " and "
						+ DB.ColLibraries.name_type + "='" + DB.TYPE.SYSTEM_LIBRARY + "' "
						+ " and (" + DB.ColLibraries.name_name + "='" + libName.replace("'", "''") + "'"
						+ " or " + DB.ColLibraries.name_name + "='" + libPath.replace("'", "''") + "'"
						+ ")"
						+ " LIMIT 1";
				Cursor c = db.query(q, false);
				// newGItem reads the current row, so the cursor must be moved onto it first.
				c.moveToFirst();
				GFile file = null;
				int cnt = c.getCount();
				if (cnt > 0) {
					int level = 0;
					file = GFileFactory.newGItem(ctx, c, defaultConnection, level);
				}
				c.close();

				return file;
			} else if (scheme.equals("process")) {

				// special process names
				return null;
			} else {
				// standard schemes

				boolean isOnSecondaryStorage = ctx.isOnSecondaryStorage(newPath);
				return new GFile(newPath, isOnSecondaryStorage, defaultConnection);
			}

		} else  // no scheme
		{
			// need check for valid path
			if (newPath.startsWith("/")) { // unix path

				boolean isOnSecondaryStorage = ctx.isOnSecondaryStorage(newPath);
				return new GFile(newPath, isOnSecondaryStorage, defaultConnection);
			} else
				return null; // return no file
		}
	}

	/*--- create new item from cursor ---*/
	public static GFile newGItem(AnyActivity ctx, Cursor c, ConnectionHolder defaultConnection, int parent_level) {

		// read the field values of the current row
		int cur_id = c.getInt(DB.ColLibraries.index_id);
		String name = c.getString(DB.ColLibraries.index_name);
		String icon = c.getString(DB.ColLibraries.index_icon);
		String path = c.getString(DB.ColLibraries.index_path);
		int type = c.getInt(DB.ColLibraries.index_type);

		int level = parent_level + c.getInt(DB.ColLibraries.index_level);

		GFile file = null;
		if (type == DB.TYPE.SYSTEM_LIBRARY || type == DB.TYPE.LIBRARY)

		{
			LibraryGFile fileLib = new LibraryGFile(ctx, path, name, defaultConnection, icon, level, cur_id, type);
			file = fileLib;

		} else {

			// Only FOLDER rows go through getFolderValidPath. Other non-library types keep the
			// stored path unchanged.
			if (type == DB.TYPE.FOLDER)
				path = GFile.getFolderValidPath(path);
			boolean isOnSecondaryStorage = ctx.isOnSecondaryStorage(path);
			file = new GFile(path, isOnSecondaryStorage, name, null, defaultConnection, null, F.getIconAttrId(ctx, name));
			file.level = level;
			file.id = String.valueOf(cur_id);
		}

		return file;
	}

}
