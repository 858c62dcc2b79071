package kotlin.core;

import java.util.Collection;

import kotlin.ULong;
import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class UnsignedLongArrayBase implements Collection<ULong>, KMappedMarker {
    /**
     * index is not range-checked here; out of range throws ArrayIndexOutOfBoundsException.
     */
    public static final long getULongAt(long[] storage, int index) {
        return storage[index];
    }
}
