/* Stand-in for Glide's BaseRequestOptions: the options shared by every request (here only its size). */
package com.bumptech.glide.request;

public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> {

    /** The size to deliver, or -1 for the source's own size. */
    protected int overrideWidth = -1;
    protected int overrideHeight = -1;

    @SuppressWarnings("unchecked")
    public T override(int width, int height) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("Override size must be positive: " + width + "x" + height);
        overrideWidth = width;
        overrideHeight = height;
        return (T) this;
    }
}
