/*
 * Deletes the cache tree depth first, because File.delete removes a directory only once it is
 * empty.
 */
package com.lanreza.util;

import android.content.Context;

import java.io.File;

public class TavlaUtils {

    /**
     * Deletes the app's cache directory with everything in it.
     */
    public static void deleteCache(Context context) {
        deleteDir(context.getCacheDir());
    }

    private static boolean deleteDir(File dir) {
        if (dir == null) return false;
        // listFiles gives null for a plain file, so files go straight to delete; the results for
        // children are ignored.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) deleteDir(child);
        }
        return dir.delete();
    }
}
