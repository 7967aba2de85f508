/* Stand-in for Glide's RequestManagerRetriever: hands out the request manager for an Activity. */
package com.bumptech.glide;

import android.app.Activity;

import com.bumptech.glide.util.Preconditions;

public class RequestManagerRetriever {

    private final Glide glide;

    RequestManagerRetriever(Glide glide) {
        this.glide = glide;
    }

    public RequestManager get(Activity activity) {
        Preconditions.checkNotNull(activity, "You cannot start a load on a null Activity");
        if (activity.isDestroyed())
            throw new IllegalArgumentException("You cannot start a load for a destroyed activity");
        // Builds a new manager on every call, unlike Glide, which reuses one per activity and ties
        // it to that activity's lifecycle.
        return new RequestManager(glide, activity);
    }
}
