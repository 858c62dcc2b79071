/*
 * Composable body that draws the filled ArrowBack material icon with 24 dp padding and the text
 * "Back", and is handed to FavoritesComposables.backIcon. The Object-typed invoke unboxes the
 * change flags and forwards them to the typed invoke. The typed invoke skips when allowed,
 * brackets drawing with trace events while tracing, then renders the Icon.
 */
package top.valvarex.timemachine.app.ui;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.WindowInsetsKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.graphics.vector.VectorPainterKt;
import androidx.compose.ui.unit.DensityKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class FavoritesBackIcon implements Function2 {
    public static final FavoritesBackIcon INSTANCE = new FavoritesBackIcon();

    @Override
    public Object invoke(Object composer, Object changed) {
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
            // This key matches the one FavoritesComposables passes for backIcon, so change both
            // together.
            ComposerKt.traceEventStart(713337342, changed, -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons$FavoritesActivityKt.lambda-1.<anonymous> (FavoritesActivity.kt:313)");
        }
        // rememberVectorPainter keeps the same painter across recompositions while this
        // ImageVector stays the same.
        ImageVector icon = ArrowBackKt.getArrowBack(Icons.INSTANCE.getDefault());
        // Java cannot call the Dp overloads (padding-3ABfNKs); 24 px at density 1 are 24 dp.
        Modifier modifier = PaddingKt.padding(Modifier.Companion, WindowInsetsKt.asPaddingValues(WindowInsetsKt.WindowInsets(24, 24, 24, 24), DensityKt.Density(1f, 1f)));
        IconKt.Icon(VectorPainterKt.rememberVectorPainter(icon, composer, 0), null, "Back", modifier, composer, 3504, 0);
        // Tracing is checked again so that traceEventEnd pairs with a traceEventStart made while
        // tracing was on.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
