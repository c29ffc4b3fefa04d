package app.net;

public final class ViewResIds {
	public static final int firstViewId = 2131296359;
	public static final int secondViewId = 2131296507;
	public static final int thirdViewId = 2131296617;
	public static final int fourthViewId = 2131296768;
}
