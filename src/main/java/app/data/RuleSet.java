package app.data;

// debug switch: lets keys 8, 9, 10 and 16 win the hand at once
public final class RuleSet {
	public static boolean cheatsEnabled;
}
