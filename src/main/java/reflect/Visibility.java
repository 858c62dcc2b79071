package reflect;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    /**
     * Built once at class load from values(), so it keeps declaration order.
     */
    private static final EnumEntries<Visibility> entries = EnumEntriesKt.enumEntries(values());
}
