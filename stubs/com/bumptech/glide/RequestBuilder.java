/*
 * Stand-in for Glide's RequestBuilder (bitmap requests only): decodes the model on the calling
 * thread, scales it to the override size, caches it in Glide's memory cache and delivers it to the
 * target on the main thread.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String ASSET_PREFIX = "/android_asset/";

    private final Glide glide;
    private final Context context;
    private Object model;

    RequestBuilder(Glide glide, Context context) {
        this.glide = glide;
        this.context = context;
    }

    /** The model: a Uri, a File or a path / uri string. */
    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <Y extends CustomTarget<TranscodeType>> Y into(Y target) {
        Preconditions.checkNotNull(target, "You must pass in a non null Target");
        // The key covers only the model and the override size, and decoding runs at once on the
        // calling thread, unlike Glide, which decodes on background executors.
        final String key = model + "@" + overrideWidth + "x" + overrideHeight;
        Bitmap bitmap = glide.cached(key);
        if (bitmap == null) {
            try {
                bitmap = decode();
            } catch (Exception | OutOfMemoryError e) {
                bitmap = null;
            }
            if (bitmap != null) glide.cache(key, bitmap);
        }
        final Bitmap result = bitmap;
        MAIN.post(() -> {
            if (result != null) target.onResourceReady((TranscodeType) result, null);
            else target.onLoadCleared(null);
        });
        return target;
    }

    private Uri uri() {
        if (model instanceof Uri) return (Uri) model;
        if (model instanceof File) return Uri.fromFile((File) model);
        if (model instanceof String) {
            String s = (String) model;
            return s.contains(":") ? Uri.parse(s) : Uri.fromFile(new File(s));
        }
        return null;
    }

    private InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            String path = uri.getPath();
            if (path == null) throw new IOException("No path in " + uri);
            if (path.startsWith(ASSET_PREFIX)) return context.getAssets().open(path.substring(ASSET_PREFIX.length()));
            return new FileInputStream(path);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    /** Decodes the model, sampled down toward the override size and then scaled to it exactly. */
    private Bitmap decode() throws IOException {
        Uri uri = uri();
        if (uri == null) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        if (overrideWidth > 0 && opts.outWidth > 0 && opts.outHeight > 0) {
            // For example, 256x256 into 64x64 decodes at a quarter of the size.
            opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / overrideWidth, opts.outHeight / overrideHeight));
        }
        opts.inJustDecodeBounds = false;
        Bitmap decoded;
        try (InputStream in = open(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, opts);
        }
        if (decoded == null || overrideWidth <= 0) return decoded;
        if (decoded.getWidth() == overrideWidth && decoded.getHeight() == overrideHeight) return decoded;
        // The bitmap is stretched to exactly the override size, ignoring aspect ratio, unlike
        // Glide's default downsampling.
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, overrideWidth, overrideHeight, true);
        if (scaled != decoded) decoded.recycle();
        return scaled;
    }
}
