/* Stand-in for Glide's RequestManagerRetriever: hands out the request manager for an Activity. */
package com.bumptech.glide;

import android.app.Activity;

import glideutil.Checks;

public class RequestManagerRetriever {

    private final Glide glide;

    RequestManagerRetriever(Glide glide) {
        this.glide = glide;
    }

    /** get(activity). */
    public RequestManager c(Activity activity) {
        Checks.checkNotNull(activity, "You cannot start a load on a null Activity");
        if (activity.isDestroyed())
            throw new IllegalArgumentException("You cannot start a load for a destroyed activity");
        return new RequestManager(glide, activity);
    }
}
