package app.render;

public final class SaveState {
    public byte[][] shapeChoices;
    public int[] stageResults;
    public Button portrait;

    public short avatarId;
    public short shapeRecord;

    public int flags;
    public int points;
    public int totalWinnings;
    public int fieldF;
    public int fieldG;
    public int fieldJ;
    public int animStep;
    public int animTimer;

    /**
     * shapeChoices is 4 rows of 2 bytes and stageResults holds 32 ints; all start at zero.
     */
    public SaveState() {
        this.shapeChoices = new byte[4][2];
        this.stageResults = new int[32];
        this.portrait = new Button();
    }
}
