/*
 * Three times of day in MORNING, NOON, NIGHT order; entries wraps values().
 */
package top.valvarex.timemachine.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TimeOfDay {
    MORNING,
    NOON,
    NIGHT;

    private static final EnumEntries<TimeOfDay> entries = EnumEntriesKt.enumEntries(values());
}
