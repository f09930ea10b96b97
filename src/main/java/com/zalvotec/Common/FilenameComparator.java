/*
 * Orders GFile entries with drives first, then directories, then everything else, each group
 * sorted by lowercased name.
 */
package com.zalvotec.Common;

import com.zalvotec.AnyFileManager.data.GFile;

import java.util.Comparator;

public class FilenameComparator implements Comparator<GFile>	{

	@Override
	public int compare(GFile f1, GFile f2) {
		// One of the branches below always overwrites this value.
		int comp = -100000;
		if (f1.isDrive && !f2.isDrive)	comp= -100000;
		else if (!f1.isDrive && f2.isDrive)	comp = 100000;
		else if (f1.isDir && !f2.isDir)	comp = -100000;
		else if (!f1.isDir && f2.isDir)	comp = 100000;
		else comp = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		return comp;
	}

	
}
