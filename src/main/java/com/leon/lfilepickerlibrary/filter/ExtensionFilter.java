/*
 * Accepts directories always, and other files only when the name ends with a configured extension
 * in all-lower or all-upper case.
 */
package com.leon.lfilepickerlibrary.filter;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFilter implements FileFilter {
    private String[] extensions;

    public ExtensionFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File pathname) {
        if (pathname.isDirectory()) {
            return true;
        }
        // A null or empty extensions array accepts every file; "a.Jpg" matches neither ".jpg" nor
        // ".JPG".
        if (extensions != null && extensions.length > 0) {
            for (int i = 0; i < extensions.length; i++) {
                if (pathname.getName().endsWith(extensions[i]
                        .toLowerCase())
                        || pathname.getName().endsWith(
                        extensions[i].toUpperCase())) {
                    return true;
                }
            }
            return false;
        } else
            return true;
    }
}
