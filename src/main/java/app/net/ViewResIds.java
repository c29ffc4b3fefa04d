/*
 * Holds four int constants named btnTest, lblResult, progressBar and webError.
 */
package app.net;

public final class ViewResIds {
	public static final int btnTest = 2131296359;
	public static final int lblResult = 2131296507;
	public static final int progressBar = 2131296617;
	public static final int webError = 2131296768;
}
