/* Stand-in for Glide's RequestManager: starts requests for one Activity. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

public class RequestManager {

    private final Glide glide;
    private final Context context;

    RequestManager(Glide glide, Context context) {
        this.glide = glide;
        this.context = context;
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(glide, context);
    }
}
