package sequences;

/**
 * Declares no members, so everything it offers is inherited from its superclass.
 */
public abstract class SequenceBase extends com.facebook.appevents.o_2 {
}
