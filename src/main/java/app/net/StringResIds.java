/*
 * Holds four int constants, firstResId through fourthResId, that code refers to by name.
 */
package app.net;

public final class StringResIds {
	public static final int firstResId = 2131100247;
	public static final int secondResId = 2131100260;
	public static final int thirdResId = 2131100281;
	public static final int fourthResId = 2131100282;
}
