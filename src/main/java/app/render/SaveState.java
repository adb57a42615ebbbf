package app.render;

import java.lang.reflect.Array;

public final class SaveState {
    public byte[][] table;
    public int[] values;
    public Button blockState;

    public short fieldA;
    public short fieldB;

    public int fieldC;
    public int fieldD;
    public int fieldE;
    public int fieldF;
    public int fieldG;
    public int fieldJ;
    public int animStep;
    public int animTimer;

    /**
     * table is 4 rows of 2 bytes and values holds 32 ints; all start at zero.
     */
    public SaveState() {
        this.table = (byte[][]) Array.newInstance(Byte.TYPE, 4, 2);
        this.values = new int[32];
        this.blockState = new Button();
    }
}
