package app.compose;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class ComposableSingletons
{
	public static final ComposableSingletons instance = new ComposableSingletons();

	/**
	 * Each key must equal the one its body passes to traceEventStart, e.g. -1310253773 for
	 * lambda1.
	 */
	public static Function2 lambda1 = ComposableLambdaKt.composableLambdaInstance(
			-1310253773, false, MainActivityLambda1.instance);
	public static Function2 lambda2 = ComposableLambdaKt.composableLambdaInstance(
			356512177, false, MainActivityLambda2.instance);
	public static Function2 lambda3 = ComposableLambdaKt.composableLambdaInstance(
			-345490956, false, MainActivityLambda3.instance);

	/**
	 * MainActivityLambda2 reads this at render time, after static init.
	 */
	public final Function2 getLambda1()
	{
		return lambda1;
	}
	public final Function2 getLambda2()
	{
		return lambda2;
	}
}
