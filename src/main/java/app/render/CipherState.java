package app.render;

import java.lang.reflect.Array;

/**
 * Every array is allocated per instance at a fixed size: keyTable is 4x4, keyBuffer and hashBuffer
 * are 20 bytes, the iv, counter, temp and mac blocks are 8 bytes, nonceBuffer is 12 bytes, and
 * schedule holds 52 ints.
 */
public final class CipherState {
    public int countA;
    public int countD;
    public int countE;
    public int countG;
    public int countI;
    public int countK;
    public int countN;
    public int countO;
    public int countQ;
    public int indexC;
    public int indexD;
    public int indexF;
    public int indexJ;
    public int indexK;
    public int indexM;
    public int indexN;
    public int indexQ;
    public int indexR;
    public PieceShape cipher;
    public int indexS;
    public int indexT;
    public int indexU;
    public int indexV;
    public int indexW;
    public int indexX;
    public int lastDiscard;
    public int claimTile;
    public byte[] keyBuffer = new byte[20];
    public byte[][] keyTable = (byte[][]) Array.newInstance(Byte.TYPE, 4, 4);
    public byte[] byteBuffer = new byte[32];
    public String[] names = new String[32];
    public byte[] tags = new byte[2];
    public String[] labels = new String[2];
    public byte[] ivBuffer = new byte[8];
    public byte[] counterBlock = new byte[8];
    public byte[] tempBlock = new byte[8];

    public byte[] codeA = new byte[10];
    public byte[] codeB = new byte[10];
    public byte[] codeC = new byte[10];
    public byte[] codeD = new byte[10];
    public byte[] codeE = new byte[10];
    public int[] roundKeys = new int[5];
    public byte[] nonceBuffer = new byte[12];
    public byte[] hashBuffer = new byte[20];
    public int[] schedule = new int[52];
    public byte[] macBuffer = new byte[8];
}
