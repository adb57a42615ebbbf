package app.data;

// settings value saved when the settings screen opens and put back on cancel
public final class GameConfig {
	public static int level;
}
