// Stand-in for the maker's separate com.rd.lib library, which no registry serves: file checks.
package com.rd.lib.utils;

import java.io.File;

/**
 * File checks.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return whether path is non-empty and names an existing file
     */
    public static boolean isExist(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }
}
