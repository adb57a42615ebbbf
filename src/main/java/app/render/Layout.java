package app.render;

/**
 * One decision of MahjongAi.computeMove: the action, the seat it concerns, its tile value, the seat
 * the tile came from and the option bits offered to the player.
 */
public final class Layout {
    public int action;
    public int seat;
    public int value;
    public int options;

    public int source;
}
