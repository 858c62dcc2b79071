package top.valvarex.timemachine.app.ui;

import kotlin.Unit;

import app.compose.DrawableIds;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.WindowInsetsKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.unit.DensityKt;

import kotlin.jvm.functions.Function2;

/**
 * Draws the 全部播放 button's icon (the second record icon) from a drawable resource with 24 dp padding.
 */
final class PlayAllIcon implements Function2 {
    /**
     * No fields besides this one, so a single shared instance serves all callers.
     */
    public static final PlayAllIcon INSTANCE = new PlayAllIcon();

    @Override
    public Object invoke(Object composer, Object changed) {
        // Bridge for callers holding a raw Function2. An argument that is not a Composer or a
        // Number fails with ClassCastException.
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    /**
     * changed is the Compose change mask; its two lowest bits decide skipping, and the full mask
     * is handed to tracing.
     */
    public final void invoke(Composer composer, int changed) {
        // Skip recomposition when nothing changed
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // This key matches playAllIcon in RecordComponentsIcons, so change both together.
            ComposerKt.traceEventStart(1778401239, changed, -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons$RecordComponentsKt.lambda-2.<anonymous> (RecordComponents.kt:394)");
        }
        // The trailing 0 is painterResource's own change mask.
        Painter painter = PainterResources_androidKt.painterResource(DrawableIds.recordSecondIcon, composer, 0);
        // Java cannot call the Dp overloads (padding-3ABfNKs); 24 px at density 1 are 24 dp.
        Modifier modifier = PaddingKt.padding(Modifier.Companion, WindowInsetsKt.asPaddingValues(WindowInsetsKt.WindowInsets(24, 24, 24, 24), DensityKt.Density(1f, 1f)));
        // null is passed where FavoritesBackIcon passes "Back", so this icon has no description
        // text.
        IconKt.Icon(painter, null, null, modifier, composer, 3504, 0);
        // Closes the trace section opened above; both ends share the same check so they stay
        // paired.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
