/*
 * Renders MainContent inside MaterialSurface: render fetches mainContent from ComposableSingletons
 * and passes it to the surface as its content. invoke unboxes the Function2 arguments and
 * delegates to render.
 */
package app.compose;

import kotlin.Unit;

import top.valvarex.timemachine.app.ui.theme.MaterialSurfaceKt;

import kotlin.jvm.functions.Function2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

final class ThemedMainContentLambda implements Function2
{
	public static final ThemedMainContentLambda instance = new ThemedMainContentLambda();

	public final void render(Composer $composer, int $changed)
	{
		// When $changed & 3 is 2 and the composer can skip, neither the surface nor its content is
		// emitted again on this pass.
		if (($changed & 3) == 2 && $composer.getSkipping())
		{
			$composer.skipToGroupEnd();
		} else
		{
			if (ComposerKt.isTraceInProgress())
			{
				// 356512177 must stay equal to themedMainContent's key in ComposableSingletons.
				ComposerKt.traceEventStart(
						356512177, $changed, -1,
						"top.valvarex.timemachine.app.ComposableSingletons$MainActivityKt.lambda-2.<"
								+ "anonymous> (MainActivity.kt:62)");
			}

			// Content is the shared mainContent singleton, the same Function2 object on every render.
			MaterialSurfaceKt.MaterialSurface(
					false, false, ComposableSingletons.instance.getMainContent(), $composer, 384, 3);

			if (ComposerKt.isTraceInProgress())
			{
				ComposerKt.traceEventEnd();
			}
		}
	}

	/**
	 * changed must be a Number or the cast throws; the return value is always Unit.INSTANCE.
	 */
	@Override
	public Object invoke(Object composer, Object changed) {
		render((Composer) composer, ((Number) changed).intValue());
		return Unit.INSTANCE;
	}
}
