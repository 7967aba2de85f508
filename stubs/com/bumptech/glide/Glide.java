/* Stand-in for Glide: the image loader's entry point, its in-memory bitmap cache and its disk cache. */
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.LruCache;

import com.bumptech.glide.load.engine.Engine;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.util.Preconditions;

import java.io.File;

public class Glide {

    private static Glide instance;

    private final RequestManagerRetriever requestManagerRetriever;

    /** The engine, whose disk cache is the folder cacheDir/image_manager_disk_cache. */
    private final Engine engine;

    final Context context;
    private final LruCache<String, Bitmap> memoryCache;

    private Glide(Context context) {
        this.context = context;
        this.requestManagerRetriever = new RequestManagerRetriever(this);
        this.engine = new Engine(() -> new DiskCache(new File(context.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR)));
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        // Sized at an eighth of the maximum heap, in KB, instead of through Glide's
        // MemorySizeCalculator.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /** The one instance, created on first use. */
    public static synchronized Glide get(Context context) {
        Preconditions.checkNotNull(context, "You cannot start a load on a null Context");
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new Glide(app != null ? app : context);
        }
        return instance;
    }

    /** The request manager for the activity. */
    public static RequestManager with(Activity activity) {
        return getRetriever(activity).get(activity);
    }

    private static RequestManagerRetriever getRetriever(Context context) {
        Preconditions.checkNotNull(context, "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
        return Glide.get(context).getRequestManagerRetriever();
    }

    public RequestManagerRetriever getRequestManagerRetriever() {
        return requestManagerRetriever;
    }

    /** Empties the disk cache; throws IllegalArgumentException on the main thread. */
    public void clearDiskCache() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalArgumentException("You must call this method on a background thread");
        engine.clearDiskCache();
    }

    public void clearMemory() {
        memoryCache.evictAll();
    }

    public void trimMemory(int level) {
        // The level is ignored and the whole memory cache is emptied, where Glide trims according
        // to the level.
        memoryCache.evictAll();
    }

    /**
     * Recycled bitmaps are dropped here.
     */
    Bitmap cached(String key) {
        Bitmap b = memoryCache.get(key);
        if (b != null && b.isRecycled()) {
            memoryCache.remove(key);
            return null;
        }
        return b;
    }

    void cache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }
}
