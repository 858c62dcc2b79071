package kotlin.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DiagnosticSeverity {
	WARNING, ERROR, HIDDEN;

	/**
	 * Built once at class load from values(), in declaration order.
	 */
	private static final EnumEntries<DiagnosticSeverity> entries = EnumEntriesKt.enumEntries(values());
}
