/*
 * Plain stand-in for Play Core's AppUpdateManager: there is no store here, so the installed
 * version is always the newest ("not available").
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private final Context context;

    private AppUpdateManager(Context context) {
        this.context = context;
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int version = 0;
        try {
            version = (int) context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            version = 0;
        }
        return Task.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, version));
    }
}
