package net.obdalin.malbum;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Accepts the picture files of a directory: plain files whose suffix, in any case,
 * is a format that ImageIO reads. Directories and all other files are refused.
 */
public class ImageFileFilter implements FileFilter {

    private static final List<String> SUFFIXES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

    @Override
    public boolean accept(File file) {
        return file.isFile() && SUFFIXES.contains(MAlbum.getFileSuffix(file));
    }

}
