package kotlin.core;

import h7.EnumEntries;
import h7.EnumEntriesKt;

public enum LazyThreadSafetyMode {
	/**
	 * Reordering these constants changes their ordinal() values and values() order.
	 */
	SYNCHRONIZED, PUBLICATION, NONE;

	private static final EnumEntries<LazyThreadSafetyMode> entries = EnumEntriesKt.enumEntries(values());
}
