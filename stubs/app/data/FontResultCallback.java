package app.data;

/**
 * Stand-in for a library type: whatever a font load reports to (a FontHost.FontHostEntry).
 */
public interface FontResultCallback {
}
