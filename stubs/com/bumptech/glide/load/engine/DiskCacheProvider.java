/* Stand-in for Glide's engine disk-cache provider: creates the disk cache on first use. */
package com.bumptech.glide.load.engine;

import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;

public class DiskCacheProvider {

    private final File directory;
    private DiskCache cache;

    public DiskCacheProvider(File directory) {
        this.directory = directory;
    }

    /** getDiskCache(). */
    public synchronized DiskCache a() {
        if (cache == null) cache = new DiskCache(directory);
        return cache;
    }
}
