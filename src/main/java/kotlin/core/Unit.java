package kotlin.core;

/**
 * The type with only one value: the Unit object. This type corresponds to the `void` type in Java.
 */

public final class Unit {
	public static final Unit instance = new Unit();

	/**
	 * Private, so no other class can create a Unit besides instance.
	 */
	private Unit() {
	}

	@Override
	public String toString() {
		return "kotlin.Unit";
	}
}
