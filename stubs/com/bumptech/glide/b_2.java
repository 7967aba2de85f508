/* Stand-in for Glide's main object as FirebaseFixStats reaches it: Glide -> engine -> disk cache. */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.Engine;

import java.io.File;

import glideutil.Checks;

public class b_2 {

    private static b_2 instance;

    /** The engine, whose disk cache is the folder cacheDir/image_manager_disk_cache. */
    public final Engine a;

    private b_2(Context context) {
        this.a = new Engine(new File(context.getCacheDir(), "image_manager_disk_cache"));
    }

    /** get(context): the one instance. */
    public static synchronized b_2 a(Context context) {
        Checks.checkNotNull(context, "You cannot start a load on a null Context");
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new b_2(app != null ? app : context);
        }
        return instance;
    }
}
