package kotlin.core;

/**
 * Declares nothing of its own; all members come from AbstractLazyBase.
 */
public abstract class AbstractLazyImpl extends AbstractLazyBase {
}
