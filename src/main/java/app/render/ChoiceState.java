/*
 * Holds a label with fan and enabled values plus their defaults.
 */
package app.render;

public final class ChoiceState {
    public int defaultFan;
    public int fan;
    public boolean defaultEnabled;
    public boolean enabled;
    public String label;
}
