package app.compose;

public abstract class MiscResourceIds {
	/**
	 * A to D are consecutive; E then jumps by 5, to 2131755018.
	 */
	public static int miscResourceA = 2131755010;
	public static int miscResourceB = 2131755011;
	public static int miscResourceC = 2131755012;
	public static int miscResourceD = 2131755013;
	public static int miscResourceE = 2131755018;
	public static int miscResourceF = 2131755019;
}
