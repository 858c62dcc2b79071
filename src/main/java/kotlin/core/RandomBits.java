package kotlin.core;

public abstract class RandomBits {
	// Reads the bits as an unsigned value and converts it to a double.
	public static final double bitsToUnitDouble(long bits) {
        // Splitting at bit 11 keeps the sign bit out: -1 gives about 2^64.
        return (double) (bits >>> 11) * 2048 + (bits & 0x7ffL);
	}
}
