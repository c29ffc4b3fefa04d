/*
 * Holds one int constant, activityConnectionTest, so code can refer to it by name.
 */
package app.net;

public final class LayoutResIds {
	public static final int activityConnectionTest = 2131492892;
}
