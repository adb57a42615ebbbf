package app.util;

public final class ColorUtil {
	// a * b / c + d, e.g. the grey of a colour as r * 30 / 100 + ...
	public static int combine(int a, int b, int c, int d) {
		return a * b / c + d;
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(s);
	}
}
