/*
 * Lets file listings skip hidden entries by accepting only files that File.isHidden reports as not
 * hidden.
 */
package com.selmerex.filepicker.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

public class HiddenFilter implements FileFilter, Serializable {

    @Override
    public boolean accept(File file) {
        return !file.isHidden();
    }
}
