/*
 * Orders File objects with directories before files, and otherwise by case-insensitive name.
 */
package com.zalvotec.Common;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>	{

	@Override
	public int compare(File f1, File f2) {
		// Only the sign of the result matters.
		return f1.isDirectory() && !f2.isDirectory() ? -100000 :
		        !f1.isDirectory() && f2.isDirectory() ? 100000 : f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
	}

	
}
