package com.zalvotec.AnyFileManager.data;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.helper.F;

/**
 * A library (a row of the libraries table): "library://Name" with the library's name as host. It
 * lists the folders stored under its row id and, for the system media libraries, the public
 * folder and the media index (DirProcessorRunnable.openLibrary).
 */
public class LibraryGFile extends GFile {

	/**
	 * @param icon key of the icon theme attribute ("pictures" for picturesIcon), or null for the
	 *             folder icon
	 * @param id   the row id, kept as the id text
	 * @param type the row's DB.TYPE, SYSTEM_LIBRARY or LIBRARY
	 */
	public LibraryGFile(AnyActivity ctx, String path, String name, ConnectionHolder connection, String icon,
			int level, int id, int type) {
		super(path, false, name, true, connection, false, icon != null ? F.getIconAttrId(ctx, icon) : 0);
		// setPath() took the host-only path for a network connection
		isConnection = false;
		this.level = level;
		this.id = String.valueOf(id);
	}

	@Override
	protected String calculateParentPath(String fullpath, boolean includeHost) {
		return "Libraries";
	}

	@Override
	protected void resetType() {
		type = "Library";
	}

	@Override
	protected void resetIcon() {
		iconResId = R.attr.folderIcon;
	}
}
