/* Stand-in for Glide's Engine: here it only holds the disk cache, built on first use. */
package com.bumptech.glide.load.engine;

import com.bumptech.glide.load.engine.cache.DiskCache;

public class Engine {

    private final DiskCache.Factory diskCacheFactory;
    private DiskCache diskCache;

    public Engine(DiskCache.Factory diskCacheFactory) {
        this.diskCacheFactory = diskCacheFactory;
    }

    public void clearDiskCache() {
        getDiskCache().clear();
    }

    private synchronized DiskCache getDiskCache() {
        if (diskCache == null) diskCache = diskCacheFactory.build();
        return diskCache;
    }
}
