/*
 * Exposes a static composition local that holds a Function1 navigator. Reading it outside any
 * provider runs the default factory, which throws IllegalStateException, so callers must provide a
 * navigator first.
 */
package top.valvarex.timemachine.app.ui;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import kotlin.jvm.functions.Function1;

public abstract class SlideBackNavigatorProvider {

    /**
     * Because the local is static, providing a new value recomposes the whole provided subtree
     * instead of only the places that read it.
     */
    private static final ProvidableCompositionLocal<Function1> navigatorLocal = CompositionLocalKt.staticCompositionLocalOf(() -> missingNavigator());

    // Default value of the composition local: fails when no navigator was provided
    private static final Function1 missingNavigator() {
        throw new IllegalStateException("No SlideBackNavigator provided");
    }

    public static final ProvidableCompositionLocal<Function1> getNavigator() {
        return navigatorLocal;
    }
}
