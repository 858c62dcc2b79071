package app.compose;

public abstract class ThemeResourceIds {
	/**
	 * Not final, so readers get this value at runtime and javac never inlines it.
	 */
	public static int appTheme = 2131886389;
}
