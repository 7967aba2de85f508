/* Stand-in for Glide: the image loader's entry point and its in-memory bitmap cache. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import glideutil.Checks;

public class Glide {

    private static Glide instance;

    /** The retriever of request managers. */
    public final RequestManagerRetriever f;

    final Context context;
    private final LruCache<String, Bitmap> memoryCache;

    private Glide(Context context) {
        this.context = context;
        this.f = new RequestManagerRetriever(this);
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /** The one instance, created on first use. */
    public static synchronized Glide get(Context context) {
        Checks.checkNotNull(context, "You cannot start a load on a null Context");
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new Glide(app != null ? app : context);
        }
        return instance;
    }

    /** get(context). */
    public static Glide a(Context context) {
        return get(context);
    }

    public void clearMemory() {
        memoryCache.evictAll();
    }

    public void trimMemory(int level) {
        memoryCache.evictAll();
    }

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
