/* Plain stand-in for the Unity Ads app-set-id data source: hands a task result to its continuation. */
package com.unity3d.ads.core.data.datasource;

import u8.ResultContinuation;

public final class AndroidAppSetIdDataSource {
    private AndroidAppSetIdDataSource() {
    }

    public static void a(ResultContinuation c, Object result) {
        c.resume(result);
    }
}
