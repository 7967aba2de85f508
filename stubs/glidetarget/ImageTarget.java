/* Stand-in for Glide's CustomTarget (request.target): receives a load's result on the main thread. */
package glidetarget;

import android.graphics.drawable.Drawable;

import glidetransition.ImageTransition;

public abstract class ImageTarget<R> {

    /** The load finished; transition may be null. */
    public abstract void onResourceReady(R resource, ImageTransition transition);

    /** The load was cleared or failed; placeholder may be null. */
    public abstract void onLoadCleared(Drawable placeholder);
}
