package app.engine;

/** Frame clock, tick counters, fps and the wait timer. */
public final class Config {
	public static long now;
	public static long lastTick;
	public static long tickInterval;
	// slow animation counter, advanced by the renderer every tickInterval ms
	public static int ticks;
	public static int frameCount;
	public static boolean active;
	public static long startTime;
	public static long elapsed;
	public static long pausedTime;
	public static long totalTime;
	static long waitEnd;

	public int fps;
	public long fpsStart;

	// isBusy() stays true for ms milliseconds
	public static void startWait(int ms) {
		waitEnd = System.currentTimeMillis() + ms;
	}

	public static boolean isBusy() {
		return System.currentTimeMillis() < waitEnd;
	}
}
