/*
 * Renders the Greeting composable with the fixed name "Android" from a stateless singleton lambda;
 * invoke unboxes its two arguments and calls render, which either skips or calls Greeting between
 * optional trace markers.
 */
package app.compose;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import top.valvarex.timemachine.app.MainActivityKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

final class GreetingLambda implements Function2
{
	public static final GreetingLambda instance = new GreetingLambda();

	public final void render(Composer $composer, int $changed)
	{
		// Rendering is skipped only when the low two bits of $changed equal 2 and the composer
		// allows skipping; for example, $changed 6 gives 6 & 3 = 2.
		if (($changed & 3) == 2 && $composer.getSkipping())
		{
			$composer.skipToGroupEnd();
		} else
		{
			if (ComposerKt.isTraceInProgress())
			{
				// -345490956 must stay equal to greeting's key in ComposableSingletons.
				ComposerKt.traceEventStart(
						-345490956, $changed, -1,
						"top.valvarex.timemachine.app.ComposableSingletons$MainActivityKt.lambda-3.<"
								+ "anonymous> (MainActivity.kt:290)");
			}
			MainActivityKt.Greeting("Android", null, $composer, 6, 2);
			if (ComposerKt.isTraceInProgress())
			{
				ComposerKt.traceEventEnd();
			}
		}
	}

	@Override
	public Object invoke(Object composer, Object changed) {
		render((Composer) composer, ((Number) changed).intValue());
		return Unit.INSTANCE;
	}
}
