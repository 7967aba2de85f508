/* Stand-in for Glide's CustomTarget (request.target): receives a load's result on the main thread. */
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

public abstract class CustomTarget<R> {

    /** The load finished; transition may be null. */
    public abstract void onResourceReady(R resource, Transition<? super R> transition);

    /** The load was cleared or failed; placeholder may be null. */
    public abstract void onLoadCleared(Drawable placeholder);
}
