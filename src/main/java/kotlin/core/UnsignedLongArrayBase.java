package kotlin.core;

import java.util.Collection;

import o7.UnsignedCollection;

public abstract class UnsignedLongArrayBase implements Collection<ULong>, UnsignedCollection {
    /**
     * index is not range-checked here; out of range throws ArrayIndexOutOfBoundsException.
     */
    public static final long getULongAt(long[] storage, int index) {
        return ULong.filterNotNull(storage[index]);
    }
}
