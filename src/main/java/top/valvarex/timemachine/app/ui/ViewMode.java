/*
 * Three view modes in Normal, Card, Edit order; entries wraps values().
 */
package top.valvarex.timemachine.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ViewMode {
    Normal,
    Card,
    Edit;

    private static final EnumEntries<ViewMode> entries = EnumEntriesKt.enumEntries(values());
}
