package app.render;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.TextView;

import anim.ShadeHelper;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;

import app.data.AnimatorListener;

import engine.Bitmap2;
import engine.Config;
import engine.FileStore;
import engine.Painter;
import engine.SoundPlayer;

// Game renderer; the constructor sets up the shared engine objects and loads settings, scoring rules and table data.
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static SangoMj16v2 activity;
    /**
     * Byte 0 is the sound switch (1 means on) and byte 4 the speed. The "cfg" record is read into
     * this same array, so afterwards it holds the loaded values.
     */
    public static byte[] configBytes = {1, -1, 4, 0, 0, 0, 0, 0};
    public static boolean initialized = false;
    public static boolean assetsLoaded = false;
    public static boolean paused = false;
    public static SoundPlayer sfxPlayer = new SoundPlayer();
    public static FileStore input = new FileStore();
    public static Painter canvas = new Painter();
    public static Config timer = new Config();
    public static ResourceLoader imageCache = new ResourceLoader();
    public static ShadeHelper cache = new ShadeHelper();
    public static MessageWindow board2 = new MessageWindow();
    public static AnimatorListener miscData = new AnimatorListener();
    public static Effect effectPlayer = new Effect();
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int scrollX;
    public int scrollY;
    public int runState;
    public ProgressDialog progressDialog;
    public int drawMode;
    public int frameCounter;
    public boolean needsRedraw;
    public byte speed;
    public byte[] bufferA;
    public byte[] bufferB;
    public int mode;
    public boolean paused2;
    public boolean soundOn;
    public boolean firstRun;
    public boolean dirty;
    public boolean drawEnabled;
    public boolean dirty2;
    public int count3;
    public int activeCardId;
    public boolean dirty3;
    public int blockCount;
    public SaveState[] sprites;
    public int playerCount;
    public int activeIndex;
    public MahjongAi board;
    public int[] dice;
    public int count;
    public Layer[] commands;
    public Button[] backgrounds;
    public int pendingCount;
    public int gameMode;
    public int phase;
    public Board ball;
    public int pendingTimer;
    public int gameTick;
    public int count2;
    public int columns;
    public int[] handTiles;
    public int[] cursorX;
    public Bitmap2 activeTile;
    public int animState;
    public int tileWidth;
    public int tileHeight;
    public int barWidth;
    public int comboCount;
    public int animFrame2;
    public int[] barOffsets;
    public int animFrame3;
    public int resultPhase;
    public int kongCount;
    public String message2;
    public int messageTimer;
    public int fadeAlpha;
    public int scrollStep;
    public boolean busy;
    public int rotation;
    public int highlightIndex;
    public int highlightRow;
    public int highlightCol;
    public int focusIndex;
    public int cardIndex;
    public int discardCursor;
    public int[] queueSlots;
    public int[] queueValues;
    public int buttonState;
    public boolean autoStart;
    public int chowCount;
    public int boardWidth2;
    public int boardHeight2;
    public int maxScrollX;
    public int maxScrollY;
    public int itemCount;
    public int dealerIndex;
    public String message;
    public int idleTimer;
    public int level;
    public int centerIndex;
    public int cityCount;
    public int[] blockBuffer;
    public int cardCount;
    public int coinCount;
    public int alertCode;
    public int animFrame;
    public int blinkFrame;
    public int currentPlayer;
    public int bufferCount;
    public int deckSize;
    public byte[][] cardKinds;
    public int[] cardFlags;
    public Bitmap2[][] cardImages;
    public Bitmap2[] iconImages;
    public int[][] cardValues;
    public int[] levels;
    public int[] meldTypes;
    public int[] meldOwners;
    public int[] lastScores;
    public int gameMode2;
    public int animFrame4;
    public int currentVolume;
    public int pulseTimer;
    public int dialogPhase;
    public int lastValue;
    public int centerX;
    public int centerY;
    public boolean bonusReady;
    public int shakeTimer;
    public SangoMj16v2 game;
    public AdController activity2;
    public TextView statusView;
    public Paint paint;
    public int itemTotal;
    public String[] labelTexts;
    public int menuSelection;
    public int menuRows;
    public int menuCols;
    public Piece overlayState;
    public int[][] grid;
    public int selectedPrice;
    public int count22;
    public int auxA;
    public int auxB;
    public Piece focusSlot;
    public int[][] grid2;
    public int lives;
    public int bonusPoints;
    public boolean canContinue;
    public int choice;
    public int animX;
    public int activeStage;
    public int level2;
    public boolean netBusy;
    public boolean hintShown;
    public int idleFrames;
    public int drawPass;
    public Button[] effectSlots;
    public int effectCount;
    public int effectIndex;
    public boolean effectActive;
    public int flashTimer;

    public GameRenderer(SangoMj16v2 game) {
        drawMode = 1;
        frameCounter = 0;
        needsRedraw = false;
        speed = 4;
        bufferA = new byte[1];
        bufferB = new byte[1];
        mode = 0;
        paused2 = false;
        soundOn = true;
        firstRun = true;
        dirty = false;
        drawEnabled = true;
        dirty2 = false;
        count3 = 0;
        activeCardId = 0;
        dirty3 = true;
        blockCount = 0;
        sprites = new SaveState[32];
        playerCount = 4;
        activeIndex = 0;
        board = new MahjongAi();
        dice = new int[3];
        count = 0;
        commands = new Layer[64];
        backgrounds = new Button[32];
        pendingCount = 0;
        gameMode = 0;
        phase = 0;
        ball = null;
        pendingTimer = 0;
        gameTick = 0;
        count2 = 0;
        columns = 0;
        handTiles = new int[18];
        cursorX = new int[18];
        activeTile = null;
        animState = 0;
        tileWidth = 0;
        tileHeight = -1;
        barWidth = 8;
        comboCount = 0;
        animFrame2 = 0;
        barOffsets = new int[]{0, 0, 0};
        animFrame3 = 0;
        resultPhase = 0;
        kongCount = 0;
        message2 = null;
        messageTimer = 0;
        fadeAlpha = 0;
        scrollStep = 8;
        cardIndex = 0;
        discardCursor = 0;
        queueSlots = new int[32];
        queueValues = new int[32];
        buttonState = 0;
        autoStart = true;
        chowCount = 0;
        boardWidth2 = 0;
        boardHeight2 = 0;
        maxScrollX = 0;
        maxScrollY = 0;
        itemCount = 5;
        dealerIndex = 0;
        message = null;
        idleTimer = 0;
        level = 10;
        centerIndex = 0;
        cityCount = 0;
        blockBuffer = new int[4];
        cardCount = 1;
        coinCount = 0;
        alertCode = 0;
        animFrame = 0;
        blinkFrame = 0;
        currentPlayer = 0;
        bufferCount = 0;
        deckSize = 0;
        cardKinds = new byte[32][5];
        cardFlags = new int[32];
        cardImages = new Bitmap2[10][5];
        iconImages = new Bitmap2[10];
        cardValues = new int[10][10];
        levels = new int[10];
        meldTypes = new int[10];
        meldOwners = new int[10];
        lastScores = new int[10];
        gameMode2 = 0;
        animFrame4 = 0;
        dialogPhase = 0;
        bonusReady = true;
        busy = false;
        rotation = 0;
        highlightIndex = 0;
        highlightRow = 0;
        highlightCol = 0;
        focusIndex = 0;
        labelTexts = new String[42];
        menuSelection = 0;
        itemTotal = 0;
        menuRows = 0;
        menuCols = 0;
        overlayState = null;
        grid = new int[4][4];
        selectedPrice = 0;
        count22 = 0;
        auxA = 0;
        auxB = 0;
        focusSlot = null;
        grid2 = new int[4][4];
        lives = 0;
        bonusPoints = 0;
        canContinue = true;
        choice = 0;
        animX = 0;
        activeStage = 0;
        level2 = 50;
        netBusy = false;
        hintShown = false;
        idleFrames = 0;
        drawPass = 0;
        effectSlots = new Button[32];
        effectCount = 0;
        effectIndex = 0;
        effectActive = false;
        flashTimer = 0;
        currentVolume = 0;
        pulseTimer = 0;
        lastValue = 0;
        centerX = 0;
        centerY = 0;
        shakeTimer = 0;

        this.game = game;
        activity = game;
        paused = false;
        assetsLoaded = false;
        input.reset();
        // initialized is only set here, and because it is static it stays true for later
        // renderers.
        if (!initialized) {
            initialized = true;
        }
        // this.game ends up as SangoMj16v2.instance, not the argument; the argument is kept only
        // in the static activity.
        this.game = SangoMj16v2.instance;

        // Any exception in this block is dropped and construction carries on; input.attach runs
        // again after the block either way.
        try {
            phase = 0;
            paused2 = false;
            this.setRunState(1);
            input.attach(activity);
            // slotOrder starts as the identity order 0 to 54.
            for (int i = 0; i < 55; ++i) {
                FileStore.slotOrder[i] = i;
            }

            // Height is always twice the width, and both come from Painter.baseWidth: a base width
            // of 240 gives a 240 by 480 screen.
            screenHeight = (screenWidth = Painter.baseWidth) * 2;
            // Each position holds its own index, except positions 5, 6, 8, 16 and 17, which hold
            // -1.
            int[] soundIds = new int[]{0, 1, 2, 3, 4, -1, -1, 7, -1, 9, 10, 11, 12, 13, 14, 15, -1, -1, 18, 19, 20};
            sfxPlayer.load(activity, soundIds);
        } catch (Exception e) {
        }

        input.attach(activity);
        byte[] config = configBytes;
        // openRecord reports whether "cfg" already existed, and readRecord then reads 8 bytes into
        // configBytes. Without a record, sound is switched on and speed is set to 3, replacing the
        // array's built-in 4.
        boolean hadConfig = FileStore.openRecord("cfg");
        FileStore.readRecord(8, config);
        if (!hadConfig) {
            config[0] = 1;
            config[4] = 3;
            Log.d("first", "initial!");
        }

        // Any byte other than 1 turns sound off.
        if (config[0] == 1) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        speed = config[4];
        sfxPlayer.init();
        sfxPlayer.enabled = soundOn;
        Config.active = false;
        Config.startTime = 0;
        Config.lastTime = 0;
        Config.frameInterval = 1;
        Config.elapsed = 0;
        Config.pausedTime = 0;
        Config.totalTime = 0;
        Config.frameCount = 0;
        Config.frameInterval = 32;

        imageCache.resources = input;
        imageCache.screen = canvas;

        // This clears 2048 cached images, so the cache array must be at least that long.
        for (int i = 0; i < 2048; ++i) {
            ResourceLoader.imageCache[i] = null;
        }

        ResourceLoader.clearCharCache();

        for (int i = 0; i < 8; ++i) {
            ResourceLoader.imageBlocks[i] = null;
        }

        for (int i = 0; i < 8; ++i) {
            ResourceLoader.pakImageBlocks[i] = null;
        }

        // After the caches above are cleared, System.gc is only a request to the VM. Any exception
        // here is ignored.
        try {
            System.gc();
            Thread.yield();
        } catch (Exception e) {
        }

        Effect.screen = canvas;
        Effect.loader = imageCache;
        effectPlayer.type = 10;

        MessageWindow.painter = canvas;
        MessageWindow.imageBank = imageCache;
        MessageWindow.fontBank = timer;
        MessageWindow.inputState = input;
        board2.state = 3;
        board2.status = 3;
        board2.flags = 16777216;
        board2.text = null;
        board2.title = null;
        board2.caption = "玩家";

        cache.store = input;
        ShadeHelper.actionData = null;
        ShadeHelper.actionData = FileStore.loadResource("/ACT.bin");
        cache.mode = 1;

        MahjongAi rulesBoard = board;

        // Four seats and four strategies, the same as the board's playerCount of 4.
        for (int i = 0; i < 4; ++i) {
            MahjongAi.seats[i] = null;
            MahjongAi.seats[i] = new CipherState();
        }

        for (int i = 0; i < 4; ++i) {
            MahjongAi.strategies[i] = null;
            MahjongAi.strategies[i] = new PieceShape();
        }

        for (int i = 0; i < rulesBoard.rules.length; ++i) {
            rulesBoard.rules[i] = null;
            rulesBoard.rules[i] = new Flag();
        }

        // Exactly 42 entries are filled, matching labels 0 to 41 below; if the array is longer,
        // later slots stay null.
        for (int i = 0; i < 42; ++i) {
            rulesBoard.bonuses[i] = null;
            rulesBoard.bonuses[i] = new ChoiceState();
        }

        // This needs rules.length of at least 12. After the disables below, rules 0, 1, 2, 8, 9
        // and 11 are on. Any rule past 11 keeps what a new Flag holds.
        for (int i = 0; i < 12; ++i) {
            rulesBoard.rules[i].enabled = true;
        }

        rulesBoard.rules[3].enabled = false;
        rulesBoard.rules[4].enabled = false;
        rulesBoard.rules[5].enabled = false;
        rulesBoard.rules[6].enabled = false;
        rulesBoard.rules[7].enabled = false;
        rulesBoard.rules[10].enabled = false;

        // indexB is set per band of bonus indices: 0–15 get 1, 16–22 get 2, 23 gets 3, 24–27 get
        // 4, 28 gets 5, 29–37 get 8, and 38–41 get 16. flagD is true for all 42 except 13, 14 and
        // 15.
        for (int i = 0; i <= 15; ++i) {
            rulesBoard.bonuses[i].indexB = 1;
            rulesBoard.bonuses[i].flagD = true;
        }

        rulesBoard.bonuses[0].label = "莊家";
        rulesBoard.bonuses[1].label = "門清";
        rulesBoard.bonuses[2].label = "自摸";
        rulesBoard.bonuses[3].label = "門風台";
        rulesBoard.bonuses[4].label = "風圈台";
        rulesBoard.bonuses[5].label = "花牌";
        rulesBoard.bonuses[6].label = "槓上開花";
        rulesBoard.bonuses[7].label = "搶槓";
        rulesBoard.bonuses[8].label = "三元牌";
        rulesBoard.bonuses[9].label = "海底撈月";
        rulesBoard.bonuses[10].label = "偏張聽牌";
        rulesBoard.bonuses[11].label = "卡張聽牌";
        rulesBoard.bonuses[12].label = "單吊聽牌";
        rulesBoard.bonuses[13].label = "眼牌";
        rulesBoard.bonuses[13].flagD = false;
        rulesBoard.bonuses[14].label = "見花有台";
        rulesBoard.bonuses[14].flagD = false;
        rulesBoard.bonuses[15].label = "見字有台";
        rulesBoard.bonuses[15].flagD = false;

        for (int i = 16; i <= 22; ++i) {
            rulesBoard.bonuses[i].indexB = 2;
            rulesBoard.bonuses[i].flagD = true;
        }

        rulesBoard.bonuses[16].label = "連莊";
        rulesBoard.bonuses[17].label = "平胡";
        rulesBoard.bonuses[18].label = "全求";
        rulesBoard.bonuses[19].label = "三暗刻";
        rulesBoard.bonuses[20].label = "春夏秋冬";
        rulesBoard.bonuses[21].label = "梅蘭菊竹";
        rulesBoard.bonuses[22].label = "無花無字";

        rulesBoard.bonuses[23].indexB = 3;
        rulesBoard.bonuses[23].flagD = true;
        rulesBoard.bonuses[23].label = "門清自摸";

        for (int i = 24; i <= 27; ++i) {
            rulesBoard.bonuses[i].indexB = 4;
            rulesBoard.bonuses[i].flagD = true;
        }

        rulesBoard.bonuses[24].label = "地聽";
        rulesBoard.bonuses[25].label = "碰碰胡";
        rulesBoard.bonuses[26].label = "混一色";
        rulesBoard.bonuses[27].label = "小三元";

        rulesBoard.bonuses[28].indexB = 5;
        rulesBoard.bonuses[28].flagD = true;
        rulesBoard.bonuses[28].label = "四暗刻";

        for (int i = 29; i <= 37; ++i) {
            rulesBoard.bonuses[i].indexB = 8;
            rulesBoard.bonuses[i].flagD = true;
        }

        rulesBoard.bonuses[29].label = "天聽";
        rulesBoard.bonuses[30].label = "清一色";
        rulesBoard.bonuses[31].label = "五暗刻";
        rulesBoard.bonuses[32].label = "小四喜";
        rulesBoard.bonuses[33].label = "大三元";
        rulesBoard.bonuses[34].label = "地胡";
        rulesBoard.bonuses[35].label = "四槓胡牌";
        rulesBoard.bonuses[36].label = "七搶一";
        rulesBoard.bonuses[37].label = "八仙過海";

        for (int i = 38; i <= 41; ++i) {
            rulesBoard.bonuses[i].indexB = 16;
            rulesBoard.bonuses[i].flagD = true;
        }

        rulesBoard.bonuses[38].label = "字一色";
        rulesBoard.bonuses[39].label = "大四喜";
        rulesBoard.bonuses[40].label = "人胡";
        rulesBoard.bonuses[41].label = "天胡";

        // indexC and flagE start as copies of indexB and flagD. This must run after every band
        // above is set, or the copies take earlier values.
        for (int i = 0; i < 42; ++i) {
            rulesBoard.bonuses[i].indexC = rulesBoard.bonuses[i].indexB;
            rulesBoard.bonuses[i].flagE = rulesBoard.bonuses[i].flagD;
        }

        board.playerCount = 4;

        MessageWindow.painter = canvas;
        MessageWindow.imageBank = imageCache;
        MessageWindow.fontBank = timer;
        MessageWindow.inputState = input;
        board2.state = 3;
        board2.status = 3;
        board2.flags = 16777216;
        board2.text = null;
        board2.title = null;
        board2.caption = "玩家";

        AnimatorListener.data = null;
        byte[] misc = FileStore.loadResource("/misc.dat");
        AnimatorListener.data = misc;
        // The file starts with a table of 2-byte offsets: 0 points at the flag section, 2 at the
        // records, 4 to 10 at sections two to five, and 12 at the values. Each section's flag or
        // count byte sits 2 bytes past its offset.
        short flagOffset = FileStore.readShort(0, misc);
        AnimatorListener.headerFlag = false;
        if (misc[flagOffset + 2] == 1) {
            AnimatorListener.headerFlag = true;
        }

        short recordOffset = FileStore.readShort(2, misc);
        // Adding 256 and masking with 0xff reads the count byte as unsigned, since + binds tighter
        // than &: a stored byte of -56 gives 200 and a stored 5 stays 5, so the count is always 0
        // to 255.
        int recordCount = misc[recordOffset + 2] + 256 & 0xff;
        AnimatorListener.recordCount = recordCount;
        AnimatorListener.records = new int[recordCount][];
        // Records start after the 2 leading bytes and the count byte. Each is a 2-byte tag plus
        // six shorts, 14 bytes in all, so with every tag equal to 1, record r begins at
        // recordOffset + 3 + 14r.
        int recordPos = recordOffset + 3;

        for (int r = 0; r < recordCount; ++r) {
            short tag = FileStore.readShort(recordPos, misc);
            recordPos += 2;
            // A tag other than 1 ends the scan; rows from r onward stay null while recordCount
            // still holds the full count, so readers of records must allow null rows.
            if (tag != 1) {
                break;
            }

            AnimatorListener.records[r] = new int[6];
            // The first three fields pass through FileStore.toFixed; the last three keep the raw
            // short.
            AnimatorListener.records[r][0] = FileStore.toFixed(FileStore.readShort(recordPos, misc));
            AnimatorListener.records[r][1] = FileStore.toFixed(FileStore.readShort(recordPos + 2, misc));
            AnimatorListener.records[r][2] = FileStore.toFixed(FileStore.readShort(recordPos + 4, misc));
            AnimatorListener.records[r][3] = FileStore.readShort(recordPos + 6, misc);
            AnimatorListener.records[r][4] = FileStore.readShort(recordPos + 8, misc);
            AnimatorListener.records[r][5] = FileStore.readShort(recordPos + 10, misc);
            recordPos += 12;
        }

        AnimatorListener.section2Offset = FileStore.readShort(4, misc);
        AnimatorListener.section3Offset = FileStore.readShort(6, misc);
        AnimatorListener.section4Offset = FileStore.readShort(8, misc);
        AnimatorListener.section5Offset = FileStore.readShort(10, misc);
        short valueOffset = FileStore.readShort(12, misc);
        // Same unsigned read as the record count; a count of 0 leaves values empty.
        int valueCount = misc[valueOffset + 2] + 256 & 0xff;
        AnimatorListener.valueCount = valueCount;
        AnimatorListener.values = new int[valueCount];
        // Each entry is a 2-byte tag followed by a 4-byte value.
        int valuePos = 3;

        // valuePos is relative to valueOffset and the tag is skipped without a check, so value v
        // is read at valueOffset + 3 + 6v + 2; for example, v = 1 is read at valueOffset + 11.
        for (int v = 0; v < valueCount; ++v) {
            int dataPos = valuePos + 2;
            AnimatorListener.values[v] = FileStore.readInt(valueOffset + dataPos, misc);
            valuePos = dataPos + 4;
        }

        String template = MessageWindow.loadMessage(4);
        // Count the %Q / %N placeholders in the template.
        int partCount;
        if (template != null) {
            char[] chars = template.toCharArray();
            partCount = 0;

            // Only %Q and %N count. A '%' as the last character stops the scan, and a '%' before
            // any other character is passed over. After a match pos skips the code letter, so in
            // "%Q%N" both are found.
            for (int pos = 0; pos < chars.length; ++pos) {
                if (chars[pos] == '%') {
                    int next = pos + 1;
                    if (next >= chars.length) {
                        break;
                    }
                    char code = chars[next];
                    if (code == 'Q' || code == 'N') {
                        ++partCount;
                        pos = next;
                    }
                }
            }
        } else {
            partCount = 0;
        }

        // With no placeholders or a null template, messageParts keeps whatever it held before.
        if (partCount > 0) {
            AnimatorListener.messageParts = new String[partCount];

            // Each part is the text before its placeholder.
            for (int partIndex = 0; partIndex < partCount; ++partIndex) {
                String part = null;
                if (template != null) {
                    char[] chars = template.toCharArray();
                    int found = 0;
                    int start = 0;

                    for (int pos = 0; pos < chars.length; ++pos) {
                        if (chars[pos] == '%') {
                            int next = pos + 1;
                            if (next >= chars.length) {
                                break;
                            }
                            char code = chars[next];
                            if (code == 'Q' || code == 'N') {
                                if (partIndex == found) {
                                    part = template.substring(start, pos);
                                    break;
                                }
                                ++found;
                                start = next + 1;
                                pos = next;
                            }
                        }
                    }
                }

                AnimatorListener.messageParts[partIndex] = part;
            }
        }

        for (int i = 0; i < backgrounds.length; ++i) {
            backgrounds[i] = new Button();
        }

        // One byte is read from the "SGMJ_Online_State" record into bufferB, and bufferA[0] always
        // ends up equal to it.
        boolean noOnlineState = !FileStore.openRecord("SGMJ_Online_State");
        FileStore.readRecord(bufferB.length, bufferB);
        if (noOnlineState) {
            bufferA[0] = 0;
        }
        bufferA[0] = bufferB[0];
        mode = 0;

        activity2 = SangoMj16v2.instance.ads;

        statusView = new TextView(activity);
        // -7829249 is the ARGB value 0xFF8888FF.
        statusView.setTextColor(-7829249);
        statusView.setTextSize(24.0F);
        // 4 is View.INVISIBLE: the view is hidden but still takes layout space.
        statusView.setVisibility(4);

        paint = new Paint();
        paint.setTextSize(14.0F);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

}
