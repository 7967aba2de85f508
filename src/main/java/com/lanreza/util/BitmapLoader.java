/*
 * Loads an asset image as a bitmap of the requested size and keeps it in a process-wide LRU cache.
 * load first checks the cache, then decodes only the image bounds. From those bounds it derives a
 * subsampling factor, decodes the pixels, and scales the result exactly to the target before
 * caching it. A cache miss opens the asset stream twice.
 */
package com.lanreza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.LruCache;

import java.io.InputStream;

/**
 * Static helper that loads an asset bitmap, decoding it to the requested
 * size and caching the result in an {@link LruCache}. Dithering and pixel format
 * follow the caller's request.
 *
 * <pre>
 *   Bitmap b = BitmapLoader.load(ctx, "img/board.png", rect, false);
 * </pre>
 */
public final class BitmapLoader {

    /** Cache sized at 1/8 of max heap. */
    private static final LruCache<String, Bitmap> cache;

    static {
        // The cache budget is in kilobytes and equals one eighth of max heap; for example, a 256
        // MB heap gives 32768 KB.
        final int maxMemKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSizeKb = maxMemKb / 8;
        cache = new LruCache<String, Bitmap>(cacheSizeKb) {
            // Entries are weighed in KB so that they compare directly with the KB budget.
            @Override public int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static Bitmap load(Context ctx, String assetName, Rect target, boolean dithering) {
        // The key combines the asset, the target size or "raw", and the format, for example
        // img/board.png@300x200#8888. This lets one asset cached at several sizes or formats keep
        // separate entries.
        final String key = new StringBuilder().append(assetName).append("@")
                .append(target != null ? target.width() + "x" + target.height() : "raw")
                .append(dithering ? "#565" : "#8888")
                .toString();
        Bitmap cached = cache.get(key);
        // A recycled bitmap left in the cache is decoded again and then replaces the old entry.
        if (cached != null && !cached.isRecycled()) return cached;

        final BitmapFactory.Options probe = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        probe.inJustDecodeBounds = true;
        try (InputStream in = ctx.getAssets().open(assetName)) {
            BitmapFactory.decodeStream(in, null, probe);
        } catch (Exception ignored) {}

        final int reqW = target != null ? target.width()  : probe.outWidth;
        final int reqH = target != null ? target.height() : probe.outHeight;

        // The probe options are reused, so the bounds read by the sample-size calculation below
        // are still there.
        final BitmapFactory.Options opts = probe;
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig  = dithering ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        opts.inDither           = dithering;
        opts.inMutable          = true;
        // The factor is the smaller of the width and height ratios, at least 1. For example,
        // 1200x900 into 300x300 gives min(4, 3) = 3.
        opts.inSampleSize       = Math.max(1, Math.min(
                probe.outWidth  / Math.max(1, reqW),
                probe.outHeight / Math.max(1, reqH)));

        Bitmap bm = null;
        try (InputStream in = ctx.getAssets().open(assetName)) {
            bm = BitmapFactory.decodeStream(in, null, opts);
        } catch (OutOfMemoryError oom) {
            // On out-of-memory a GC is requested and the error is rethrown to the caller.
            System.gc();
            throw oom;
        } catch (Exception e) {
            return null;
        }

        if (bm != null && (bm.getWidth() != reqW || bm.getHeight() != reqH)) {
            // Subsampling only approximates the target, so a filtered rescale makes the result
            // exactly reqW by reqH.
            bm = Bitmap.createScaledBitmap(bm, reqW, reqH, true);
        }
        if (bm != null) cache.put(key, bm);
        return bm;
    }
}
