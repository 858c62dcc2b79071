package app.compose;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class ComposableSingletons
{
	public static final ComposableSingletons instance = new ComposableSingletons();

	/**
	 * Each key must equal the one its body passes to traceEventStart, e.g. -1310253773 for
	 * mainContent.
	 */
	public static Function2 mainContent = ComposableLambdaKt.composableLambdaInstance(
			-1310253773, false, MainContentLambda.instance);
	public static Function2 themedMainContent = ComposableLambdaKt.composableLambdaInstance(
			356512177, false, ThemedMainContentLambda.instance);
	public static Function2 greeting = ComposableLambdaKt.composableLambdaInstance(
			-345490956, false, GreetingLambda.instance);

	/**
	 * ThemedMainContentLambda reads this at render time, after static init.
	 */
	public final Function2 getMainContent()
	{
		return mainContent;
	}
	public final Function2 getThemedMainContent()
	{
		return themedMainContent;
	}
}
