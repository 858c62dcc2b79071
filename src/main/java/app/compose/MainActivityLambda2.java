package app.compose;

import kotlin.Unit;

import top.valvarex.timemachine.app.ui.theme.MaterialSurfaceKt;

import kotlin.jvm.functions.Function2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

final class MainActivityLambda2 implements Function2
{
	public static final MainActivityLambda2 instance = new MainActivityLambda2();

	public final void render(Composer $composer, int $changed)
	{
		// Same skip rule: low bits equal 2 and the composer is skipping.
		if (($changed & 3) == 2 && $composer.getSkipping())
		{
			$composer.skipToGroupEnd();
		} else
		{
			if (ComposerKt.isTraceInProgress())
			{
				// 356512177 must stay equal to lambda2's key in ComposableSingletons.
				ComposerKt.traceEventStart(
						356512177, $changed, -1,
						"top.valvarex.timemachine.app.ComposableSingletons$MainActivityKt.lambda-2.<"
								+ "anonymous> (MainActivity.kt:62)");
			}

			// Content is the shared lambda1 singleton, the same Function2 object on every render.
			MaterialSurfaceKt.MaterialSurface(
					false, false, ComposableSingletons.instance.getLambda1(), $composer, 384, 3);

			if (ComposerKt.isTraceInProgress())
			{
				ComposerKt.traceEventEnd();
			}
		}
	}

	@Override
	public Object invoke(Object p1, Object p2) {
		render((Composer) p1, ((Number) p2).intValue());
		return Unit.INSTANCE;
	}
}
