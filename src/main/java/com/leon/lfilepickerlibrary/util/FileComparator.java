/*
 * Sorts directories ahead of plain files, and entries of the same kind by case-insensitive name.
 */
package com.leon.lfilepickerlibrary.util;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {

	@Override
	public int compare(File file1, File file2) {
		if (file1 == file2) {
			return 0;
		}
		if (file1.isDirectory() && file2.isFile()) {
			// Directory first
			return -1;
		}
		if (file1.isFile() && file2.isDirectory()) {
			return 1;
		}
		// Missing paths, which are neither file nor directory, also land here.
		return file1.getName().compareToIgnoreCase(file2.getName());
	}
	
}
