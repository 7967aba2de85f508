/* Stand-in for Glide's Engine: here it only holds the disk-cache provider. */
package com.bumptech.glide.load.engine;

import java.io.File;

public class Engine {

    /** The disk-cache provider. */
    public final DiskCacheProvider f;

    public Engine(File diskCacheDirectory) {
        this.f = new DiskCacheProvider(diskCacheDirectory);
    }
}
