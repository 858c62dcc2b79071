/*
 * Four main tabs in declaration order, each with a display label and two drawable ids from
 * DrawableIds, one for the unselected state and one for the selected state. Callers pick
 * getIconRes or getSelectedIconRes by selection, and entries wraps values() in the same order.
 */
package top.valvarex.timemachine.app.ui;

import app.compose.DrawableIds;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MainTab {
    RECORD("\u8bb0\u5f55", DrawableIds.tabRecord, DrawableIds.tabRecordSelected),
    CHAT("AI\u52a9\u624b", DrawableIds.tabChat, DrawableIds.tabChatSelected),
    REPORT("\u5206\u6790", DrawableIds.tabReport, DrawableIds.tabReportSelected),
    PROFILE("\u6211\u7684", DrawableIds.tabProfile, DrawableIds.tabProfileSelected);

    private static final EnumEntries<MainTab> entries = EnumEntriesKt.enumEntries(values());

    private final String label;
    /**
     * Both drawable ids are read from DrawableIds when the enum initializes and are never
     * reassigned.
     */
    private final int iconRes;
    private final int selectedIconRes;

    MainTab(String label, int iconRes, int selectedIconRes) {
        this.label = label;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final int getSelectedIconRes() {
        return this.selectedIconRes;
    }

    public final String getLabel() {
        return this.label;
    }
}
