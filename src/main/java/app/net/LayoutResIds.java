package app.net;

public final class LayoutResIds {
	public static final int layoutId = 2131492892;
}
