/*
 * Wraps six icon objects in Compose lambdas so screens can pass them wherever a composable slot is
 * expected. Each field is built once, when the class is first loaded, by calling
 * composableLambdaInstance with a fixed key, false for the tracked flag and the icon object. The
 * getters return whatever the static field holds at that moment, and INSTANCE is the only object
 * the class creates itself.
 */
package top.valvarex.timemachine.app.ui;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class RecordComponentsIcons {

    public static final RecordComponentsIcons INSTANCE = new RecordComponentsIcons();

    /**
     * The fields are not final, so code that assigns one changes what its getter returns from then
     * on.
     */
    public static Function2 originalTextIcon = ComposableLambdaKt.composableLambdaInstance(1093794464, false, OriginalTextIcon.INSTANCE);

    public static Function2 playAllIcon = ComposableLambdaKt.composableLambdaInstance(1778401239, false, PlayAllIcon.INSTANCE);

    public static Function2 playIcon = ComposableLambdaKt.composableLambdaInstance(1881062395, false, PlayIcon.INSTANCE);

    public static Function2 pauseIcon = ComposableLambdaKt.composableLambdaInstance(-1979404252, false, PauseIcon.INSTANCE);

    public static Function2 dialogueModeOnIcon = ComposableLambdaKt.composableLambdaInstance(1830617795, false, DialogueModeOnIcon.INSTANCE);

    public static Function2 dialogueModeOffIcon = ComposableLambdaKt.composableLambdaInstance(1345672546, false, DialogueModeOffIcon.INSTANCE);

    public final Function2 getOriginalTextIcon() {
        return originalTextIcon;
    }

    public final Function2 getPlayAllIcon() {
        return playAllIcon;
    }

    public final Function2 getPlayIcon() {
        return playIcon;
    }

    public final Function2 getPauseIcon() {
        return pauseIcon;
    }

    public final Function2 getDialogueModeOnIcon() {
        return dialogueModeOnIcon;
    }

    public final Function2 getDialogueModeOffIcon() {
        return dialogueModeOffIcon;
    }
}
