package i2;

/**
 * Stand-in for a library class: null checks.
 */
public final class e_2 {
    // Throws NullPointerException naming expression when value is null.
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
