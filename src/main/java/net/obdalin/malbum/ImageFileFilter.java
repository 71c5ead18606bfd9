package net.obdalin.malbum;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the picture files of a directory: plain files whose suffix, in any case,
 * is a format that ImageIO reads. Directories and all other files are refused.
 */
public class ImageFileFilter implements FileFilter {

    private static final String[] SUFFIXES = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};

    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase();
        for (int i = 0; i < SUFFIXES.length; i++) {
            if (name.endsWith(SUFFIXES[i])) {
                return true;
            }
        }
        return false;
    }

}
