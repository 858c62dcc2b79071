package top.valvarex.timemachine.app.ui;

import kotlin.Unit;

import app.compose.DrawableIds;

import androidx.compose.ui.res.PainterResources_androidKt;

import kotlin.jvm.functions.Function2;

import androidx.compose.foundation.ImageKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

/**
 * Shows the pause button's image (the fourth record image) through Image, with no modifier or tint of its own.
 */
final class PauseIcon implements Function2 {
    /**
     * Stateless, so one shared instance is enough for every call site.
     */
    public static final PauseIcon INSTANCE = new PauseIcon();

    @Override
    public Object invoke(Object composer, Object changed) {
        // Bridge for callers holding a raw Function2. A wrongly typed argument fails with
        // ClassCastException.
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    /**
     * Only the two lowest bits of changed decide skipping; the whole value still goes to tracing.
     */
    public final void invoke(Composer composer, int changed) {
        // Skip recomposition when nothing changed
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // This key matches pauseIcon in RecordComponentsIcons, so change both together.
            ComposerKt.traceEventStart(-1979404252, changed, -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons$RecordComponentsKt.lambda-4.<anonymous> (RecordComponents.kt:555)");
        }
        // The null second argument leaves the image without description text.
        ImageKt.Image(PainterResources_androidKt.painterResource(DrawableIds.recordFourthImage, composer, 0), null, null, null, null, 0.0f, null, composer, 48, 124);
        // Ends the trace section begun above, under the same tracing check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
