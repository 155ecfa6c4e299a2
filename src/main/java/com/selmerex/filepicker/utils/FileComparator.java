package com.selmerex.filepicker.utils;

import java.io.File;
import java.util.Comparator;

// Comparator interface requires defining compare method.
public class FileComparator implements Comparator<File> {
    // Directories first, then by name ignoring case
    @Override
    public int compare(File a, File b) {
        // The same reference is equal without querying the file system.
        if (a==b) {
            return 0;
        }
        if (a.isDirectory() && b.isFile()) {
            return -1;
        } else if (a.isFile() && b.isDirectory()) {
            return 1;
        }
        // Two directories, two files, or entries that are neither sort by name.
        return a.getName().compareToIgnoreCase(b.getName());
    }

}
