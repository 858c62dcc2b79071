package top.valvarex.timemachine.app.ui;

import kotlin.Unit;

import app.compose.DrawableIds;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.unit.Dp;

import kotlin.jvm.functions.Function2;

/**
 * Draws the second record icon from a drawable resource with 24 dp padding.
 */
final class RecordComponentsLambda2 implements Function2 {
    public static final RecordComponentsLambda2 INSTANCE = new RecordComponentsLambda2();

    @Override
    public Object invoke(Object composer, Object changed) {
        // Bridge for callers holding a raw Function2. An argument that is not a Composer or a
        // Number fails with ClassCastException.
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // Skip recomposition when nothing changed
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // This key matches secondContent in RecordComponentsLambdas, so change both together.
            ComposerKt.traceEventStart(1778401239, changed, -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons$RecordComponentsKt.lambda-2.<anonymous> (RecordComponents.kt:394)");
        }
        Painter painter = PainterResources_androidKt.painterResource(DrawableIds.recordSecondIcon, composer, 0);
        long tint = Color.Companion.getColor();
        Modifier modifier = PaddingKt.padding(Modifier.Companion, Dp.fromInt(24));
        // null is passed where FavoritesBackIcon passes "Back", so this icon has no description
        // text.
        IconKt.painterIcon(painter, null, modifier, tint, composer, 3504, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
