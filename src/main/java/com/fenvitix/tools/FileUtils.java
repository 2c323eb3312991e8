package com.fenvitix.tools;

import java.io.File;

public class FileUtils {
    /** Deletes a file, or a directory with all it holds. False when something stays. */
    public boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
