/*
 * Three dialogue styles, each carrying a fixed display label that is set through the constructor
 * and read back by getLabel; entries wraps values() in declaration order.
 */
package top.valvarex.timemachine.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DialogueStyle {
    Summary("\u603b\u7ed3"),
    Dialogue("\u5bf9\u8bdd"),
    DeepDialogue("\u6df1\u5ea6\u5bf9\u8bdd");

    private static final EnumEntries<DialogueStyle> entries = EnumEntriesKt.enumEntries(values());

    private final String label;

    DialogueStyle(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
