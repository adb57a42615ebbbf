package app.render;

/**
 * Holds choice fields with no behaviour of its own.
 */
public final class ChoiceState {
    public int indexB;
    public int indexC;
    public boolean flagD;
    public boolean flagE;
    public String label;
}
