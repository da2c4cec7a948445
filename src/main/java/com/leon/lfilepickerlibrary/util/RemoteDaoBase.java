package com.leon.lfilepickerlibrary.util;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * File listing and size helpers.
 */
public class RemoteDaoBase {

	/**
	 * Get file length
	 * @return length, or -1 if the file is not valid
	 */
	public static long fileLength(File file) {
		// Null, missing paths and directories all give -1, never 0.
		if (!isValidFile(file)) {
			return -1;
		}
		return file.length();
	}

	/**
	 * List the non-hidden files of a directory, sorted.
	 * @return list 
	 */
	public static List<File> listFiles(String drectory, FileFilter filter) {
		File [] listFiles = new File(drectory).listFiles(filter);
		List<File> files = new ArrayList<File>();
		// File.listFiles returns null when the path is not a directory or an I/O error occurs;
		// callers get an empty list instead.
		if (listFiles == null) {
			return new ArrayList<File>();
		}
		for (int i = 0; i < listFiles.length; i++) {
			// Hidden entries are dropped after the filter runs, so a filter never needs to exclude
			// them.
			if (listFiles[i].isHidden()) {
				continue;
			}
			files.add(listFiles[i]);
		}
		Collections.sort(files, new FileComparator());
		return files;
	}

	/**
	 * Filter by size.
	 * @return list
	 */
	public static List<File> filterBySize(String directory, FileFilter filter, boolean small, long minSize) {
		List<File> files = listFiles(directory, filter);
		Iterator<File> iterator = files.iterator();
		while (iterator.hasNext()) {
			File file = iterator.next();
			// Directories are never removed. A file of exactly minSize stays in both modes: small
			// drops shorter files, otherwise longer ones go.
			if (file.isFile() && !file.isHidden()) {
				long length = fileLength(file);
				if (small) {
					if (length < minSize) {
						iterator.remove();
					}
				} else {
					if (length > minSize) {
						iterator.remove();
					}
				}
			}
		}
		return files;
	}

	/**
	 * Format size.
	 * @return string
	 */
	public static String formatSize(long size) {
		// Zero and negative sizes print as "0" with no unit.
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// The floor of log base 1024 picks the unit. For 1536 it is 1, giving 1.5, which pattern #
		// rounds half-even to "2 KB"; 1023 stays "1023 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * Check if is valid file
	 * @return true or false
	 */
	public static boolean isValidFile(File f) {
		return f != null && f.exists() && f.isFile();
	}

}
