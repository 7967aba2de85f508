/* Stand-in for Glide's disk cache: the folder of cached images, which can be emptied. */
package com.bumptech.glide.load.engine.cache;

import java.io.File;

public class DiskCache {

    /** Builds the disk cache when it is first used. */
    public interface Factory {
        String DEFAULT_DISK_CACHE_DIR = "image_manager_disk_cache";

        DiskCache build();
    }

    private final File directory;

    public DiskCache(File directory) {
        this.directory = directory;
    }

    /** Deletes the cache folder and its files. */
    public synchronized void clear() {
        delete(directory);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
