/*
 * Lists a temporary folder through HiddenFilter and sorts the entries with FileComparator, then
 * expects the hidden file to be dropped, folders before files, and names ordered ignoring case,
 * e.g. Alpha before zeta and A.txt before b.txt.
 */
package com.selmerex.filepicker;

import static org.junit.Assert.assertArrayEquals;

import com.selmerex.filepicker.filter.HiddenFilter;
import com.selmerex.filepicker.utils.FileComparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

public class FilePickerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsVisibleEntriesFoldersFirstThenByNameIgnoringCase() throws Exception {
        // A name starting with a dot is the hidden entry to be filtered out.
        folder.newFile(".hidden");
        folder.newFile("b.txt");
        folder.newFile("A.txt");
        folder.newFolder("zeta");
        folder.newFolder("Alpha");

        File[] files = folder.getRoot().listFiles(new HiddenFilter());
        Arrays.sort(files, new FileComparator());

        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        assertArrayEquals(new String[]{"Alpha", "zeta", "A.txt", "b.txt"}, names);
    }
}
