/* Stand-in for the cloud SDK's FileUtils (file system helpers). */
package com.modulotech.epos.utils;

import java.io.File;

public class FileUtils {
    /** Makes the folders a file at this path needs (the caller passes a file path). */
    public static void ensurePath(String path) {
        File folder = new File(path).getParentFile();
        if (folder != null) folder.mkdirs();
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
