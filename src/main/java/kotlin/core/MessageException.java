package kotlin.core;

/**
 * Unchecked, so callers need not declare it; message goes to super unchanged.
 */
public final class MessageException extends RuntimeException {
	public MessageException(String message) {
		super(message);
	}
}
