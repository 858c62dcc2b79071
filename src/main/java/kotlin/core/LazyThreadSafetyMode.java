package kotlin.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LazyThreadSafetyMode {
	/**
	 * Reordering these constants changes their ordinal() values and values() order.
	 */
	SYNCHRONIZED, PUBLICATION, NONE;

	private static final EnumEntries<LazyThreadSafetyMode> entries = EnumEntriesKt.enumEntries(values());
}
