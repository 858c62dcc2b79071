package kotlin.core;

/**
 * Declares no constructor, so only the no-argument form exists.
 */
public final class ContractViolationException extends RuntimeException {
}
