package kotlin.core;

import h7.EnumEntries;
import h7.EnumEntriesKt;

public enum DiagnosticSeverity {
	WARNING, ERROR, HIDDEN;

	/**
	 * Built once at class load from values(), in declaration order.
	 */
	private static final EnumEntries<DiagnosticSeverity> entries = EnumEntriesKt.enumEntries(values());
}
