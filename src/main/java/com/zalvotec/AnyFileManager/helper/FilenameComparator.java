/*
 * Orders GFile entries by groupIndex, then by sortIndex, then by the key that groupBy selects. On
 * a tie it puts drives before other entries and folders before files, and finally compares by the
 * key that sortBy selects. groupBy and sortBy are plain strings that the setters may change
 * between sorts. Both must be non-null, because compare calls equals on them.
 */
package com.zalvotec.AnyFileManager.helper;

import com.zalvotec.AnyFileManager.data.GFile;

import java.util.Comparator;
import java.util.Locale;

public class FilenameComparator implements Comparator<GFile> {
	String groupBy;
	String sortBy;
	final int file1IsBefore = -1;
	final int file1IsAfter = 1;
	public FilenameComparator(String groupBy, String sortBy) {
		this.groupBy = groupBy;
		this.sortBy = sortBy;
	}
	@Override
    public int compare(GFile f1, GFile f2) {
		if (f1.groupIndex < f2.groupIndex) return -1;
		if (f1.groupIndex > f2.groupIndex) return 1;
		    if (f1.sortIndex < f2.sortIndex) return -1;
		    if (f1.sortIndex > f2.sortIndex) return 1;
	    	// For "name" only the lowercased first letter counts, so "Apple" and "alpha" tie on
	    	// "a" and fall through to the drive, folder and sortBy checks. Any unrecognised
	    	// groupBy value groups by parentName.
	    	if (groupBy.equals("name")) return compareByString(f1,f2,f1.getName().toLowerCase(Locale.US).substring(0, 1),f2.getName().toLowerCase(Locale.US).substring(0, 1));
	    	else if (groupBy.equals("type")) return compareByString(f1,f2,f1.type,f2.type);
	    	else if (groupBy.equals("size")) return compareByLong(f1,f2,f1.fileSize,f2.fileSize);
		    else return compareByString(f1,f2,f1.parentName,f2.parentName);
    }
	private int compareByString(GFile f1, GFile f2, String s1, String s2) {
		if (s1.equals(s2)) return compareByIsFolderThenBySorting(f1,f2);
	    return s1.compareTo(s2);
	}
	private int compareByLong(GFile f1, GFile f2, Long l1, Long l2) {
		// Equal sizes go on to the tie-breakers. Otherwise smaller sizes come first, which is the
		// opposite of compareBySize.
		if (l1 == l2 || (l1 != null && l1.equals(l2))) return compareByIsFolderThenBySorting(f1,f2);
	    if (l1 < l2) return -1;
	    else return 1;
	}
	private int compareByIsFolderThenBySorting(GFile f1, GFile f2) {
		// drives first
		if (f1.isDrive && !f2.isDrive) return file1IsBefore;
		if (!f1.isDrive && f2.isDrive) return file1IsAfter;

		// folders first
		if (f1.isDir && !f2.isDir) return file1IsBefore;
		if (!f1.isDir && f2.isDir) return file1IsAfter;
		if (sortBy.equals("size")) return compareBySize(f1,f2);
		else if (sortBy.equals("type")) return compareByType(f1,f2);
		else if (sortBy.equals("parent")) return compareByParent(f1,f2);
		else return compareByName(f1,f2);
	}
	private int compareByName(GFile f1, GFile f2) {
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
	private int compareByType(GFile f1, GFile f2) {
		return f1.type.compareToIgnoreCase(f2.type);
	}
	private int compareByParent(GFile f1, GFile f2) {
		return f1.parentPath.compareToIgnoreCase(f2.parentPath);
	}
	/**
	 * Larger files come first, e.g. 2048 is placed before 512.
	 */
	private int compareBySize(GFile f1, GFile f2) {
		if (f1.fileSize > f2.fileSize) return file1IsBefore;
		if (f1.fileSize < f2.fileSize) return file1IsAfter;
		return 0;
	}
	public void setGroupBy(String key) {
		groupBy = key;
	}
	public void setSortBy(String key) {
		sortBy = key;
	}
	
}
