/* Stand-in for Glide's Transition (request.transition): an animation to show a loaded resource with. */
package glidetransition;

public interface ImageTransition {
}
