package com.lanreza.util;

import android.content.Context;

import java.io.File;

/**
 * Cleanup of ad-SDK and DataStore files from the app's internal storage.
 *
 * Scans <code>filesDir/datastore</code> and deletes every entry whose name
 * matches one of the ad-SDK patterns or ends in a DataStore extension
 * (<code>.pb</code>, <code>.preferences_pb</code>).
 */
public final class AdsDataStorePurger {

    /**
     * No instances; the class only has a static entry point.
     */
    private AdsDataStorePurger() {}

    /**
     * Scan the app's internal datastore directory and delete every matching file.
     *
     * All filesystem errors are swallowed.
     */
    public static void purgeUnityAdsDataStore(Context context) {
        try {
            File filesDir = context.getFilesDir();

            File datastore = new File(filesDir, "datastore");
            // Nothing to purge when the directory is absent or is a plain file.
            if (!datastore.isDirectory()) return;

            File[] entries = datastore.listFiles();
            // listFiles() returns null on an I/O error, which also ends the scan.
            if (entries == null) return;

            for (File entry : entries) {
                // Matching is case-insensitive. The .pb and .preferences_pb suffixes match any
                // DataStore file, whether or not an ad SDK wrote it.
                String name = entry.getName().toLowerCase();
                boolean adSdkFile =
                        name.contains("unity")
                     || name.contains("universal_request_store")
                     || name.contains("admob")
                     || name.contains("gma")
                     || name.contains("googlemobileads")
                     || name.contains("com.google.android.gms.ads")
                     || name.contains("facebook")
                     || name.contains("fan_")
                     || name.endsWith(".pb")
                     || name.endsWith(".preferences_pb");
                if (adSdkFile) {
                    // The result of delete() is ignored.
                    //noinspection ResultOfMethodCallIgnored
                    entry.delete();
                }
            }
        } catch (Throwable ignored) {
            // Cache housekeeping never propagates errors.
        }
    }
}
