/* Stand-in for Glide's Transition (request.transition): an animation to show a loaded resource with. */
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
