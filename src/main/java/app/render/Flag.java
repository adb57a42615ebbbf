/*
 * Holds one mutable boolean, false until a caller sets it.
 */
package app.render;

public final class Flag {
    public boolean enabled;
}
