package kotlin.core;

/**
 * Declares nothing of its own; all members come from kotlin.Lazy.
 */
public abstract class AbstractLazyImpl implements kotlin.Lazy {
}
