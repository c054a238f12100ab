/* Stand-in for the shared base library's file helpers. */
package com.lorvivik.connexoon.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /** The file's text, or null when it is missing or unreadable. */
    public static String getStringFromFile(File file) {
        if (file == null || !file.isFile()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
