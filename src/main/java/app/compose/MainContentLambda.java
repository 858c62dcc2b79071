/*
 * Renders MainContent with no arguments besides the composer, between optional trace markers;
 * ThemedMainContentLambda passes this lambda, through the mainContent singleton, to
 * MaterialSurface as its content.
 */
package app.compose;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import top.valvarex.timemachine.app.MainActivityKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

final class MainContentLambda implements Function2
{
	public static final MainContentLambda instance = new MainContentLambda();

	public final void render(Composer $composer, int $changed)
	{
		if (($changed & 3) == 2 && $composer.getSkipping())
		{
			$composer.skipToGroupEnd();
		} else
		{
			if (ComposerKt.isTraceInProgress())
			{
				ComposerKt.traceEventStart(
						-1310253773, $changed, -1,
						"top.valvarex.timemachine.app.ComposableSingletons$MainActivityKt.lambda-1.<"
								+ "anonymous> (MainActivity.kt:63)");
			}
			MainActivityKt.MainContent($composer, 0);
			if (ComposerKt.isTraceInProgress())
			{
				ComposerKt.traceEventEnd();
			}
		}
	}
	/**
	 * Adapts the untyped Function2 call: changed must be a Number or the cast throws, and the
	 * result is always Unit.INSTANCE.
	 */
	@Override
	public Object invoke(Object composer, Object changed) {
		render((Composer) composer, ((Number) changed).intValue());
		return Unit.INSTANCE;
	}
}
