package app.render;

/**
 * Bounds and a margin with no behaviour of their own.
 */
public final class Layout {
    public int bottom;
    public int left;
    public int right;
    public int top;

    public int margin;
}
