package app.render;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import app.data.GameConfig;
import app.data.RuleSet;
import app.engine.MenuItem;
import app.engine.SpriteSlot;
import app.util.ColorUtil;
import app.util.PngUtil;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.data.AnimatorListener;
import app.engine.Bitmap2;
import app.engine.Config;
import app.engine.FileStore;
import app.engine.Painter;
import app.engine.SoundPlayer;
import app.engine.TextureCache;
import app.util.ShadeHelper;
import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import java.util.Random;

/**
 * GL renderer that keeps shared engine objects in static fields and per-game state in instance
 * fields, with a Handler that carries work from the render thread to the UI thread.
 */
public final class GameRenderer implements GLSurfaceView.Renderer
{

	public static SangoMj16v2 activity ;

	/**
	 * Twenty-five ids, consecutive from 29 to 54 except that 43 is skipped.
	 */
	public static final int [] buttonIds={
			29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50,
			51, 52, 53, 54
	} ;


	public static byte [] configBytes={
			(byte)1,
			(byte)0xff,
			(byte)4,
			(byte)0,
			(byte)0,
			(byte)0,
			(byte)0,
			(byte)0,
	};

	/**
	 * These static flags live as long as the process, not one activity. Building a new renderer
	 * does not reset them.
	 */
	public static boolean 	initialized = false;
	public static boolean 	destroyed = false;
	public static boolean 	paused =false;
	public static boolean cheatsUnlocked = false;

	public static SoundPlayer  	sfxPlayer = new SoundPlayer();

	public static FileStore	input= new FileStore();

	public static Painter	canvas = new Painter() ;
	
	public static Config 			timer= new Config();
	
	public static ResourceLoader 	imageCache = new ResourceLoader() ;
	
	public static ShadeHelper		shadeHelper= new ShadeHelper();
	
	public static MessageWindow		messageBox= new MessageWindow();
	
	public static AnimatorListener	miscData = new AnimatorListener();
	
	public static Effect			effectPlayer = new Effect();

	/**
	 * Painter is declared above this line, so static initialization hands TextureCache a non-null
	 * canvas. Moving this line above canvas would pass null.
	 */
	public static TextureCache		textureCache= new TextureCache( canvas) ;

	public static int				screenWidth = 0 ;
	
	public static int				screenHeight = 0 ;

	

	public static final int HIGHLIGHT_COLOR = Painter.rgb(0x00,0x65, 0xff) ;
	public static byte [] eventData = new byte[32] ;
	
	/**
	 * The masks cover bits 5, 4, 3, 2, then 0, with no entry for bit 1. The last mask, 0xffff,
	 * matches any of the low 16 bits, so a key value of 1 << 1 gives 2 & 0xffff = 2, which is
	 * nonzero.
	 */
	public static final int KEY_MASKS [] = 
	{
		(1 << 5),
		(1 << 4),
		(1 << 3),
		(1 << 2),
		
		(1 << 0),
		0xffff
	};

	public static int []		chartScores	= {0,0,0,0,0} ;
	public static int []		chartCharacterIds	= {0,0,0,0,0} ;

	
	
	public static int backgroundImageId = 138 ;

	public static long lastBannerCheck = 0L ;
	
	
	
	
	public int scrollY;
	public int tick;
	public int pendingState;
	public int lineFrames;
	public int listRows;
	public int lineTimer;
	public int listTop;
	public int listLength;
	public int lineIndex;
	public int lineLimit;
	public int visibleLines;
	public int scrollOffset;
	public int maxScrollOffset;
	public int lastIndex;
	public int currentSeat;
	public int animTicks;
	public Piece focusedButton;
	public String pendingText;
	public int remaining;
	public int lowerWallStart;
	public int lowerWallEnd;
	public int messageY;
	public int upperWallStart;
	public int upperWallEnd;
	public int bonusCount;
	public ProgressDialog progressDialog ;

	public int scatterColumns;
	public int scatterRows;
	public int[] pieceX;
	public int[] pieceY;
	public int[] pieceStepX;
	public int[] pieceStepY;
	public int scatterFrames;
	public int introScrollX;
	public int gameOverPanelRows;
	public Piece movingPiece;
	public int roundStartChoice;
	public int diceY;


	public int runState =1 ;

	// Runs UI work posted from the render thread: exit dialog, loading dialog and controller calls
	public Handler handler = new Handler()
	{
		// The no-argument Handler binds to the Looper of the thread that builds this renderer. It
		// must be built on the main thread for the dialogs below to show.
		@Override
		public final void handleMessage(Message msg) 
		{

			// Other values of what do nothing here. adController and game must be set before messages
			// 6, 7, 8, 10 or 99 arrive.
			switch( msg.what)
			{
			case 10:
				adController.loadInterstitial() ;
				break ;
				
			case 6:
				
				adController.showBannerAsync() ;
				
				break ;

			case 7:

				adController.hideBannerAsync() ;
				
				break ;
				
				
			case 99: 

				adController.loadInterstitial() ;
				
				break ;
				
								
				
			case 8:

					progressDialog = new ProgressDialog( game ) ;
					
					// The dialog is indeterminate with an empty title. The reference kept is the
					// one show returns, and that is the one message 11 dismisses.
					progressDialog = ProgressDialog.show( game, "", "Loading...", true );

		
		 			new EmptyThread().start();

					break ;

		           
				
		        case 11: 
		        	// progressDialog is assigned only by message 8. If message 11 arrives first,
		        	// this throws NullPointerException.
		        	progressDialog.dismiss() ;
		        	break ;


				
		        case 1: 
		        	
					// This uses the static activity, not game. Each listener gets this renderer so
					// it can act on the choice.
					new AlertDialog.Builder( activity ) 
	 				.setTitle("離開遊戲")
	 				.setMessage("是否確定離開遊戲 ?")
	 				.setPositiveButton( "是", new ExitDialogListener(GameRenderer.this) )
	 				.setNegativeButton( "否", new DismissDialogListener(GameRenderer.this) )
	 				.setOnCancelListener (new CancelDialogListener(GameRenderer.this) )
	 				.show();
	 				
		        	msg.what = 10 ;
		        	
		        	break ;
		        
			}
			// The super call runs for every message, handled or not.
			super.handleMessage(msg);
		}
	} ;
	
	public int 				exitRequest	= 0 ;
	
	public boolean timerStarted = false;

	
	

	public byte musicVolume=4 ;
	public byte [] onlineState = new byte[1] ;
	public byte [] onlineStateRecord = new byte[1] ;

	public Random random = new Random();
	
	public int mode=0;
	
	public boolean startupDone = false ;
	
	public boolean ready = false ;

	public boolean soundOn = true ;
	
	public boolean firstRun = true ;
	
	public boolean menuOpen = false ;
	
	public boolean drawEnabled = true ;
	
	public boolean dirty2  = false;
	
	public int playMode=0 ;
	
	public int	currentStage = 0 ;
	
	public int chosenCharacter = 0 ;
	
	public int coins = 0 ;
	
	public boolean dirty3 = true ;
	
	public int characterCount= 0 ;
	
	/**
	 * Holds at most 32 entries, and every slot starts null.
	 */
	public SaveState []	characters = new SaveState[32] ;

	public  int playerCount = 4 ;

	public int activeIndex = 0;

	/**
	 * The array has a fixed four slots, matching playerCount's default. A playerCount above 4
	 * would index past its end.
	 */
	public Piece [] players= new  Piece[4];
 	
	public MahjongAi board = new MahjongAi();

		
	public Layout	nextMove = new Layout() ;

	/**
	 * Fixed capacity of 110 entries.
	 */
	public int []	history = new int[110] ;
	
	public int historyCount = 0 ;
	
	
	public int [] dice ;

	
	public int 		layerCount ;
	
	public Layer []				layers ;
	
	public Button []	backgrounds ;

	public int soundPromptState;

	public int soundPromptChoice;

	public int startupPhase;

	public Board logo;

	public int connectState;

	public int backgroundX;

	public int backgroundY;

	public int wallState;

	public int [] lowerWallX;

	public int [] upperWallX;

	public Bitmap2 scatterImage;

	public int scatterState;

	public int rankingState;

	public int newRank;

	public int rankingPanelTimer;

	public int introPhase;

	public int matchSetupPhase;

	public int [] matchSettings;

	public int characterScreenPhase;

	public int gameOverPhase;

	public int endingState;

	public String creditsText;

	public int creditsLine;

	public int creditsLineCount;

	public int creditsVisibleLines;

	public int tallyIndex;
	
	
	public int tallyCount ;
		
	
	public int [] queueSlots;

	public int [] tallyValues;

	public int tallyTotal;

	public boolean titleMenu;

	public int menuState;

	public int menuBoxWidth;

	public int menuBoxHeight;

	public int menuBoxTargetWidth;

	public int menuBoxTargetHeight;

	public int itemCount;

	public int menuCursor;

	public String message;

	public int confirmState;

	public int selectionState;

	public int centerIndex;

	public int pickCount;
	
	public int [] picks ;

	public int carouselStep;

	public int carouselOffset;

	public int stageListPhase;

	public int stageStripX;

	public int stageStripY;

	public int stageCursor;

	public int stageStep;

	public int stageCount;

	public byte [][] stageRecords;

	public int [] stageUnlocked;

	public Bitmap2 [][] tileImages;

	public Bitmap2[] tileBackImages;

	public int [][] tileColumnX ;	

	public int [] tileWidths;

	public int [] tileHeights;

	public int [] tileOffsetX;

	public int [] tileOffsetY;

	public int moveState;

	public int moveTile;

	public int roundStartPhase;

	public boolean firstHand ;

	public boolean roundSaved;

	public int rotation;

	public int highlightIndex;

	public int highlightRow;

	public int highlightCol;

	public int focusIndex;

	public String [] labelTexts;

	public int chowChoiceState;

	public int chowOptionCount;

	public int chowRowX;

	public int chowRowY;

	public Piece chowPlayer;

	public int [][] chowOptions;

	public int kongChoiceState;

	public int kongOptionCount;
	
	
	public int kongRowX;

	public int kongRowY;

	public Piece kongPlayer;

	public int [][] kongOptions;

	public int loadScreenPhase;

	public int loadScreenReturnMode;

	public boolean savingMode;

	public int loadScreenChoice;

	public int loadResult;

	public int networkState;

	public int bannerAreaHeight;

	public boolean bannerSuppressed;

	public boolean lowFrameRate;

	public int slowFrames;

	public int drawPass;

	public Button [] buttonSprites;

	public int aboutState;

	public int settingsState;

	public boolean savedSoundOn;

	public int savedLevel;

	public int savedVolume;

	public int sliderOffset;

	public int volumeStep;

	public int settingsX;

	public int settingsY;

	public int messageState;

	public AdController adController;

	public SangoMj16v2 game;

	public Paint paint;

	public TextView statusView;

	public static int scrollX = 0;
	public static int minScrollX = 0;

	static final int PHASE_INIT = 0;
	static final int PHASE_BACKGROUND = 0x01;
	static final int PHASE_BANNER = 0x02;


    public GameRenderer(SangoMj16v2 game) {
        runState = 1;
        exitRequest = 0;
        timerStarted = false;
        musicVolume = 4;
        onlineState = new byte[1];
        onlineStateRecord = new byte[1];
        mode = 0;
        startupDone = false;
        soundOn = true;
        firstRun = true;
        menuOpen = false;
        drawEnabled = true;
        dirty2 = false;
        currentStage = 0;
        chosenCharacter = 0;
        dirty3 = true;
        characterCount = 0;
        characters = new SaveState[32];
        playerCount = 4;
        activeIndex = 0;
        board = new MahjongAi();
        dice = new int[3];
        layerCount = 0;
        layers = new Layer[64];
        backgrounds = new Button[32];
        soundPromptState = 0;
        soundPromptChoice = 0;
        startupPhase = 0;
        logo = null;
        connectState = 0;
        backgroundX = 0;
        backgroundY = 0;
        wallState = 0;
        lowerWallX = new int[18];
        upperWallX = new int[18];
        scatterImage = null;
        scatterState = 0;
        rankingState = 0;
        newRank = -1;
        rankingPanelTimer = 8;
        introPhase = 0;
        matchSetupPhase = 0;
        matchSettings = new int[]{0, 0, 0};
        characterScreenPhase = 0;
        gameOverPhase = 0;
        endingState = 0;
        creditsText = null;
        creditsLine = 0;
        creditsLineCount = 0;
        creditsVisibleLines = 8;
        tallyIndex = 0;
        tallyCount = 0;
        queueSlots = new int[32];
        tallyValues = new int[32];
        tallyTotal = 0;
        titleMenu = true;
        menuState = 0;
        menuBoxWidth = 0;
        menuBoxHeight = 0;
        menuBoxTargetWidth = 0;
        menuBoxTargetHeight = 0;
        itemCount = 5;
        menuCursor = 0;
        message = null;
        confirmState = 0;
        selectionState = 10;
        centerIndex = 0;
        pickCount = 0;
        picks = new int[4];
        carouselStep = 1;
        carouselOffset = 0;
        stageListPhase = 0;
        stageStripX = 0;
        stageStripY = 0;
        stageCursor = 0;
        stageStep = 0;
        stageCount = 0;
        stageRecords = new byte[32][5];
        stageUnlocked = new int[32];
        tileImages = new Bitmap2[10][5];
        tileBackImages = new Bitmap2[10];
        tileColumnX = new int[10][10];
        tileWidths = new int[10];
        tileHeights = new int[10];
        tileOffsetX = new int[10];
        tileOffsetY = new int[10];
        moveState = 0;
        moveTile = 0;
        roundStartPhase = 0;
        firstHand = true;
        roundSaved = false;
        rotation = 0;
        highlightIndex = 0;
        highlightRow = 0;
        highlightCol = 0;
        focusIndex = 0;
        labelTexts = new String[42];
        chowChoiceState = 0;
        chowOptionCount = 0;
        chowRowX = 0;
        chowRowY = 0;
        chowPlayer = null;
        chowOptions = new int[4][4];
        kongChoiceState = 0;
        kongOptionCount = 0;
        kongRowX = 0;
        kongRowY = 0;
        kongPlayer = null;
        kongOptions = new int[4][4];
        loadScreenPhase = 0;
        loadScreenReturnMode = 0;
        savingMode = true;
        loadScreenChoice = 0;
        loadResult = 0;
        networkState = 0;
        bannerAreaHeight = 50;
        bannerSuppressed = false;
        lowFrameRate = false;
        slowFrames = 0;
        drawPass = 0;
        buttonSprites = new Button[32];
        aboutState = 0;
        settingsState = 0;
        savedSoundOn = false;
        savedLevel = 0;
        savedVolume = 0;
        sliderOffset = 0;
        volumeStep = 0;
        settingsX = 0;
        settingsY = 0;
        messageState = 0;

        this.game = game;
        activity = game;
        paused = false;
        destroyed = false;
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
            startupPhase = 0;
            startupDone = false;
            this.setRunState(1);
            input.attach(activity);
            // slotOrder starts as the identity order 0 to 54.
            for (int i = 0; i < 55; ++i) {
                FileStore.slotOrder[i] = i;
            }

            // Height is always twice the width, and both come from Painter.baseWidth: a base width
            // of 240 gives a 240 by 480 screen.
            screenHeight = (screenWidth = Painter.viewWidth) * 2;
            // Each position holds its own index, except positions 5, 6, 8, 16 and 17, which hold
            // -1.
            int[] soundIds = new int[]{0, 1, 2, 3, 4, -1, -1, 7, -1, 9, 10, 11, 12, 13, 14, 15, -1, -1, 18, 19, 20};
            sfxPlayer.load(activity, soundIds);
        } catch (Exception e) {
        }

        input.attach(activity);
        byte[] config = configBytes;
        // openRecord reports whether "cfg" already existed, and readRecord then reads 8 bytes into
        // configBytes. Without a record, sound is switched on and musicVolume is set to 3,
        // replacing the array's built-in 4.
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

        musicVolume = config[4];
        sfxPlayer.init();
        sfxPlayer.enabled = soundOn;
        Config.active = false;
        Config.startTime = 0;
        Config.lastTick = 0;
        Config.tickInterval = 1;
        Config.elapsed = 0;
        Config.pausedTime = 0;
        Config.totalTime = 0;
        Config.frameCount = 0;
        Config.tickInterval = 32;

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
        MessageWindow.timer = timer;
        MessageWindow.inputState = input;
        messageBox.waitFrames = 3;
        messageBox.waitCounter = 3;
        messageBox.flags = 16777216;
        messageBox.text = null;
        messageBox.title = null;
        messageBox.caption = "玩家";

        shadeHelper.store = input;
        ShadeHelper.actionData = null;
        ShadeHelper.actionData = FileStore.readFile("/ACT.bin");
        shadeHelper.mode = 1;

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

        // defaultFan is set per band of bonus indices: 0–15 get 1, 16–22 get 2, 23 gets 3, 24–27
        // get 4, 28 gets 5, 29–37 get 8, and 38–41 get 16. defaultEnabled is true for all 42 except
        // 13, 14 and 15.
        for (int i = 0; i <= 15; ++i) {
            rulesBoard.bonuses[i].defaultFan = 1;
            rulesBoard.bonuses[i].defaultEnabled = true;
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
        rulesBoard.bonuses[13].defaultEnabled = false;
        rulesBoard.bonuses[14].label = "見花有台";
        rulesBoard.bonuses[14].defaultEnabled = false;
        rulesBoard.bonuses[15].label = "見字有台";
        rulesBoard.bonuses[15].defaultEnabled = false;

        for (int i = 16; i <= 22; ++i) {
            rulesBoard.bonuses[i].defaultFan = 2;
            rulesBoard.bonuses[i].defaultEnabled = true;
        }

        rulesBoard.bonuses[16].label = "連莊";
        rulesBoard.bonuses[17].label = "平胡";
        rulesBoard.bonuses[18].label = "全求";
        rulesBoard.bonuses[19].label = "三暗刻";
        rulesBoard.bonuses[20].label = "春夏秋冬";
        rulesBoard.bonuses[21].label = "梅蘭菊竹";
        rulesBoard.bonuses[22].label = "無花無字";

        rulesBoard.bonuses[23].defaultFan = 3;
        rulesBoard.bonuses[23].defaultEnabled = true;
        rulesBoard.bonuses[23].label = "門清自摸";

        for (int i = 24; i <= 27; ++i) {
            rulesBoard.bonuses[i].defaultFan = 4;
            rulesBoard.bonuses[i].defaultEnabled = true;
        }

        rulesBoard.bonuses[24].label = "地聽";
        rulesBoard.bonuses[25].label = "碰碰胡";
        rulesBoard.bonuses[26].label = "混一色";
        rulesBoard.bonuses[27].label = "小三元";

        rulesBoard.bonuses[28].defaultFan = 5;
        rulesBoard.bonuses[28].defaultEnabled = true;
        rulesBoard.bonuses[28].label = "四暗刻";

        for (int i = 29; i <= 37; ++i) {
            rulesBoard.bonuses[i].defaultFan = 8;
            rulesBoard.bonuses[i].defaultEnabled = true;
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
            rulesBoard.bonuses[i].defaultFan = 16;
            rulesBoard.bonuses[i].defaultEnabled = true;
        }

        rulesBoard.bonuses[38].label = "字一色";
        rulesBoard.bonuses[39].label = "大四喜";
        rulesBoard.bonuses[40].label = "人胡";
        rulesBoard.bonuses[41].label = "天胡";

        // fan and enabled start as copies of defaultFan and defaultEnabled. This must run after every band
        // above is set, or the copies take earlier values.
        for (int i = 0; i < 42; ++i) {
            rulesBoard.bonuses[i].fan = rulesBoard.bonuses[i].defaultFan;
            rulesBoard.bonuses[i].enabled = rulesBoard.bonuses[i].defaultEnabled;
        }

        board.playerCount = 4;

        MessageWindow.painter = canvas;
        MessageWindow.imageBank = imageCache;
        MessageWindow.timer = timer;
        MessageWindow.inputState = input;
        messageBox.waitFrames = 3;
        messageBox.waitCounter = 3;
        messageBox.flags = 16777216;
        messageBox.text = null;
        messageBox.title = null;
        messageBox.caption = "玩家";

        AnimatorListener.data = null;
        byte[] misc = FileStore.readFile("/misc.dat");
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

        AnimatorListener.stageListOffset = FileStore.readShort(4, misc);
        AnimatorListener.characterOffset = FileStore.readShort(6, misc);
        AnimatorListener.weightSetOffset = FileStore.readShort(8, misc);
        AnimatorListener.styleOffset = FileStore.readShort(10, misc);
        short valueOffset = FileStore.readShort(12, misc);
        // Same unsigned read as the record count; a count of 0 leaves rankThresholds empty.
        int valueCount = misc[valueOffset + 2] + 256 & 0xff;
        AnimatorListener.rankCount = valueCount;
        AnimatorListener.rankThresholds = new int[valueCount];
        // Each entry is a 2-byte tag followed by a 4-byte value.
        int valuePos = 3;

        // valuePos is relative to valueOffset and the tag is skipped without a check, so value v
        // is read at valueOffset + 3 + 6v + 2; for example, v = 1 is read at valueOffset + 11.
        for (int v = 0; v < valueCount; ++v) {
            int dataPos = valuePos + 2;
            AnimatorListener.rankThresholds[v] = FileStore.readInt(valueOffset + dataPos, misc);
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

        // One byte is read from the "SGMJ_Online_State" record into onlineStateRecord, and
        // onlineState[0] always ends up equal to it.
        boolean noOnlineState = !FileStore.openRecord("SGMJ_Online_State");
        FileStore.readRecord(onlineStateRecord.length, onlineStateRecord);
        if (noOnlineState) {
            onlineState[0] = 0;
        }
        onlineState[0] = onlineStateRecord[0];
        mode = 0;

        adController = SangoMj16v2.instance.ads;

        statusView = new TextView(activity);
        // -7829249 is the ARGB value 0xFF8888FF.
        statusView.setTextColor(-7829249);
        statusView.setTextSize(24.0F);
        // The view is hidden but still takes layout space.
        statusView.setVisibility(View.INVISIBLE);

        paint = new Paint();
        paint.setTextSize(14.0F);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    // Copies every 5-byte record whose second byte equals kind into rows; returns how many were copied
    public static int collectRecords(int kind, byte[][] rows)
    {
        byte[] data = AnimatorListener.data;
        int base = AnimatorListener.stageListOffset;
        // The count byte is read as unsigned, so a stored -1 means 255 records, not a negative
        // count.
        int total = (data[base + 2] + 256) & 0xff;
        int pos = base + 3;
        int found = 0;
        // Each record is a 2-byte id and then 5 data bytes. An id of 32767 ends the list early,
        // even before total records are read.
        for (int n = 0; n < total; n++)
        {
            short id = FileStore.readShort (pos, data);
            pos += 2;
            if (id == 32767)
            {
                break;
            }
            // The kind is the second of the 5 data bytes, so pos+1 is checked. pos still points at
            // the data, not at the id.
            if (data[pos + 1] == kind)
            {
                // rows needs a row of at least 5 bytes for every match. Otherwise arraycopy
                // throws.
                System.arraycopy (data, pos, rows[found], 0, 5);
                found++;
            }
            pos += 5;
        }
        return found;
    }

    public static void saveChart()
    {
        byte[] buf = new byte[2048];
        FileStore.openRecord ("chart_49");
        int idx = 0, pos = 0, offset = 0;
        while (idx < chartScores.length)
        {
            FileStore.writeInt (chartScores[idx], buf, offset);
            offset += 4;
            idx++;
        }
        while (pos < chartCharacterIds.length)
        {
            FileStore.writeInt (chartCharacterIds[pos], buf, offset);
            offset += 4;
            pos++;
        }
        // Both arrays together take 10 ints, which is 40 bytes. So the check always passes, and
        // only the bytes actually used are written.
        if (offset < 2048)
        {
            FileStore.writeRecord (offset, buf);
        }
    }

    public static void addBottomLeftButton()
    {
        MenuItem item = new MenuItem ();
        // clearItems runs first, so this menu holds only the header item.
        input.clearButtons ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 29;
        item.x = 0;
        // The box top sits 10 pixels above the label row. For example, screen height 320 gives a
        // box at y 245 and a label at y 255.
        int rowY = Painter.viewHeight - 65;
        item.y = rowY - 10;
        item.width = 150;
        item.height = 70;
        item.imageScale = 100;
        item.imageId = 70;
        item.imageX = 10;
        item.imageY = rowY;
        input.addButton (item);
    }

    public static void addTwoButtons()
    {
        MenuItem item = new MenuItem ();
        input.clearButtons ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 29;
        item.x = 0;
        int leftY = Painter.viewHeight - 65;
        item.y = leftY - 10;
        item.width = 150;
        item.height = 70;
        item.imageScale = 100;
        item.imageId = 70;
        item.imageX = 10;
        item.imageY = leftY;
        input.addButton (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 30;
        // The right button's label is 10 pixels in from its box, as on the left (332 and 342).
        item.x = 332;
        int rightY = Painter.viewHeight - 65;
        item.y = rightY - 10;
        item.width = 150;
        item.height = 70;
        item.imageScale = 100;
        item.imageId = 72;
        item.imageX = 342;
        item.imageY = rightY;
        input.addButton (item);
    }

    public static void addMenuButton()
    {
        // Unlike the other layouts, this one does not clear items, so it appends to the current
        // menu.
        MenuItem item = new MenuItem ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 54;
        int right = Painter.offsetX + Painter.viewWidth;
        item.x = right - 80;
        int top = 0;
        item.y = top + 0;
        item.width = 80;
        item.height = 60;
        item.imageScale = 100;
        item.imageId = 50;
        item.imageX = right - 70;
        item.imageY = top + 5;
        input.addButton (item);
    }

    public static void addButtonRow(int count, int xOffset, int yOffset)
    {
        MenuItem item = new MenuItem ();
        input.clearButtons ();
        // count must not exceed buttonIds.length, which is 25. Buttons are 95 wide on a 115 step,
        // leaving a 20-pixel gap. For example, k=2 gives x = viewLeft + xOffset + 230.
        for (int k = 0; k < count; k++)
        {
            item.reset ();
            item.flags = Integer.MIN_VALUE;
            item.keyCode = buttonIds[k];
            item.x = k * 115 + (Painter.offsetX + xOffset);
            item.y = 0 + yOffset;
            item.width = 95;
            item.height = 64;
            input.addButton (item);
        }
    }

    public static void addCarouselButtons()
    {
        MenuItem item = new MenuItem ();
        input.clearButtons ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 29;
        item.x = 176;
        item.y = 138;
        item.width = 130;
        item.height = 180;
        input.addButton (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 21;
        item.x = 5;
        item.y = 197;
        item.width = 70;
        item.height = 70;
        item.imageScale = 100;
        item.imageId = 46;
        item.imageX = 40;
        item.imageY = 232;
        input.addButton (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 22;
        int width = Painter.viewWidth;
        // With screen width 480, the box is at x 405 and its label at x 440.
        item.x = width - 40 - 35;
        item.y = 197;
        item.width = 70;
        item.height = 70;
        item.imageScale = 100;
        item.imageId = 48;
        item.imageX = width - 40;
        item.imageY = 232;
        input.addButton (item);
    }

    public static void addConfirmCancelButtons()
    {
        MenuItem item = new MenuItem ();
        input.clearButtons ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 29;
        item.x = 0;
        int leftY = Painter.viewHeight - 65;
        item.y = leftY - 10;
        item.width = 150;
        item.height = 70;
        item.imageScale = 100;
        item.imageId = 78;
        item.imageX = 10;
        item.imageY = leftY;
        input.addButton (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.keyCode = 30;
        item.x = 332;
        int rightY = Painter.viewHeight - 65;
        item.y = rightY - 10;
        item.width = 150;
        item.height = 70;
        item.imageScale = 100;
        item.imageId = 80;
        item.imageX = 342;
        item.imageY = rightY;
        input.addButton (item);
    }

    // Draws the parent chain first, then this object; shape ids above 1000 are drawn as shapes
    public static void drawObject(Button button, int x, int y)
    {
        if (button == null)
        {
            return;
        }
        Button parent = button.parent;
        if (parent != null)
        {
            drawObject (parent, parent.offsetX + x, parent.offsetY + y);
        }
        short shapeId = button.shapeId;
        // The shape path returns before any scaling, so flag 0x1000 has no effect on shapes.
        if (shapeId > 1000)
        {
            imageCache.drawChar (shapeId - 1000, button.pose, x + button.x, y + button.y, button.flags);
            return;
        }
        if ((button.flags & 0x1000) != 0)
        {
            canvas.setScale (button.scaleX, button.scaleY);
        }
        // getImage is called before images[shapeId] is read. Keep this order.
        imageCache.getImage (shapeId);
        imageCache.screen.drawRegion (ResourceLoader.imageCache[shapeId], button.srcX, button.srcY, button.srcWidth, button.srcHeight, x + button.x, y + button.y, button.flags);
        // The scale is put back to 1.0 so later draws are not scaled.
        if ((button.flags & 0x1000) != 0)
        {
            canvas.setScale (1.0F, 1.0F);
        }
    }

    // Draws arrow frame dir, nudged in its direction by the frame counter
    public static void drawArrow(int x, int y, int dir)
    {
        Bitmap2 icon = imageCache.getImage (21);
        if (icon == null)
        {
            return;
        }
        // frame >> 2 is 0 for four ticks and 1 for the next four. This gives the arrow a 1-pixel
        // nudge every 4 frames.
        int frame = Config.frameCount & 7;
        // dir 3 moves along +x, 2 along -x and 1 along +y. Any other value moves along -y.
        if (dir == 3)
        {
            canvas.drawFrame (icon, dir, 13, 13, x + (frame >> 2), y);
        }
        else if (dir == 2)
        {
            canvas.drawFrame (icon, dir, 13, 13, x - (frame >> 2), y);
        }
        else if (dir == 1)
        {
            canvas.drawFrame (icon, dir, 13, 13, x, y + (frame >> 2));
        }
        else
        {
            canvas.drawFrame (icon, dir, 13, 13, x, y - (frame >> 2));
        }
    }

    // flags: bit 1 draws glyph 10 before positive values, bit 2 right-aligns at x, bit 4 uses the second digit set
    public static void drawNumber(int x, int y, int value, int digitType, int flags)
    {
        int[] digits = new int[10];
        // digitType indexes these tables and selects glyph image digitType + 11, so it must be 0
        // to 4.
        int[] widths = new int[] { 8, 8, 8, 7, 18 };
        int[] heights = new int[] { 9, 9, 10, 8, 18 };
        int digitPos = 0;
        int sign;
        if (value < 0)
        {
            sign = -1;
            value = -value;
        }
        else
        {
            sign = 0;
        }
        int digitCount = 0;
        for (int p = 0; p < 10; p++)
        {
            int digit = value % 10;
            digits[digitCount] = digit;
            // With flag 4, digit frames become 10 to 19 instead of 0 to 9.
            if ((flags & 4) != 0)
            {
                digit += 10;
                digits[digitCount] = digit;
            }
            value /= 10;
            digitCount++;
            if (value == 0)
            {
                break;
            }
        }
        Bitmap2 glyphs = imageCache.getImage (digitType + 11);
        int w = widths[digitType];
        int h = heights[digitType];
        // Right-aligned numbers are drawn from the last digit leftwards, so the final glyph ends
        // at x. For example, -305 with w=8 puts 5, 0 and 3 at x-8, x-16 and x-24, and the minus
        // sign at x-32.
        if ((flags & 2) != 0)
        {
            int px = x - w;
            while (digitPos < digitCount)
            {
                canvas.drawFrame (glyphs, digits[digitPos], w, h, px, y);
                digitPos++;
                px -= w;
            }
            if (sign < 0)
            {
                canvas.drawFrame (glyphs, 11, w, h, px, y);
            }
            else if ((flags & 1) != 0)
            {
                canvas.drawFrame (glyphs, 10, w, h, px, y);
            }
        }
        else
        {
            if (sign < 0)
            {
                canvas.drawFrame (glyphs, 11, w, h, x, y);
                x += w;
            }
            else if ((flags & 1) != 0)
            {
                canvas.drawFrame (glyphs, 10, w, h, x, y);
                x += w;
            }
            int index = digitCount - 1;
            while (index >= 0)
            {
                // Left-aligned numbers place the sign first and shift x by one glyph width. Digits
                // then follow from the most significant.
                canvas.drawFrame (glyphs, digits[index], w, h, digitPos * w + x, y);
                index--;
                digitPos++;
            }
        }
    }

    public static void drawPortrait(SaveState character, int x, int y, int badge, int flags)
    {
        if (character == null)
        {
            return;
        }
        ShadeHelper.apply (character.portrait);
        drawObject (character.portrait, x, y);
        int textY = y - 2;
        Bitmap2 plate;
        // Flags 1 and 2 can both apply. Each draws the background image 55 on its own.
        if ((flags & 1) != 0)
        {
            plate = imageCache.getImage (55);
            int left;
            if (plate != null)
            {
                left = x - (plate.getWidth () >> 1);
                canvas.drawImage (plate, left, textY);
            }
            else
            {
                left = x;
            }
            // A negative badge draws no badge frame.
            if (badge >= 0)
            {
                Bitmap2 badgeIcon = imageCache.getImage (130);
                canvas.drawFrame (badgeIcon, badge, 13, 13, left + 6, textY + 4);
            }
            if ((flags & 4) != 0)
            {
                Bitmap2 markIcon = imageCache.getImage (135);
                canvas.drawImage (markIcon, left, textY - 26);
            }
            Bitmap2 tag = imageCache.getImage (character.avatarId + 228);
            if (tag != null)
            {
                canvas.drawImage (tag, x - (tag.getWidth () >> 1) + 5, textY + 5);
            }
        }
        if ((flags & 2) != 0)
        {
            plate = imageCache.getImage (55);
            if (plate != null)
            {
                // This changes x for the rest of the method. The number is then right-aligned at
                // the new x + 64.
                x -= plate.getWidth () >> 1;
                canvas.drawImage (plate, x, textY);
            }
            if (badge >= 0)
            {
                Bitmap2 badgeIcon = imageCache.getImage (130);
                canvas.drawFrame (badgeIcon, badge, 13, 13, x + 6, textY + 4);
            }
            if ((flags & 4) != 0)
            {
                Bitmap2 markIcon = imageCache.getImage (135);
                canvas.drawImage (markIcon, x, textY - 26);
            }
            // Badge 4 shows primaryValue. Every other badge, including negative ones, shows
            // secondaryValue.
            if (badge == 4)
            {
                x += 64;
                textY += 5;
                drawNumber (x, textY, character.points, 2, 2);
            }
            else
            {
                x += 64;
                textY += 5;
                drawNumber (x, textY, character.totalWinnings, 2, 2);
            }
        }
    }

    public final void drawConnecting()
    {
        String[] dots = new String[] { ".", "..", "...", "..." };
        // Once drawn, connectState is 100. After that the window is drawn only while
        // Config.isBusy() is true.
        if (connectState == 100)
        {
            if (!Config.isBusy ())
            {
                return;
            }
        }
        int w = Painter.viewWidth;
        // span is the view width rounded down to a multiple of 12, and x centers it. For example,
        // width 500 gives unit 41, span 492 and x 4.
        int unit = w / 12;
        int span = unit * 12;
        int x = (w - span) >> 1;
        int y = (Painter.viewHeight - 72) >> 1;
        messageBox.drawWindow (x, y, unit, 6, 1, 16);
        int textY = y + 16;
        // (frameCount & 7) >> 1 gives 0 to 3, which matches the four entries of dots.
        String text = ColorUtil.newBuilder ("\u661f\u8fb0\u5a1b\u6a02 \u9023\u7dda\u4e2d").append (dots[(Config.frameCount & 7) >> 1]).toString ();
        // 16777215 is 0xFFFFFF.
        canvas.drawString (text, x + ((span - Painter.stringWidth ("\u661f\u8fb0\u5a1b\u6a02 \u9023\u7dda\u4e2d")) >> 1), textY, 16777215, Painter.rgb (20, 0, 200));
        canvas.drawString ("http://games.example/", x + ((span - Painter.stringWidth ("http://games.example/")) >> 1), textY + 22, 16777215, Painter.rgb (255, 0, 0));
        connectState = 100;
    }

    public final boolean allFinished()
    {
        // A layer is pending while its timer is positive and bit 0 of its flags is clear. With
        // layerCount 0 this returns true.
        for (int i = layerCount - 1; i >= 0; i--)
        {
            Layer layer = layers[i];
            if (layer.ticks > 0 && (layer.flags & 1) == 0)
            {
                return false;
            }
        }
        return true;
    }

    // Restores a save slot; returns the stored header value, or 0 when nothing was loaded
    public final int loadGame(int slot)
    {
        int result = 0;
        try
        {
            byte[] buf = new byte[8192];
            if (!FileStore.openRecord ("save_49-" + slot))
            {
                return 0;
            }
            FileStore.readRecord (8192, buf);
            // The stage is loaded once with the default setup so players[0] has a state to test.
            // It is loaded again below with the saved currentStage.
            loadStage (null, 0, true);
            Piece first = players[0];
            if (first == null || first.profile == null)
            {
                return 0;
            }
            // From here on, result stays positive even if a later read throws. The catch then
            // returns it after a partial load.
            result = FileStore.readInt (0, buf);
            if (result <= 0)
            {
                return 0;
            }
            currentStage = FileStore.readInt (4, buf);
            chosenCharacter = FileStore.readInt (8, buf);
            if (chosenCharacter > 0)
            {
                // Character ids start at 1, and 0 means none. So id n maps to characters[n - 1].
                players[0].profile = characters[chosenCharacter - 1];
            }
            loadStage (null, currentStage, false);
            coins = FileStore.readInt (12, buf);
            MahjongAi.basePoint = FileStore.readInt (16, buf);
            MahjongAi.multiplier = FileStore.readInt (20, buf);
            MahjongAi.turnCount = FileStore.readInt (24, buf);
            characterCount = FileStore.readInt (28, buf);
            // The header holds 8 ints at offsets 0 to 28, so character records start at 32. Each
            // character takes 16 bytes plus 4 per value. For example, 2 characters with 3 values
            // each end at 32 + 2*28 = 88.
            int offset = 32;
            // characterCount comes from the file and must not exceed the filled characters slots or
            // any character's values length. A slot that is null or too small throws into the
            // catch.
            for (int s = 0; s < characterCount; s++)
            {
                SaveState character = characters[s];
                character.flags = FileStore.readInt (offset, buf);
                offset += 4;
                character.points = FileStore.readInt (offset, buf);
                offset += 4;
                character.totalWinnings = FileStore.readInt (offset, buf);
                offset += 4;
                int valueCount = FileStore.readInt (offset, buf);
                offset += 4;
                for (int v = 0; v < valueCount; v++)
                {
                    character.stageResults[v] = FileStore.readInt (offset, buf);
                    offset += 4;
                }
            }
            // one 4-byte slot is skipped before the player records
            int pos = offset + 4;
            // Each player record is 7 ints, which is 28 bytes. Its first int is a 1-based
            // characters index.
            for (int p = 0; p < playerCount; p++)
            {
                Piece piece = players[p];
                int characterId = FileStore.readInt (pos, buf);
                pos += 4;
                piece.profile = characters[characterId - 1];
                // loadStage above set the seats up for the default characters; this seat's AI
                // follows the saved character now seated there.
                piece.shape.active = (piece.profile.flags & 2) != 0;
                loadPieceShape (piece, AnimatorListener.stageTable[currentStage][4]);
                piece.profile.points = FileStore.readInt (pos, buf);
                pos += 4;
                piece.profile.totalWinnings = FileStore.readInt (pos, buf);
                pos += 4;
                piece.profile.fieldF = FileStore.readInt (pos, buf);
                pos += 4;
                piece.profile.fieldG = FileStore.readInt (pos, buf);
                pos += 4;
                piece.shape.seatOrder = FileStore.readInt (pos, buf);
                pos += 4;
                piece.shape.dealerStreak = FileStore.readInt (pos, buf);
                pos += 4;
            }
            playMode = 0;
            SaveState character = players[0].profile;
            // Clears bit 1 (value 2) and sets bit 0 on the first player's character.
            character.flags = character.flags & -3 | 1;
        }
        catch (Exception e)
        {
        }
        return result;
    }

    // Start-up flow: sound prompt (0 -> 10 -> 20 -> 80 -> 100), then loading of charts and events in phase 3
    public final void updateTitle()
    {
        // While startupDone is set, every call clears the caches and returns. Nothing else runs
        // until it is cleared.
        if (startupDone)
        {
            ResourceLoader.clearImageCache ();
            ResourceLoader.clearCharCache ();
            clearSprites ();
            messageBox.reset ();
            return;
        }
        int dst = 0;
        if (!ready)
        {
            int state = soundPromptState;
            int done;
            if (state != 0)
            {
                if (state != 10)
                {
                    if (state != 20)
                    {
                        if (state != 80)
                        {
                            if (state == 100)
                            {
                                if (!Config.isBusy ())
                                {
                                    ResourceLoader.clearImageCache ();
                                    ResourceLoader.clearCharCache ();
                                    ready = true;
                                    done = 1;
                                }
                                else
                                {
                                    done = 0;
                                }
                            }
                            else
                            {
                                done = 0;
                            }
                        }
                        else
                        {
                            if (effectPlayer.update ())
                            {
                                soundPromptState = 100;
                            }
                            done = 0;
                        }
                    }
                    else
                    {
                        if (effectPlayer.update ())
                        {
                            if (input.isKeyDown (21, 1) || input.isKeyDown (11, 1))
                            {
                                soundPromptChoice = 0;
                            }
                            if (input.isKeyDown (22, 1) || input.isKeyDown (13, 1))
                            {
                                // At step 20 the chosen soundPromptChoice is not read on confirm.
                                soundPromptChoice = 1;
                            }
                            if (input.isKeyPressed (1) || input.isKeyPressed (23) || input.isKeyPressed (12))
                            {
                                effectPlayer.setMode (12);
                                soundPromptState = 80;
                            }
                        }
                        done = 0;
                    }
                }
                else
                {
                    if (effectPlayer.update ())
                    {
                        // Keys 21 and 11 select option 0, and keys 22 and 13 select option 1. Both
                        // checks run, so if both keys are down, option 1 wins.
                        if (input.isKeyDown (21, 1) || input.isKeyDown (11, 1))
                        {
                            soundPromptChoice = 0;
                        }
                        if (input.isKeyDown (22, 1) || input.isKeyDown (13, 1))
                        {
                            soundPromptChoice = 1;
                        }
                        if (input.isKeyPressed (1) || input.isKeyPressed (23) || input.isKeyPressed (12))
                        {
                            // Option 0 stores 1 in configBytes[0] and turns sound on.
                            if (soundPromptChoice == 0)
                            {
                                configBytes[0] = 1;
                            }
                            else
                            {
                                configBytes[0] = 0;
                            }
                            if (configBytes[0] == 1)
                            {
                                soundOn = true;
                            }
                            else
                            {
                                soundOn = false;
                            }
                            effectPlayer.setMode (12);
                            // soundPromptChoice is reset so the next prompt starts at option 0.
                            soundPromptChoice = 0;
                            soundPromptState = 20;
                        }
                    }
                    done = 0;
                }
            }
            else
            {
                effectPlayer.setMode (12);
                soundPromptChoice = 0;
                soundPromptState = 10;
                done = 0;
            }
            // The call that sets ready returns here. Phase 3 handling starts on the next call.
            if (done == 1)
            {
                return;
            }
        }
        if (startupPhase == 3)
        {
            ResourceLoader.clearImageCache ();
            clearSprites ();
            messageBox.reset ();
            Piece[] pieces = players;
            for (int p = 0; p < pieces.length; p++)
            {
                pieces[p] = new Piece ();
            }
            // All 32 slots are emptied, so characterCount must return to 0 with them.
            for (int s = 31; s >= 0; s--)
            {
                characters[s] = null;
            }
            characterCount = 0;
            byte[] buf = new byte[2048];
            if (FileStore.openRecord ("chart_49"))
            {
                FileStore.readRecord (2048, buf);
                // Stored values load only when the first int is positive. Otherwise both arrays
                // keep what they already hold.
                if (FileStore.readInt (0, buf) > 0)
                {
                    int c = 0, pos = 0;
                    while (c < chartScores.length)
                    {
                        chartScores[c] = FileStore.readInt (pos, buf);
                        pos += 4;
                        c++;
                    }
                    c = 0;
                    while (c < chartCharacterIds.length)
                    {
                        chartCharacterIds[c] = FileStore.readInt (pos, buf);
                        pos += 4;
                        c++;
                    }
                }
            }
            try
            {
                byte[] ev = new byte[64];
                if (FileStore.openRecord ("event_49-0"))
                {
                    FileStore.readRecord (64, ev);
                    int c = 0;
                    // dst starts at 0 from the top of update. At most eventData.length bytes are
                    // copied, which is 32 of the 64 read.
                    while (dst < eventData.length && c < 64)
                    {
                        eventData[dst] = ev[c];
                        c++;
                        dst++;
                    }
                }
            }
            catch (Exception e)
            {
            }
            logo = null;
            // Setting startupDone sends every later call into the clearing branch at the top.
            startupDone = true;
            return;
        }
    }

    public final void drawMenuOverlay() {
        int state = this.menuState;
        // State 10000 draws nothing. State 50 draws only while a message is set.
        if (state == 10000) {
            return;
        }
        if (state == 50) {
            if (this.message != null) {
                scrollBackground();
                canvas.drawScrollText(this.message, 21, 21 + 420, 0, 15, 18, this.messageY);
            }
            return;
        }
        if (state == 60) {
            if (this.titleMenu) {
                Bitmap2 bmp = imageCache.getImage(3);
                canvas.drawImage(bmp, 0, 0);
                Bitmap2 scatterBmp = imageCache.getImage(4);
                canvas.drawImage(scatterBmp, 8, 200);
                drawItems();
            } else {
                drawTable();
            }
            Bitmap2 panelBmp = imageCache.getImage(120);
            int x = this.settingsX;
            int y = this.settingsY;
            canvas.drawImage(panelBmp, x, y);
            Bitmap2 soundBmp = imageCache.getImage(121);
            if (this.soundOn) {
                x += 131;
                y += 102;
                // The sound marker sits 131 px (on) or 269 px (off) right of the panel and 102 px
                // down, drawn 6 px up and left of that point.
                canvas.drawImage(soundBmp, x - 6, y - 6);
            } else {
                x += 269;
                y += 102;
                canvas.drawImage(soundBmp, x - 6, y - 6);
            }
            return;
        }
        if (state == 70) {
            Bitmap2 bmp = imageCache.getImage(110);
            canvas.drawImage(bmp, 0, 0);
            return;
        }
        // Only states 10 through 20 reach this branch; the first clause holds for all of them.
        if ((state < 80 || state >= 90) && state >= 10 && state <= 20) {
            if (this.titleMenu) {
                Bitmap2 bmp = imageCache.getImage(3);
                if (bmp != null) {
                    int x = (Painter.viewWidth - bmp.getWidth()) >> 1;
                    int y = (Painter.viewHeight - bmp.getHeight()) >> 1;
                    canvas.drawImage(bmp, x, y);
                }
                if (!this.dirty3) {
                    Bitmap2 menuBmp = imageCache.getImage(116);
                    canvas.drawImage(menuBmp, 5, 5);
                }
                if (state >= 11 && state <= 15) {
                    imageCache.getImage(4);
                    if (this.scatterImage != null && this.scatterState > 0) {
                        if (this.scatterFrames <= 0) {
                            canvas.drawImage(this.scatterImage, 8, 200);
                        } else {
                            for (int i = 0; i < this.bonusCount; i++) {
                                // scatterImage is cut into 8x8 cells, scatterColumns per row. With
                                // 4 columns, cell 5 comes from (8, 8). pieceX and pieceY need at
                                // least bonusCount entries.
                                canvas.drawRegion(this.scatterImage, 8 * (i % this.scatterColumns), 8 * (i / this.scatterColumns), 8, 8, 8 + this.pieceX[i], 200 + this.pieceY[i]);
                            }
                        }
                    }
                } else if (state >= 20) {
                    Bitmap2 scatterBmp = imageCache.getImage(4);
                    canvas.drawImage(scatterBmp, 8, 200);
                    drawItems();
                }
                Bitmap2 cornerBmp = imageCache.getImage(5);
                canvas.drawImage(cornerBmp, 315, 292);
                drawSprites();
            } else {
                canvas.setAlpha(200);
                canvas.fillRect(0, 0, Painter.viewWidth, Painter.viewHeight, 0xc8000000);
                canvas.setAlpha(255);
                Bitmap2 bmp = imageCache.getImage(9);
                // The window is menuBoxHeight rows of 12 px, centred vertically. With screenHeight
                // 320 and 18 rows, dialogY is (320 - 216) >> 1 = 52.
                int dialogY = (Painter.viewHeight - (this.menuBoxHeight * 12)) >> 1;
                bmp.getWidth();
                int entryY = dialogY + 24;
                messageBox.drawWindow(-12, dialogY, this.menuBoxWidth, this.menuBoxHeight, 1, 16);
                // Entries are drawn only when the window is at least 22 by 18. Each is a 97x31
                // strip at row i * 31 of the image, placed 60 px below the previous one.
                if (this.menuBoxWidth >= 22 && this.menuBoxHeight >= 18) {
                    for (int i = 0; i < this.itemCount; i++) {
                        if (i == this.menuCursor) {
                            // The selected entry is drawn enlarged, with a blinking marker beside it
                            canvas.drawFlags = 4096;
                            canvas.setScale(1.1f, 1.1f);
                            canvas.drawRegion(bmp, 0, (i * 31), 97, 31, 30, entryY);
                            // Cleared so the following entries are drawn without the flag.
                            canvas.drawFlags = 0;
                            int iconY = entryY + 4;
                            Bitmap2 icon = imageCache.getImage(24);
                            if (icon != null) {
                                // The compound assignment writes the masked value back into
                                // Config.tick, so the shared counter stays in 0..7; tick >> 2 is 0
                                // for 0–3 and 1 for 4–7, so the marker alternates between x 12 and
                                // 13.
                                int tick = Config.ticks &= 7;
                                canvas.drawImage(icon, 12 + (tick >> 2), iconY);
                            }
                        } else {
                            canvas.drawRegion(bmp, 0, (i * 31), 97, 31, 30, entryY);
                        }
                        entryY += 60;
                    }
                }
            }
        }
    }

    public final void drawRoundStart() {
        if (this.roundStartPhase <= 0) {
            return;
        }
        if (this.roundStartPhase >= 40) {
            drawTable();
            drawWall();
            if (this.roundStartPhase >= 45) {
                Bitmap2 bmp = imageCache.getImage(129);
                // Three 15 px dice at a 17 px pitch are centred as a 48 px row. The frame drawn is
                // the die value minus one.
                int rowX = (Painter.viewWidth - 48) >> 1;
                int rowY = 152;
                canvas.drawFrame(bmp, this.dice[0] - 1, 15, 15, rowX, rowY);
                canvas.drawFrame(bmp, this.dice[1] - 1, 15, 15, rowX + 17, rowY);
                canvas.drawFrame(bmp, this.dice[2] - 1, 15, 15, rowX + 34, rowY);
            }
            return;
        }
        scrollBackground();
        // Seat 0 is drawn last, on top. Only the first playerCount entries of this order are used,
        // so playerCount must not exceed 4; with three players seat 0 is the one omitted.
        int[] drawOrder = {2, 3, 1, 0};
        for (int i = 0; i < this.playerCount; i++) {
            Piece player = this.players[drawOrder[i]];
            int x = AnimatorListener.seatX[drawOrder[i]];
            int y = AnimatorListener.seatY[drawOrder[i]];
            // From phase 30 while firstHand is false, every seat but 0 moves 30 px down. The icon
            // and marker code below applies the same shift and must stay in step.
            if (this.roundStartPhase >= 30 && !this.firstHand && drawOrder[i] > 0) {
                y += 30;
            }
            drawPortrait(player.profile, x, y, -1, 3);
        }
        if (this.roundStartPhase >= 30 && !this.firstHand) {
            Bitmap2 bmp = imageCache.getImage(56);
            canvas.drawImage(bmp, 130, 16);
            Bitmap2 numBmp = imageCache.getImage(67);
            canvas.drawFrame(numBmp, 0, 15, 18, 130 + 10, 16 + 5);
            canvas.drawFrame(numBmp, 1, 15, 18, 130 + 40, 16 + 5);
            // The turn shown is one-based. From 10 up it uses two positions, the tens digit above
            // the ones digit, so turn 12 shows 1 and 2.
            if (MahjongAi.turnCount + 1 >= 10) {
                drawNumber(155, 10, (MahjongAi.turnCount + 1) / 10, 4, 0);
                drawNumber(155, 28, (MahjongAi.turnCount + 1) % 10, 4, 0);
            } else {
                drawNumber(155, 21, MahjongAi.turnCount + 1, 4, 0);
            }

            drawButton(8, 2, this.currentStage, 0);
        }
        if (this.roundStartPhase >= 20) {
            if (this.roundStartPhase < 25 && this.firstHand) {
                Bitmap2 bmp = imageCache.getImage(130);
                for (int i = 0; i < 4; i++) {
                    int x = 210 + (i * 16);
                    canvas.drawFrame(bmp, i, 13, 13, x, 135);
                }
            }
            Bitmap2 bmp = imageCache.getImage(129);
            int rowX = (Painter.viewWidth - 48) >> 1;
            int rowY = this.diceY + 2;
            canvas.drawFrame(bmp, this.dice[0] - 1, 15, 15, rowX, rowY);
            canvas.drawFrame(bmp, this.dice[1] - 1, 15, 15, rowX + 17, rowY);
            canvas.drawFrame(bmp, this.dice[2] - 1, 15, 15, rowX + 34, rowY);
        }
        // Seat icons appear from phase 25, or at any phase while firstHand is false, and only
        // once allFinished() is true.
        if (this.roundStartPhase >= 25 || !this.firstHand) {
            if (allFinished()) {
                Bitmap2 bmp = imageCache.getImage(130);
                for (int i = 0; i < 4; i++) {
                    int x = AnimatorListener.seatX[i] - 31;
                    int y = AnimatorListener.seatY[i] + 2;
                    if (this.roundStartPhase >= 30 && !this.firstHand && i > 0) {
                        y += 30;
                    }
                    canvas.drawFrame(bmp, this.players[i].shape.seatOrder, 13, 13, x, y);
                }
                if (this.roundStartPhase >= 25) {
                    Bitmap2 marker = imageCache.getImage(135);
                    int x = AnimatorListener.seatX[MahjongAi.dealerSeat] - 35;
                    // The marker sits directly above the active seat, raised by its own height.
                    int y = AnimatorListener.seatY[MahjongAi.dealerSeat] - marker.getHeight();
                    if (this.roundStartPhase >= 30 && !this.firstHand && MahjongAi.dealerSeat > 0) {
                        y += 30;
                    }
                    canvas.drawImage(marker, x, y);
                }
            }
        }
    }

    /**
     * All target arrays must already be allocated: at least 10 rows of 5 images, 10 back images, 10
     * rows of 10 values, and 10 widths and heights.
     */
    public final void loadTileImages() {
        int i;
        for (i = 0; i < 5; i++) {
            this.tileImages[0][i] = imageCache.getImage(i + 149);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[1][i] = imageCache.getImage(i + 154);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[2][i] = imageCache.getImage(i + 159);
        }
        for (i = 0; i < 5; i++) {
            // Rows 3, 5, 7 and 9 reuse one image for all five slots.
            this.tileImages[3][i] = imageCache.getImage(164);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[4][i] = imageCache.getImage(i + 169);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[5][i] = imageCache.getImage(174);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[6][i] = imageCache.getImage(i + 179);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[7][i] = imageCache.getImage(184);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[8][i] = imageCache.getImage(i + 189);
        }
        for (i = 0; i < 5; i++) {
            this.tileImages[9][i] = imageCache.getImage(174);
        }
        this.tileBackImages[0] = imageCache.getImage(209);
        this.tileBackImages[1] = imageCache.getImage(174);
        this.tileBackImages[2] = imageCache.getImage(210);
        this.tileBackImages[3] = imageCache.getImage(164);
        this.tileBackImages[4] = imageCache.getImage(211);
        this.tileBackImages[5] = imageCache.getImage(174);
        this.tileBackImages[6] = imageCache.getImage(212);
        this.tileBackImages[7] = imageCache.getImage(184);
        this.tileBackImages[8] = imageCache.getImage(211);
        this.tileBackImages[9] = imageCache.getImage(174);
        // Each row's step in tileColumnX matches its tileWidths value (24 or 17). Rows 3 and 7,
        // with width 12, keep every offset at 0. For example, tileColumnX[0][3] is 72 and
        // tileColumnX[4][3] is 51.
        for (i = 0; i < 10; i++) {
            this.tileColumnX[0][i] = i * 24;
            this.tileColumnX[1][i] = i * 24;
            this.tileColumnX[2][i] = i * 24;
            this.tileColumnX[3][i] = 0;
        }
        this.tileWidths[0] = 24;
        this.tileHeights[0] = 40;
        this.tileWidths[1] = 24;
        this.tileHeights[1] = 40;
        this.tileWidths[2] = 24;
        this.tileHeights[2] = 24;
        this.tileWidths[3] = 12;
        this.tileHeights[3] = 33;
        for (i = 0; i < 10; i++) {
            this.tileColumnX[4][i] = i * 17;
            this.tileColumnX[5][i] = i * 17;
            this.tileColumnX[6][i] = i * 24;
            this.tileColumnX[7][i] = 0;
            this.tileColumnX[8][i] = i * 17;
            this.tileColumnX[9][i] = i * 17;
        }
        this.tileWidths[4] = 17;
        this.tileHeights[4] = 35;
        this.tileWidths[5] = 17;
        this.tileHeights[5] = 35;
        this.tileWidths[6] = 24;
        this.tileHeights[6] = 24;
        this.tileWidths[7] = 12;
        this.tileHeights[7] = 33;
        this.tileWidths[8] = 17;
        this.tileHeights[8] = 35;
        this.tileWidths[9] = 17;
        this.tileHeights[9] = 35;
        // These are negated widths: -24 and -12.
        this.tileOffsetX[2] = -this.tileWidths[2];
        this.tileOffsetY[2] = 0;
        this.tileOffsetX[3] = -this.tileWidths[3];
        this.tileOffsetY[3] = 0;
    }

    public final boolean updateWall() {
        boolean done = false;
        switch (this.wallState) {
            // Each call moves one step: lowerWallStart falls by 1 and upperWallEnd rises by 1, with
            // a sound per step. At lowerWallStart 0 the ranges are fixed and state 100 reports done
            // on every later call.
            case 10:
                input.reset();
                this.upperWallEnd++;
                this.lowerWallStart--;
                sfxPlayer.playSound(25);
                if (this.lowerWallStart <= 0) {
                    this.lowerWallStart = 0;
                    this.upperWallEnd = 14;
                    this.wallState = 100;
                    break;
                }
                break;
            case 20:
                int x;
                Piece piece = this.players[this.activeIndex];
                CipherState hand = piece.hand;
                if (MahjongAi.dealerSeat == 1) {
                    // Seat 1 takes from upperWallX until upperWallStart reaches 14, then pins
                    // upperWallStart at 14 and takes from lowerWallX, advancing lowerWallStart by 2
                    // per call.
                    if (this.upperWallStart >= 14) {
                        x = this.lowerWallX[this.lowerWallStart];
                        this.upperWallStart = 14;
                        this.lowerWallStart += 2;
                    } else {
                        x = this.upperWallX[this.upperWallStart];
                        this.upperWallStart += 2;
                    }
                } else if (this.lowerWallEnd <= 0) {
                    this.upperWallEnd -= 2;
                    x = this.upperWallX[this.upperWallStart];
                } else {
                    this.lowerWallEnd -= 2;
                    x = this.lowerWallX[this.lowerWallStart];
                }
                // The four sprites form a 2x2 block: j & 1 picks a column 17 px apart, j >> 1 a
                // row 7 px apart. They fly to consecutive hand slots starting at concealedCount.
                for (int j = 0; j < 4; j++) {
                    Layer layer = new Layer();
                    layer.flags = 2;
                    layer.seat = (byte) this.activeIndex;
                    layer.decor = 2;
                    layer.tile = 1;
                    layer.x = x + ((j & 1) * 17);
                    if (MahjongAi.dealerSeat == 1) {
                        // The base row is 172 when exactly one of "seat 1 active" and
                        // "dealtGroups >= 6" holds, else 108. These are the two rows drawWall
                        // draws, each with a second layer 7 px lower.
                        if (MahjongAi.dealtGroups >= 6) {
                            layer.y = (j >> 1) * 7;
                            layer.y += 172;
                        } else {
                            layer.y = (j >> 1) * 7;
                            layer.y += 108;
                        }
                    } else if (MahjongAi.dealtGroups >= 6) {
                        layer.y = (j >> 1) * 7;
                        layer.y += 108;
                    } else {
                        layer.y = (j >> 1) * 7;
                        layer.y += 172;
                    }
                    layer.ticks = 5;
                    layer.targetX = piece.tilesX + ((hand.concealedCount + j) * piece.stepX);
                    layer.targetY = piece.tilesY + ((hand.concealedCount + j) * piece.stepY);
                    layer.velX = ((layer.targetX - layer.x) << 10) / 5;
                    layer.velY = ((layer.targetY - layer.y) << 10) / 5;
                    addSprite(layer);
                }
                sfxPlayer.playSound(26);
                // State 25 makes the next call report completion and rearm state 20, so each group
                // of four takes two calls.
                this.wallState = 25;
                break;
            case 25:
                this.wallState = 20;
                done = true;
                break;
            case 100:
                done = true;
                break;
        }
        return done;
    }

    public final void drawWall() {
        if (this.wallState <= 0) {
            return;
        }
        // Each index in [upperWallStart, upperWallEnd) and [lowerWallStart, lowerWallEnd) draws a
        // two-tile stack. Indices outside the array are skipped, and wallState <= 0 draws nothing.
        for (int a = this.upperWallStart; a < this.upperWallEnd; a++) {
            if (a >= 0 && a < this.upperWallX.length) {
                int tileX = this.upperWallX[a];
                drawTile(1, tileX, 115, 2, 2);
                drawTile(1, tileX, 108, 2, 2);
            }
        }
        for (int a = this.lowerWallStart; a < this.lowerWallEnd; a++) {
            if (a >= 0 && a < this.lowerWallX.length) {
                int tileX = this.lowerWallX[a];
                drawTile(1, tileX, 179, 2, 2);
                drawTile(1, tileX, 172, 2, 2);
            }
        }
    }

    public final void startMove(Piece piece, int tile, int state) {
        this.moveState = state;
        this.moveTile = tile;
        this.movingPiece = piece;
        int last = this.historyCount;
        // Only a non-empty history is checked; with historyCount 0 the given state stands.
        // Otherwise tile must equal the most recent entry, or the move ends at once as state 100
        // with the history untouched.
        if (last >= 0 && last <= this.history.length && --last >= 0) {
            if (tile != this.history[last]) {
                this.moveState = 100;
                return;
            }
            // A match pops the entry by lowering the count only. Case 50 of updateMove then
            // animates out of this same slot.
            this.historyCount = last;
        }
    }

    public final boolean updateMove() {
        boolean done = false;
        Layer layer;
        CipherState moverHand;
        switch (this.moveState) {
            case 10:
                // Values above 37 are not animated and end the move.
                if (this.moveTile > 37) {
                    this.moveState = 100;
                } else {
                    layer = new Layer();
                    Piece piece = this.movingPiece;
                    moverHand = piece.hand;
                    layer.flags = 6;
                    layer.seat = (byte) this.activeIndex;
                    layer.decor = 0;
                    layer.tile = (byte) this.moveTile;
                    layer.ticks = 4;
                    layer.x = (piece.tilesX + (piece.stepX * 3 * moverHand.meldCount)) + (piece.stepX * moverHand.cursorIndex);
                    layer.y = (piece.tilesY + (piece.stepY * 3 * moverHand.meldCount)) + (piece.stepY * moverHand.cursorIndex);
                    // Seat 1's tile starts at its home row whatever its hand position.
                    if (this.activeIndex == 1) {
                        layer.y = piece.tilesY;
                    }
                    // Slots are 17 px wide in rows of 16, so the 272 px grid is centred
                    // horizontally; rows start at y 98, 35 px apart. For historyCount 18 that is
                    // column 2, row 1: left margin plus 34, y 133.
                    layer.targetX = (((Painter.viewWidth - 272) / 2) + 0) + ((this.historyCount % 16) * 17);
                    layer.targetY = 98 + ((this.historyCount / 16) * 35);
                    // Velocity is the distance in 1/1024-pixel units divided by the step count; 85
                    // px over 4 steps gives (85 << 10) / 4 = 21760.
                    layer.velX = ((layer.targetX - layer.x) << 10) / 4;
                    layer.velY = ((layer.targetY - layer.y) << 10) / 4;
                    addSprite(layer);
                    this.moveState = 20;
                }
                return false;
            case 20:
                if (allFinished()) {
                    // history holds 110 entries, so historyCount must be below 110 when a tile is
                    // recorded here.
                    this.history[this.historyCount] = this.moveTile;
                    this.historyCount++;
                    this.moveState = 100;
                }
                return false;
            // This is the reverse of case 10. The tile flies from slot historyCount, the entry
            // startMove just popped, back to hand slot concealedCount in 3 steps.
            case 50:
                layer = new Layer();
                moverHand = this.movingPiece.hand;
                layer.flags = 2;
                layer.seat = (byte) this.activeIndex;
                layer.decor = 0;
                layer.tile = (byte) this.moveTile;
                layer.ticks = 3;
                layer.x = (((Painter.viewWidth - 272) / 2) + 0) + ((this.historyCount % 16) * 17);
                layer.y = 98 + ((this.historyCount / 16) * 35);
                layer.targetX = (this.movingPiece.tilesX + (this.movingPiece.stepX * 3 * moverHand.meldCount)) + (this.movingPiece.stepX * moverHand.concealedCount);
                layer.targetY = (this.movingPiece.tilesY + (this.movingPiece.stepY * 3 * moverHand.meldCount)) + (this.movingPiece.stepY * moverHand.concealedCount);
                layer.velX = ((layer.targetX - layer.x) << 10) / 3;
                layer.velY = ((layer.targetY - layer.y) << 10) / 3;
                addSprite(layer);
                this.moveState = 55;
                return false;
            case 55:
                if (allFinished()) {
                    this.moveState = 100;
                }
                return false;
            case 0:
            case 100:
                done = true;
                break;
            // Unknown modes report not done and leave the hand indices untouched.
            default:
                return false;
        }
        if (this.movingPiece != null) {
            Piece piece = this.movingPiece;
            CipherState hand = piece.hand;
            // Runs for modes 0 and 100 whenever a target is set, leaving cursorIndex one below concealedCount.
            hand.cursorIndex = hand.concealedCount - 1;
        }
        return done;
    }

    public final void startDiscard(Piece piece, int tile, boolean check) {
        this.moveState = 10;
        this.moveTile = tile;
        this.movingPiece = piece;
        // A failed playTile marks the move finished at once, and no tile is animated.
        if (check && !this.board.playTile(tile)) {
            this.moveState = 100;
            return;
        }
    }

    public final void resetState() {
        this.moveState = 0;
        this.moveTile = 0;
        this.dice[0] = 0;
        this.dice[1] = 0;
        this.dice[2] = 0;
        // resetSeats runs first. Each player then holds the same seat and strategy objects as
        // MahjongAi.
        MahjongAi.resetSeats();
        for (int i = 0; i < this.playerCount; i++) {
            this.players[i].hand = MahjongAi.seats[i];
            this.players[i].shape = MahjongAi.strategies[i];
            this.players[i].state = 0;
            this.players[i].moveTimer = 0;
            this.players[i].moveCount = 0;
            // These run on every pass, so all four players must exist even when playerCount is
            // smaller. Seat 2 draws its hand with tile style 3, the others with 1.
            this.players[0].tileStyle = 1;
            this.players[1].tileStyle = 1;
            this.players[2].tileStyle = 3;
            this.players[3].tileStyle = 1;
            Piece player = this.players[i];
            player.profile.portrait.frame = 1;
            player.tilesX = AnimatorListener.tilesX[i];
            player.tilesY = AnimatorListener.tilesY[i];
            player.markerX = AnimatorListener.markerX[i];
            player.markerY = AnimatorListener.markerY[i];
            player.bonusX = AnimatorListener.bonusX[i];
            player.bonusY = AnimatorListener.bonusY[i];
            player.stepX = AnimatorListener.stepX[i];
            player.stepY = AnimatorListener.stepY[i];
            player.gapX = AnimatorListener.gapX[i];
            player.gapY = AnimatorListener.gapY[i];
        }
        // The history is emptied, so startMove has nothing to match after a reset.
        this.historyCount = 0;
        for (int i = 0; i < this.history.length; i++) {
            this.history[i] = 0;
        }
    }


    // ===== Step driver ===========================================================


    public final void step() {
        // player and playerHand are taken from the seat that is active when step() begins. Cases
        // that change activeIndex still act on these references until the next call.
        Layout      mov     = nextMove;
        Piece  player  = players[activeIndex];
        CipherState    playerHand   = player.hand;

        // Only the first flagged seat is served per step.
        for (int s = 0; s < playerCount; s++) {
            // Clearing the 0x00020000 bit stops a seat being served twice. Other flagged seats
            // wait for later steps, and nothing happens while the alert window lacks 0x1000000.
            SaveState profile = players[s].profile;
            if ((profile.flags & 0x00020000) != 0 && (messageBox.flags & 0x1000000) != 0) {
                profile.portrait.frame = randomBelow(2) + 1;
                players[s].profile.flags &= ~0x00020000;
                break;
            }
        }

        switch (player.state) {
            case 0:
                player.state = 10;
                break;

            case 10:
                if (!updateWall()) break;
                player.state = 20;
                break;

            case 20: {
                int n = MahjongAi.dealtGroups;
                boolean live;
                // Dealing stops after board.playerCount * 4 deals of four tiles, which gives each
                // seat 16 tiles. With four seats that is 16 deals and 64 tiles.
                if (n >= board.playerCount * 4) {
                    for (int s = 0; s < board.playerCount; s++) MahjongAi.seats[s].seatFlags &= ~0x04000000;
                    live = false;
                } else {
                    int picked;
                    if (board.playerCount == 2) {
                        // Seats are taken in rotation from dealerSeat. With four seats, dealerSeat 2
                        // and n 5 give (2 + 5) & 3 = 3; two seats alternate through & 1.
                        picked = ((MahjongAi.dealerSeat + n) & 1);
                        MahjongAi.currentSeat = picked;
                    } else {
                        picked = ((MahjongAi.dealerSeat + n) & 3);
                        MahjongAi.currentSeat = picked;
                    }
                    MahjongAi.seats[picked].seatFlags |= 0x04000000;
                    MahjongAi.dealtGroups = n + 1;
                    // Deal 4 tiles from the front of the wall.
                    for (int di = 0; di < 4; di++) {
                        CipherState hp = MahjongAi.seats[picked];
                        hp.concealedTiles[hp.concealedCount++] = MahjongAi.wall[MahjongAi.wallIndex++];
                        MahjongAi.wallSize--;
                        MahjongAi.wallTaken[MahjongAi.breakPos++] &= ~0x01;       // consume
                        // The wall position wraps at 144, while wallIndex keeps counting up.
                        if (MahjongAi.breakPos >= 144) MahjongAi.breakPos -= 144;
                    }
                    live = true;
                }
                // Once dealing is done and the captured seat's 0x04000000 bit is clear, every seat
                // moves to 21 together.
                if (!live && (playerHand.seatFlags & 0x04000000) == 0) {
                    activeIndex = MahjongAi.currentSeat;
                    for (int s = 0; s < playerCount; s++) players[s].state = 21;
                    break;
                }
                // Fewer than 12 tiles: go back for another deal.
                if (playerHand.concealedCount < 12) { player.state = 10; }
                activeIndex = MahjongAi.currentSeat;
                break;
            }


            case 21:                                    // hand off to next seat
                activeIndex = (MahjongAi.currentSeat =
                        (MahjongAi.currentSeat + 1) % board.playerCount);
                player.state = 22;
                break;

            case 22: {                                  // wait + next step decision
                // A return leaves every state untouched, so this check reruns on the next step
                // until all seats have reached 22.
                for (int s = 0; s < playerCount; s++) {
                    if (players[s].state < 22) return;
                }

                // Without 0x00800000 on the captured seat, only the active seat advances and the
                // step returns. The check then repeats for the next seat on the following step.
                if ((playerHand.seatFlags & 0x00800000) == 0) {
                    activeIndex = (MahjongAi.currentSeat =
                            (MahjongAi.currentSeat + 1) % board.playerCount);
                    return;
                }
                activeIndex = MahjongAi.currentSeat;
                int dealer = MahjongAi.dealerSeat;
                // The dealer at dealerSeat takes one extra tile from the front and gets the same
                // 0x000c8000 bits that a normal draw sets. After a 16-tile deal it holds 17.
                if (activeIndex == dealer) {
                    MahjongAi.seats[dealer].seatFlags |= 0x000c8000;
                    for (int s = 0; s < board.playerCount; s++)
                        MahjongAi.seats[s].seatFlags &= ~0x04000000;
                    for (int i = 0; i < 1; i++) {
                        CipherState hp = MahjongAi.seats[MahjongAi.dealerSeat];
                        hp.concealedTiles[hp.concealedCount++] = MahjongAi.wall[MahjongAi.wallIndex++];
                        MahjongAi.wallSize--;
                        MahjongAi.wallTaken[MahjongAi.breakPos++] &= ~0x01;       // consume
                        if (MahjongAi.breakPos >= 144) MahjongAi.breakPos -= 144;
                    }
                }
                for (int s = 0; s < playerCount; s++) players[s].state = 23;
                break;
            }

            case 23: {                                  // replace flowers
                // The effect plays on every pass, including each repeat while flowers remain.
                sfxPlayer.playSound(6);

                CipherState hp = MahjongAi.seats[MahjongAi.currentSeat];
                for (int i = 0; i < hp.concealedCount; i++) {
                    byte t = hp.concealedTiles[i];
                    if (t >= 41 && t <= 48) {
                        // Each flower lowers its kind's count in tileCounts and moves into hand.
                        // flowerCount therefore counts the seat's flowers, which the eight- and
                        // seven-flower checks rely on.
                        MahjongAi.tileCounts[t]--;
                        hp.flowerTiles[hp.flowerCount++] = t;
                        // The replacement tile is read at wallIndex, like a front draw; only the
                        // wall state bit is cleared at the back offset. If the replacement is
                        // itself a flower it stays in tiles, and the check below keeps the seat in
                        // 23 for another pass.
                        hp.concealedTiles[i]   = MahjongAi.wall[MahjongAi.wallIndex++];
                        MahjongAi.wallSize--;
                        // Replacement comes from the back of the wall.
                        int pos = MahjongAi.endPos;
                        // The back of the wall is walked in pairs. An odd offset is consumed and
                        // the offset drops by 3; an even offset is consumed and the offset rises
                        // by 1. From 143 the order is 143, 140, 141, 138, 139. Going below zero
                        // wraps by adding 144, so offset 1 moves to 142.
                        if ((pos & 1) != 0) {
                            MahjongAi.wallTaken[pos] &= ~0x01;
                            pos -= 3;
                            MahjongAi.endPos = pos;
                            if (pos < 0) MahjongAi.endPos = pos + 144;
                        } else {
                            MahjongAi.endPos = pos + 1;
                            MahjongAi.wallTaken[pos] &= ~0x01;
                        }
                    }
                    // Sorting runs once per tile examined, not only after a replacement.
                    MahjongAi.sortBytes(hp.flowerCount, hp.flowerTiles);
                }

                // If a flower is still in the hand we stay at 23 and replace again.
                boolean redraw = false;
                for (int j = 0; j < hp.concealedCount; j++) {
                    int tt = hp.concealedTiles[j];
                    if (tt >= 41 && tt <= 48) {
                        redraw = true;
                        break;
                    }
                }
                if (redraw) break;

                activeIndex = (MahjongAi.currentSeat =
                        (MahjongAi.currentSeat + 1) % board.playerCount);
                player.state = 24;
                break;
            }

            case 24: {
                // Like the check in 22, this waits until every seat has reached 24.
                for (int s = 0; s < playerCount; s++) {
                    if (players[s].state < 24) return;
                }

                board.sortHands(-2);

                if ((playerHand.seatFlags & 0x00800000) != 0) {
                    sfxPlayer.playMusic(1, true, false);
                    player.state = 25;
                    break;
                }
                board.computeMove(mov, -1, 0);
                player.state = 30;
                break;
            }

            case 25: {
                // The seat stays in 25 until the captured seat holds the 0x000c8000 bits, which
                // the dealer receives when dealing ends.
                if ((playerHand.seatFlags & 0x000c8000) == 0) {
                    break;
                }
                byte[] kinds = new byte[20];
                int[] counts = new int[20];
                int[] extra = new int[20];
                boolean goesOn = true;
                // With rule 3, nine or more distinct terminals and honours in one hand end the round.
                if (board.rules[3].enabled) {
                    for (int s2 = 0; s2 < board.playerCount; s2++) {
                        CipherState hp = MahjongAi.seats[s2];
                        int uniq = MahjongAi.countDistinct(hp.concealedTiles, hp.concealedCount, kinds, counts);
                        int single = 0;
                        for (int i = 0; i < uniq; i++) {
                            byte t = kinds[i];
                            // The list covers 13 kinds, and only distinct kinds are counted, so a
                            // pair counts once. Rule 3 stops at the first seat that qualifies, and
                            // the round ends with outcome 1, the same outcome as an empty wall.
                            if (t == 1 || t == 9 || t == 11 || t == 19 || t == 21 || t == 29 ||
                                    (t >= 31 && t <= 37)) single++;
                        }
                        if (single >= 9) {
                            MahjongAi.dealerStays = 1;
                            MahjongAi.streakRises = 1;
                            goesOn = false;
                            break;
                        }
                    }
                }
                if (goesOn) {
                    settle:
                    {
                        // Eight flowers win outright.
                        for (int s3 = 0; s3 < board.playerCount; s3++) {
                            CipherState hp = MahjongAi.seats[s3];
                            if (hp.flowerCount == 8) {
                                hp.winKind = 5;
                                // payer 4 stands for all other seats. A claim carrying it
                                // marks every other seat with 0x02000000 instead of a single
                                // giver.
                                hp.payer  = 4;
                                hp.seatFlags |= 0x00002041;
                                // A flower win leaves the block early, so evaluateAll and the
                                // option scans are skipped.
                                break settle;
                            }
                        }
                        // Seven flowers win against the seat holding the last one.
                        for (int s = 0; s < board.playerCount; s++) {
                            if (MahjongAi.seats[s].flowerCount == 7) {
                                for (int t = 0; t < board.playerCount; t++) {
                                    CipherState[] hands = MahjongAi.seats;
                                    if (hands[t].flowerCount == 1) {
                                        CipherState hp = hands[s];
                                        hp.winKind = 4;
                                        // The seat holding one flower is recorded as the giver. A
                                        // kind-4 claim later copies that seat's hand[0] as the
                                        // eighth tile.
                                        hp.payer  = t;
                                        hp.seatFlags |= 0x00002041;
                                        break settle;
                                    }
                                }
                            }
                        }
                        board.updateUnseen();
                        for (int s4 = 0; s4 < board.playerCount; s4++) {
                            CipherState[] hands = MahjongAi.seats;
                            CipherState hp = hands[s4];
                            int groups = MahjongAi.countDistinctIndexed(hp.concealedTiles, hp.concealedCount, kinds, counts, extra);
                            MahjongAi.refreshWaits(s4);
                            // Only seats with 0x00800000 get option and win scans, but
                            // clearOptions and finishScan run for every seat.
                            if ((hands[s4].seatFlags & 0x00800000) != 0) {
                                MahjongAi.checkWin(s4, 0, 0);
                                MahjongAi.refreshKongs(s4, 0, kinds, counts, groups);
                            }
                        }
                        for (int s4 = 0; s4 < board.playerCount; s4++) {
                            board.chooseAction(s4);
                        }
                    }
                }
                if (goesOn) {
                    board.computeMove(mov, -1, 0);
                    player.state = 30;
                    break;
                }
                endHand(1);
                player.state = 200;
                break;
            }

            case 30: {
                int cmd = mov.action;
                if (cmd == 13) {
                    // cursor points at the last tile in the hand; with an empty hand it becomes
                    // -1.
                    playerHand.cursorIndex = playerHand.concealedCount - 1;
                    if (mov.options == 64) {
                        // An empty wall ends the round here, before any rows are drawn.
                        if (MahjongAi.wallSize <= 0) {
                            endHand(1);
                            player.state = 200;
                            return;
                        }
                        drawPlayerRows();
                        player.state = 40;
                    } else {
                        layoutMenu(player);
                        player.state = 45;
                    }
                } else if (mov.options == 64) {
                    player.state = 40;
                } else {
                    if (cmd == 1) {
                        board.shuffleTail();
                        CipherState[] hands = MahjongAi.seats;
                        CipherState hp = hands[MahjongAi.currentSeat];
                        // With an empty wall the round ends with outcome 1 and moves to 200
                        // instead of drawing.
                        int left = MahjongAi.wallSize;
                        boolean drawn;
                        if (left <= 0) {
                            MahjongAi.dealerStays = 1;
                            MahjongAi.streakRises = 1;
                            drawn = false;
                        } else {
                            // Draw from the front of the wall.
                            byte tile = MahjongAi.wall[MahjongAi.wallIndex++];
                            MahjongAi.wallSize = left - 1;
                            MahjongAi.wallTaken[MahjongAi.breakPos++] &= ~0x01;
                            if (MahjongAi.breakPos >= 144) MahjongAi.breakPos -= 144;
                            hp.concealedTiles[hp.concealedCount++] = tile;
                            MahjongAi.clearFlags();
                            int flags = hp.seatFlags | 0x000c8000;
                            hp.seatFlags = flags;
                            // A seat already carrying 0x00200000 records every drawn tile as
                            // lastDrawn and gets 0x00004000.
                            if ((flags & 0x00200000) != 0) {
                                hp.seatFlags = flags | 0x00004000;
                                hp.chosenTile = tile;
                            }
                            board.updateUnseen();
                            // A flower draw skips the win scan, sets 0x00004000, clears 0x00100000
                            // and records the tile. finishScan still runs afterwards.
                            if (tile >= 41 && tile <= 48) {
                                hp.seatFlags = (hp.seatFlags | 0x00004000) & ~0x00100000;
                                hp.chosenTile = tile;
                            } else {
                                MahjongAi.checkWin(MahjongAi.currentSeat, 0, 0);
                                byte[] scanTiles = MahjongAi.handKinds;
                                int[] scanCounts = MahjongAi.handKindCounts;
                                int[] scanExtra = MahjongAi.handKindStarts;
                                CipherState cur = hands[MahjongAi.currentSeat];
                                int groups = MahjongAi.countDistinctIndexed(cur.concealedTiles, cur.concealedCount, scanTiles, scanCounts, scanExtra);
                                MahjongAi.refreshWaits(MahjongAi.currentSeat);
                                MahjongAi.refreshKongs(MahjongAi.currentSeat, 0, scanTiles, scanCounts, groups);
                            }
                            board.chooseAction(MahjongAi.currentSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            endHand(1);
                            player.state = 200;
                            return;
                        }
                    } else if (cmd == 2) {
                        board.shuffleTail();
                        CipherState[] hands = MahjongAi.seats;
                        CipherState hp = hands[MahjongAi.currentSeat];
                        int left = MahjongAi.wallSize;
                        boolean drawn;
                        if (left <= 0) {
                            MahjongAi.dealerStays = 1;
                            MahjongAi.streakRises = 1;
                            drawn = false;
                        } else {
                            // Draw from the back of the wall.
                            byte tile = MahjongAi.wall[MahjongAi.wallIndex++];
                            MahjongAi.wallSize = left - 1;
                            int pos = MahjongAi.endPos;
                            // This is the same back-of-wall walk as flower replacement: odd
                            // offsets step back 3 and wrap at zero, even offsets step forward 1.
                            // The tile still comes from wall at wallIndex; only the state mark
                            // uses endPos.
                            if ((pos & 1) != 0) {
                                MahjongAi.wallTaken[pos] &= ~0x01;
                                int next = pos - 3;
                                MahjongAi.endPos = next;
                                if (next < 0) {
                                    MahjongAi.endPos = next + 144;
                                }
                            } else {
                                MahjongAi.endPos = pos + 1;
                                MahjongAi.wallTaken[pos] &= ~0x01;
                            }
                            hp.concealedTiles[hp.concealedCount++] = tile;
                            MahjongAi.clearFlags();
                            int flags = hp.seatFlags | 0x000c8000;
                            hp.seatFlags = flags;
                            if ((flags & 0x00200000) != 0) {
                                hp.seatFlags = flags | 0x00004000;
                                hp.chosenTile = tile;
                            }
                            board.updateUnseen();
                            if (tile >= 41 && tile <= 48) {
                                hp.seatFlags = (hp.seatFlags | 0x00004000) & ~0x00100000;
                                hp.chosenTile = tile;
                            } else {
                                // Under rule set 3 the option scan is skipped on back-wall draws,
                                // but the win scan still runs.
                                if (MahjongAi.lastMoveType != 3) {
                                    MahjongAi.checkWin(MahjongAi.currentSeat, 0, 1);
                                }
                                byte[] scanTiles = MahjongAi.handKinds;
                                int[] scanCounts = MahjongAi.handKindCounts;
                                int[] scanExtra = MahjongAi.handKindStarts;
                                CipherState cur = hands[MahjongAi.currentSeat];
                                int groups = MahjongAi.countDistinctIndexed(cur.concealedTiles, cur.concealedCount, scanTiles, scanCounts, scanExtra);
                                MahjongAi.refreshWaits(MahjongAi.currentSeat);
                                MahjongAi.refreshKongs(MahjongAi.currentSeat, 0, scanTiles, scanCounts, groups);
                            }
                            board.chooseAction(MahjongAi.currentSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            endHand(1);
                            player.state = 200;
                            return;
                        }
                    } else if (cmd == 3) {
                        int mask = mov.value;
                        boolean claimed = false;
                        boolean reserveTaken = false;
                        int from = 0;
                        for (int seat = 0; seat < board.playerCount; seat++) {
                            CipherState[] hands = MahjongAi.seats;
                            CipherState hp = hands[seat];
                            int flags = hp.seatFlags;
                            // mov.value holds one bit per seat. A seat claims only when its bit is
                            // set and its own flagCluster has bit 1.
                            if ((flags & 1) != 0 && (1 << seat & mask) != 0) {
                                hp.seatFlags = flags | 0x01000000;
                                int src = hp.payer;
                                if (src == 4) {
                                    for (int o = 0; o < board.playerCount; o++) {
                                        if (o != seat) {
                                            MahjongAi.seats[o].seatFlags |= 0x02000000;
                                        }
                                    }
                                } else {
                                    hands[src].seatFlags |= 0x02000000;
                                    // from changes only on claims against a single seat. After a
                                    // claim with source 4 it keeps its earlier value, which is 0
                                    // at the start of the pass.
                                    from = src;
                                }
                                int kind = hp.winKind;
                                if (kind == 0) {
                                    hp.seatFlags |= 0x00040000;
                                    if (hp.payer != 4) {
                                        byte tile;
                                        if (reserveTaken) {
                                            // The first kind-0 claimant takes
                                            // pushedTiles[--stackSize]. Later claimants in the
                                            // same pass read pushedTiles[stackSize], which is the
                                            // slot just taken, so they all receive the same tile.
                                            // For example, with stackSize 10 the first reads
                                            // index 9 and leaves the count at 9, and the next
                                            // reads index 9 again.
                                            tile = MahjongAi.pushedTiles[MahjongAi.stackSize];
                                        } else {
                                            tile = MahjongAi.pushedTiles[--MahjongAi.stackSize];
                                            reserveTaken = true;
                                        }
                                        hp.concealedTiles[hp.concealedCount++] = tile;
                                    }
                                } else if (kind == 1) {
                                    hp.seatFlags |= 0x00040000;
                                    // Take the last discard of the seat claimed from.
                                    CipherState giver = MahjongAi.seats[from];
                                    // This reads the last discard of from. When that seat has no
                                    // discards the index is -1 and the access throws.
                                    hp.concealedTiles[hp.concealedCount++] = giver.exposedKongs[giver.exposedKongCount - 1];
                                } else if (kind == 2) {
                                    hp.seatFlags |= 0x00040000;
                                } else if (kind == 3) {
                                    hp.seatFlags &= ~0x00040000;
                                    // Kind 3 empties the concealed tiles and removes only the
                                    // first meld of kind 2 or more. When no such meld exists,
                                    // meldCount is unchanged.
                                    hp.concealedCount = 0;
                                    // Drop the first meld of kind 2 or more.
                                    for (int m = 0; m < hp.meldCount; m++) {
                                        if (hp.meldKinds[m] >= 2) {
                                            for (int n = m + 1; n < hp.meldCount; n++) {
                                                hp.meldTiles[n - 1] = hp.meldTiles[n];
                                                hp.meldKinds[n - 1] = hp.meldKinds[n];
                                            }
                                            hp.meldCount--;
                                            break;
                                        }
                                    }
                                } else if (kind == 4) {
                                    hp.seatFlags |= 0x00040000;
                                    // Seven of the claimer's flowers plus the giver's single
                                    // flower make an eight-tile hand, and all melds are dropped.
                                    for (int i = 0; i < 7; i++) {
                                        hp.concealedTiles[i] = hp.flowerTiles[i];
                                    }
                                    hp.concealedTiles[7] = MahjongAi.seats[from].flowerTiles[0];
                                    hp.concealedCount = 8;
                                    hp.meldCount = 0;
                                } else if (kind == 5) {
                                    hp.seatFlags &= ~0x00040000;
                                    for (int i = 0; i < 8; i++) {
                                        hp.concealedTiles[i] = hp.flowerTiles[i];
                                    }
                                    hp.concealedCount = 8;
                                    hp.meldCount = 0;
                                }
                                claimed = true;
                            }
                        }
                        if (claimed) {
                            board.scoreRound();
                            // The lowest-numbered seat with 0x01000000 becomes the active seat,
                            // even when several seats claimed.
                            for (int s = 0; s < playerCount; s++) {
                                if ((players[s].hand.seatFlags & 0x01000000) != 0) {
                                    activeIndex = s;
                                    break;
                                }
                            }
                            int seat = activeIndex;
                            Piece claimer = players[seat];
                            CipherState hand = claimer.hand;
                            // Seat 0 gets bubbles 11 and 8, other seats get 5 and 4. The tile
                            // animation plays only for claims against a single seat.
                            if (seat == 0) {
                                int src = hand.payer;
                                if (src == 4) {
                                    showBubble(randomBelow(3) + 1, 11);
                                } else {
                                    showBubble(src, 8);
                                    startMove(claimer, hand.claimedTile, 50);
                                }
                            } else if (hand.payer == 4) {
                                showBubble(seat, 5);
                            } else {
                                showBubble(seat, 4);
                                startMove(claimer, hand.claimedTile, 50);
                            }
                            endHand(0);
                            addPlayerHighlight(activeIndex, 5);
                            // claimer, not player, goes to 200, because activeIndex may now point at
                            // a different seat.
                            claimer.state = 200;
                            return;
                        }
                    } else {
                        if (cmd == 5) {
                            int mask = mov.value;
                            for (int s = 0; s < board.playerCount
                                    && (MahjongAi.seats[s].seatFlags & 0x00200000) == 0; s++) {}
                            CipherState hp = MahjongAi.seats[MahjongAi.currentSeat];
                            boolean done = board.playTile(mask);
                            if (done) {
                                int flags = hp.seatFlags;
                                // 0x00200000 is set only after a successful discard while
                                // 0x00100000 is present, and only when rule 9 or 10 is on.
                                if ((0x00100000 & flags) != 0 && (flags & 0x00200000) == 0) {
                                    boolean rule9 = board.rules[9].enabled;
                                    if (rule9 || board.rules[10].enabled) {
                                        hp.seatFlags = 0x00200000 | flags;
                                        if (rule9 && MahjongAi.stackSize <= 9) {
                                            int total = 0;
                                            for (int s = 0; s < board.playerCount; s++) {
                                                CipherState other = MahjongAi.seats[s];
                                                total += other.exposedKongCount + other.pungCount + other.chowRunCount;
                                            }
                                            // The bonus needs rule 9, at most nine reserve tiles,
                                            // and no discard, claim or kong at any seat. With four
                                            // seats, a reserve of five or fewer raises bonusLevel
                                            // from 1 to 2.
                                            if (total == 0) {
                                                hp.earlyWaitLevel = 1;
                                                if (MahjongAi.stackSize <= board.playerCount + 1) {
                                                    hp.earlyWaitLevel = 2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!done) {
                                endHand(1);
                                player.state = 200;
                                return;
                            }
                            if ((playerHand.seatFlags & 0x00200000) != 0) {
                                addPlayerHighlight(mov.seat, 4);
                            }
                            startDiscard(player, mov.value, false);
                            player.state = 50;
                            return;
                        }
                        if (cmd == 6) {
                            // A failed pong or discard ends the round through 200. A failed kong
                            // only returns to 100 for a new move, and chow is not checked at all.
                            if (!board.tryKong(mov.value)) {
                                endHand(1);
                                player.state = 200;
                                return;
                            }
                            int target = mov.seat;
                            if (target != 0) {
                                showBubble(target, 3);
                            }
                            startMove(player, mov.value, 100);
                            addPlayerHighlight(mov.seat, 3);
                            player.state = 60;
                            return;
                        }
                        if (cmd == 7) {
                            board.tryPung();
                            int target = mov.seat;
                            // A target of 0 shows the bubble for mov.source instead.
                            if (target != 0) {
                                showBubble(target, 2);
                            } else {
                                showBubble(mov.source, 10);
                            }
                            startMove(player, mov.value, 100);
                            addPlayerHighlight(mov.seat, 2);
                            player.state = 60;
                            return;
                        }
                        if (cmd == 8) {
                            if (!board.tryChow(mov.value)) {
                                player.state = 100;
                                return;
                            }
                            int target = mov.seat;
                            if (target != 0) {
                                showBubble(target, 1);
                            } else {
                                showBubble(mov.source, 9);
                            }
                            startMove(player, playerHand.claimedTile, 100);
                            addPlayerHighlight(mov.seat, 1);
                            player.state = 60;
                            return;
                        }
                        if (cmd == 0) {
                            startDiscard(player, mov.value, true);
                            player.state = 50;
                            return;
                        }
                    }
                    player.state = 100;
                }
                break;
            }

            case 50:
                if (updateMove()) {
                    // Without a valid shape, the seat is offered the menu with flags 4. With one,
                    // the chance to mark the dead wall follows shape.callChance and is skipped when
                    // the weight is 0.
                    if (!player.shape.active) {
                        int flags = playerHand.seatFlags;
                        if ((flags & 0x00200000) == 0 && (flags & 0x00000004) != 0) {
                            mov.options = 4;
                            layoutMenu(player);
                            player.state = 45;
                            return;
                        }
                    } else {
                        int flags = playerHand.seatFlags;
                        if ((flags & 0x00200000) == 0
                                && (flags & 0x00000004) != 0
                                && player.shape.callChance > 0
                                && randomBelow(100) <= player.shape.callChance) {
                            board.lockHand(playerHand);
                            if ((playerHand.seatFlags & 0x00200000) != 0) {
                                addPlayerHighlight(activeIndex, 4);
                            }
                        }
                    }
                    player.state = 100;
                }
                break;

            case 60:
                if (updateMove()) player.state = 100;
                break;

            case 100:
                board.computeMove(mov, -1, 0);
                player.state = 30;
                // The move's left seat becomes active and is set to 30 along with the current
                // player.
                activeIndex = mov.seat;
                players[activeIndex].state = 30;
                break;

            case 200:
                // The mode switches to 100 only after the closing move animation completes.
                if (updateMove()) {
                    mode = 100;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Masking off the sign bit keeps the result in 0..bound-1 even for negative draws; bound must
     * be positive, since zero throws ArithmeticException.
     */
    public final int randomBelow(int bound) {
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Edits the shared static configBytes in place: byte 0 is the sound flag (1 on, 0 off) and
     * byte 4 the musicVolume. The other bytes keep their current values and are written out too.
     */
    public final void saveConfig() {
        byte[] buffer = GameRenderer.configBytes;
        FileStore.openRecord("cfg");
        if (soundOn) {
            buffer[0] = 1;
        } else {
            buffer[0] = 0;
        }
        buffer[4] = musicVolume;
        Log.d("save v:", "vol:" + buffer[4]);
        FileStore.writeRecord(8, buffer);
    }

    /**
     * Layout: eight ints at 0..28, then per character 16 bytes plus 4 per value, then playerCount,
     * then 28 bytes per player. With 2 characters of 3 values and 4 players: 32 + 2*28 = 88, count
     * at 88, players to 204.
     */
    public final void saveGame(int slot) {
        try {
            byte[] buffer = new byte[8192];
            FileStore.openRecord("save_49-" + slot);
            // Placeholder; replaced by the final length once every record is in.
            FileStore.writeInt(0, buffer, 0);
            FileStore.writeInt(currentStage, buffer, 4);
            FileStore.writeInt(chosenCharacter, buffer, 8);
            FileStore.writeInt(coins, buffer, 12);
            FileStore.writeInt(MahjongAi.basePoint, buffer, 16);
            FileStore.writeInt(MahjongAi.multiplier, buffer, 20);
            FileStore.writeInt(MahjongAi.turnCount, buffer, 24);
            FileStore.writeInt(characterCount, buffer, 28);
            int offset = 32;
            for (int i = 0; i < characterCount; ++i) {
                SaveState character = characters[i];
                FileStore.writeInt(character.flags, buffer, offset);
                offset += 4;
                FileStore.writeInt(character.points, buffer, offset);
                offset += 4;
                FileStore.writeInt(character.totalWinnings, buffer, offset);
                offset += 4;
                FileStore.writeInt(character.stageResults.length, buffer, offset);
                offset += 4;
                for (int j = 0; j < character.stageResults.length; ++j) {
                    FileStore.writeInt(character.stageResults[j], buffer, offset);
                    offset += 4;
                }
            }
            FileStore.writeInt(playerCount, buffer, offset);
            offset += 4;
            for (int i = 0; i < playerCount; ++i) {
                Piece player = players[i];
                FileStore.writeInt(player.profile.avatarId, buffer, offset);
                offset += 4;
                FileStore.writeInt(player.profile.points, buffer, offset);
                offset += 4;
                FileStore.writeInt(player.profile.totalWinnings, buffer, offset);
                offset += 4;
                FileStore.writeInt(player.profile.fieldF, buffer, offset);
                offset += 4;
                FileStore.writeInt(player.profile.fieldG, buffer, offset);
                offset += 4;
                FileStore.writeInt(player.shape.seatOrder, buffer, offset);
                offset += 4;
                FileStore.writeInt(player.shape.dealerStreak, buffer, offset);
                offset += 4;
            }
            // The file is written only when the data stays below the 8192-byte buffer.
            if(offset < buffer.length){
                // 開頭 4 byte 記錄資料長度
                FileStore.writeInt(offset, buffer, 0);
                FileStore.writeRecord(offset, buffer);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * loadScreenPhase selects the screen: 50..59 shows the saving panel; otherwise 20..79 with save
     * data (and loadScreenPhase not 60) shows the summary; 20..79 without data, or loadScreenPhase
     * 60, shows the no-save panel; outside 20..79 the loading panel shows only while savingMode is
     * false.
     */
    public final void drawLoadScreen() {
        scrollBackground();
        int panelX;
        if (loadScreenPhase >= 20 && loadScreenPhase < 80) {
            if (loadScreenPhase >= 50 && loadScreenPhase < 60) {
                // Subtraction binds before the shift, so this centres the 192x48 panel: width 240
                // gives x = 24.
                panelX = (Painter.viewWidth - 192 >> 1);
                int panelY = (Painter.viewHeight - 48 >> 1);
                messageBox.drawWindow(panelX, panelY, 0x10, 4, 1, 0x10);
                int textX = (Painter.viewWidth - Painter.stringWidth("資料儲存中...") >> 1);
                canvas.drawString("資料儲存中...", textX, panelY + 14, 0xffffff, 0);
            } else if (loadScreenPhase != 60 && loadResult != 0) {
                if (loadScreenPhase < 20) {
                    return;
                }
                scrollBackground();
                // Seats are drawn 2, 3, 1, 0 so seat 0 is painted last; every seat but 0 sits 30
                // px lower. playerCount must not exceed the 4 entries here.
                int[] rankOrder = {2, 3, 1, 0};
                for (int i = 0; i < playerCount; ++i) {
                    Piece player = players[rankOrder[i]];
                    int x = AnimatorListener.seatX[rankOrder[i]];
                    int y = AnimatorListener.seatY[rankOrder[i]];
                    if (rankOrder[i] > 0) {
                        y += 30;
                    }
                    drawPortrait(player.profile, x, y, -1, 3);
                }
                Bitmap2 digitStrip = imageCache.getImage(0x38);
                canvas.drawImage(digitStrip, 130, 0x10);
                digitStrip = imageCache.getImage(0x43);
                canvas.drawFrame(digitStrip, 0, 15, 18, 140, 21);
                canvas.drawFrame(digitStrip, 1, 15, 18, 170, 21);
                // turnCount is zero-based. One digit is centred at y 21; from 10 on, the digits
                // sit at y 10 and 28.
                int turnNumber = MahjongAi.turnCount + 1;
                if (turnNumber >= 10) {
                    drawNumber(155, 10, turnNumber / 10, 4, 0);
                    drawNumber(155, 28, (MahjongAi.turnCount + 1) % 10, 4, 0);
                } else {
                    drawNumber(155, 21, turnNumber, 4, 0);
                }
                drawButton(8, 2, currentStage, 0);
            } else {
                panelX = (Painter.viewWidth - 192 >> 1);
                int panelY = (Painter.viewHeight - 48 >> 1);
                messageBox.drawWindow(panelX, panelY, 0x10, 4, 1, 0x10);
                int textX = (Painter.viewWidth - Painter.stringWidth("沒有存檔資料...") >> 1);
                canvas.drawString("沒有存檔資料...", textX, panelY + 14, 0xffffff, 0);
            }
        } else if (!savingMode) {
            panelX = (Painter.viewWidth - 192 >> 1);
            int panelY = (Painter.viewHeight - 48 >> 1);
            messageBox.drawWindow(panelX, panelY, 0x10, 4, 1, 0x10);
            int textX = (Painter.viewWidth - Painter.stringWidth("資料讀取中...") >> 1);
            canvas.drawString("資料讀取中...", textX, panelY + 14, 0xffffff, 0);
        }
    }

    /**
     * picks holds picks as centerIndex + 1, so 0 marks an empty slot. Keys 21/22 set the
     * scroll direction for selectionState 25; key 29 confirms.
     */
    public final void handleInput() {
        int pick;
        if (selectionState == 20) {
            if (input.isKeyDown(21, 2)) {
                sfxPlayer.playSound(21);
                carouselStep = -1;
                selectionState = 25;
            } else if (input.isKeyDown(22, 2)) {
                sfxPlayer.playSound(21);
                carouselStep = 1;
                selectionState = 25;
            } else if (input.isKeyPressed(29)) {
                sfxPlayer.playSound(22);
                // Multi-pick: confirming an entry already picked removes it and shifts later picks
                // left, except the first slot, which stays. The fourth pick moves on to
                // selectionState 30.
                if (playMode != 0) {
                    pick = 0;
                    while (true) {
                        if (pick < pickCount) {
                            if (picks[pick] == centerIndex + 1) {
                                if (pick == 0) {
                                    break;
                                }
                                picks[pick] = 0;
                                for (int j = pick; j < pickCount - 1; ++j) {
                                    picks[j] = picks[j + 1];
                                }
                                --pickCount;
                                if (pickCount < 0) {
                                    pickCount = 1;
                                }
                                picks[pickCount] = 0;
                                break;
                            } else {
                                ++pick;
                            }
                        } else {
                            picks[pickCount] = centerIndex + 1;

                            ++pickCount;
                            if (pickCount >= 4) {
                                addConfirmCancelButtons();
                                selectionState = 30;
                            }
                            break;
                        }
                    }
                } else {
                    // Single-pick mode moves on after the first pick.
                    picks[pickCount] = centerIndex + 1;
                    ++pickCount;
                    if (pickCount >= 1) {
                        addConfirmCancelButtons();
                        selectionState = 30;
                    }
                }
            }
        } else if (selectionState == 30) {
            // Key 30 drops every pick and returns to the list.
            if (input.isKeyPressed(30)) {
                sfxPlayer.playSound(22);
                for (int i = 0; i < picks.length; ++i) {
                    picks[i] = 0;
                }
                pickCount = 0;
                addCarouselButtons();
                selectionState = 20;
            } else if (input.isKeyPressed(29)) {
                // chosenCharacter is 1-based; selectionState 30 is only reached after at least one
                // pick, so picks[0] is nonzero here.
                if (playMode == 0) {
                    chosenCharacter = picks[0];
                    for (int i = 0; i < characterCount; ++i) {
                        SaveState character = characters[i];
                        // Clearing bit 0 and setting bit 1 on every character, then bit 0 on the
                        // chosen one, leaves exactly one character with bit 0.
                        character.flags = character.flags & -2;
                        character.flags = character.flags | 2;
                    }
                    characters[chosenCharacter - 1].flags |= 1;
                    // Only single-pick mode binds the chosen character to player 0.
                    players[0].profile = characters[chosenCharacter - 1];
                    loadStage(null, 0, false);
                    selectionState = 100;
                } else {
                    currentStage = 0;
                    chosenCharacter = picks[0];
                    for (int i = 0; i < characterCount; ++i) {
                        SaveState character = characters[i];
                        character.flags = character.flags & -2;
                        character.flags = character.flags | 2;
                    }
                    characters[chosenCharacter - 1].flags |= 1;
                    loadStage(picks, 0, false);
                    selectionState = 100;
                }
            }
        }
    }

    /**
     * Steps: 0 sets up and starts the effect, 10 waits for it, 20 takes input, 25 animates a step,
     * 80 waits for Config, and 100 prepares the level. Returns true only on that last step, which
     * also resets selectionState to 0.
     */
    public final boolean updateSelection() {
        if (selectionState == 0) {
            ResourceLoader.clearImageCache();
            centerIndex = 0;
            for (int i = 0; i < picks.length; ++i) {
                picks[i] = 0;
            }
            sfxPlayer.playMusic(2, true, false);
            effectPlayer.setMode(12);
            selectionState = 10;
        } else if (selectionState != 10) {
            if (selectionState == 25) {
                // Five frames of 10 make up one step of centerIndex.
                carouselOffset += 10;
                if (carouselOffset >= 50) {
                    carouselOffset = 0;
                    centerIndex += carouselStep;
                    // Wraps a step below 0: with characterCount 10, (8 - 1) % 8 = 7. characterCount
                    // must exceed 2, or this divides by zero.
                    centerIndex = (characterCount - 2 + centerIndex) % (characterCount - 2);
                    selectionState = 20;
                }
            } else if (selectionState == 80) {
                if (!Config.isBusy()) {
                    selectionState = 100;
                }
            } else if (selectionState == 100) {
                prepareStageList();
                selectionState = 0;
                ResourceLoader.clearImageCache();
                ResourceLoader.clearCharCache();
                return true;
            }
        } else if (effectPlayer.update()) {
            selectionState = 20;
        }

        return false;
    }

    /**
     * State 3 only logs. Entering 2 from another state resumes play, restarting the current track
     * when coming from 0. It clears keys so presses made while paused do not fire. State 0 pauses
     * sound.
     */
    public final void setRunState(int state) {
        int prevMode = runState;
        runState = state;
        if(state == 3){
            System.out.println("stop");
        } else if((prevMode != 2) & (state == 2)){
            System.out.println("running all");
            if(prevMode == 0 && sfxPlayer.loaded){
                sfxPlayer.paused = false;
                try{
                    sfxPlayer.playMusic(sfxPlayer.currentTrack,sfxPlayer.looping,true);
                } catch (Exception e) {}
            }
            statusView.setVisibility(View.INVISIBLE);
            input.reset();
        } else if (state == 0 && sfxPlayer.loaded) {
            sfxPlayer.paused = true;
            sfxPlayer.pause();
        }
    }


    /**
     * Weighted pick over at most 4 entries. Cumulative totals start at 1, so weights {3, 5} give
     * {4, 9} and a roll of 0..8. Rolls 0..3 pick the first entry and 4..8 the second. The first
     * entry gets one extra chance.
     */
    public final void loadPieceShape(Piece piece, int extra) {
        int[] shapeParams = new int[16];

        int[] weights = new int[4];
        int totalWeight = 1;
        for (int i = 0; i < piece.profile.shapeChoices.length; i++) {
            weights[i] = piece.profile.shapeChoices[i][0];
            totalWeight += weights[i];
            weights[i] = totalWeight;
        }
        int roll = randomBelow(totalWeight);
        // With no entries, or no total above the roll, shape 0 is used.
        byte shapeIndex = 0;
        for (int i = 0; i < piece.profile.shapeChoices.length; i++) {
            if (roll < weights[i]) {
                shapeIndex = piece.profile.shapeChoices[i][1];
                break;
            }
        }

        byte[] shapeData = AnimatorListener.data;
        boolean found = false;
        int base = AnimatorListener.styleOffset;
        // (b + 256) & 0xFF reads a byte as 0..255. The count sits at base+2 and 16-byte records
        // start at base+3. The loop runs at most once, and the shape is left untouched when count
        // is 0 or the index exceeds it.
        int shapeCount = (shapeData[base + 2] + 256) & 0xFF;
        for (int i = 0; shapeCount > 0 && shapeIndex <= shapeCount; i++) {
            int shapeBase = base + 3 + shapeIndex * 16 + 2;
            // 每筆紀錄 16 byte，第 6~11 筆為有號值
            shapeParams[0] = (shapeData[shapeBase + 0] + 256) & 0xFF;
            shapeParams[1] = (shapeData[shapeBase + 1] + 256) & 0xFF;
            shapeParams[2] = (shapeData[shapeBase + 2] + 256) & 0xFF;
            shapeParams[3] = (shapeData[shapeBase + 3] + 256) & 0xFF;
            shapeParams[4] = (shapeData[shapeBase + 4] + 256) & 0xFF;
            shapeParams[5] = (shapeData[shapeBase + 5] + 256) & 0xFF;
            shapeParams[6] = shapeData[shapeBase + 6];
            shapeParams[7] = shapeData[shapeBase + 7];
            shapeParams[8] = shapeData[shapeBase + 8];
            shapeParams[9] = shapeData[shapeBase + 9];
            shapeParams[10] = shapeData[shapeBase + 10];
            shapeParams[11] = shapeData[shapeBase + 11];
            shapeParams[12] = (shapeData[shapeBase + 12] + 256) & 0xFF;
            shapeParams[13] = (shapeData[shapeBase + 13] + 256) & 0xFF;
            found = true;
            break;
        }
        if (!found) return;
        PieceShape shape = piece.shape;
        shape.stackSuit = shapeParams[1];
        shape.tileCount = shapeParams[2];
        shape.tripletCount = shapeParams[3];
        shape.sequenceCount = shapeParams[4];
        shape.swapLimit = shapeParams[5];
        // extra raises the five stats and lowers mistakeRate, which is clamped at 0.
        shape.stealChance = shapeParams[6] + extra;
        shape.kongChance = shapeParams[7] + extra;
        shape.pungChance = shapeParams[8] + extra;
        shape.chowChance = shapeParams[9] + extra;
        shape.callChance = shapeParams[10] + extra;
        shape.dropChance = shapeParams[11];
        shape.dropChance -= extra;
        if (shape.dropChance <= 0)
            shape.dropChance = 0;
    }

   public final void update() {
      int done = 0;
      // Scrolls the view with the left and right keys
      if (!this.firstRun) {
         if (input.isKeyDown(8, 1)) {
            // Each update scrolls 2 units. Left is clamped at minScrollX and right is clamped at
            // 0.
            int scrolled = scrollX -= 2;
            int limit = minScrollX;
            if (scrolled <= limit) {
               scrollX = limit;
            }
         } else if (input.isKeyDown(10, 1) && (scrollX += 2) >= 0) {
            scrollX = 0;
         }
      }

      messageBox.updateFlags();
      MenuItem volumeKnob = null;
      if (this.menuOpen) {
         int state = menuState;
         // States 50, 60 and 70 are the message, settings and about screens, which read their own
         // buttons below. The menu list is not scanned while one of them is open.
         if (state != 50 && state != 60 && state != 70) {
            int chosen;
            // Confirming sets confirmState to 80, so the next update takes the else branch, resets
            // it and runs the entry once. On the title screen, selection goes on and
            // nothing runs while bit 0 of backgrounds[0].flags is clear.
            if (confirmState < 80 || (backgrounds[0].status & 1) == 0 && titleMenu) {
               boolean confirmed = false;
               // Entry i listens to buttonIds[i], and only the first pressed button counts.
               for (int index = 0; index < itemCount; index++) {
                  if (input.isKeyPressed(buttonIds[index])) {
                     // A second press on the highlighted entry confirms it
                     if (menuCursor == index) {
                        confirmed = true;
                     } else {
                        sfxPlayer.playSound(21);
                        menuCursor = index;
                     }
                     break;
                  }
               }

               if (confirmed) {
                  sfxPlayer.playSound(22);
                  confirmState = 80;
               }

               chosen = 0;
            } else {
               confirmState = 0;
               chosen = 1;
            }

            if (chosen == 1) {
               if (titleMenu) {
                  int entry = menuCursor;
                  // Entries 0 and 1 differ only in the value stored in playMode. Both then go
                  // through the transition in states 80, 81 and 85.
                  if (entry == 0) {
                     checkNetwork(1);
                     playMode = 0;
                     currentStage = 0;
                     loadStage(null, 0, true);
                     tallyTotal = 0;
                     menuState = 80;
                  } else if (entry == 1) {
                     checkNetwork(1);
                     playMode = 1;
                     currentStage = 0;
                     loadStage(null, 0, true);
                     tallyTotal = 0;
                     menuState = 80;
                  } else if (entry == 2) {
                     checkNetwork(1);
                     int previousMode = mode;
                     MenuItem button = new MenuItem();
                     input.clearButtons();
                     // The one MenuItem is reset before each fill, so no field of the first button
                     // carries into the second.
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.keyCode = 29;
                     button.x = 0;
                     // The hit box starts 10 above the anchor. With a view 480 high, the anchor is
                     // at 415 and the box covers 405..474.
                     int top = Painter.viewHeight - 65;
                     button.y = top - 10;
                     button.width = 150;
                     button.height = 70;
                     button.imageScale = 100;
                     button.imageId = 78;
                     button.imageX = 10;
                     button.imageY = top;
                     input.addButton(button);
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.keyCode = 30;
                     button.x = 332;
                     int secondTop = Painter.viewHeight - 65;
                     button.y = secondTop - 10;
                     button.width = 150;
                     button.height = 70;
                     button.imageScale = 100;
                     button.imageId = 80;
                     button.imageX = 342;
                     button.imageY = secondTop;
                     input.addButton(button);
                     // Keeps the mode from before the help screen, since mode becomes 300 below.
                     loadScreenReturnMode = previousMode;
                     savingMode = false;
                     this.loadResult = 0;
                     loadScreenChoice = 0;
                     loadScreenPhase = 0;
                     setMenu(8, false);
                     mode = 300;
                  } else if (entry == 3) {
                     checkNetwork(1);
                     setupButtons();
                     menuState = 60;
                  } else if (entry == 4) {
                     checkNetwork(1);
                     MenuItem button = new MenuItem();
                     input.clearButtons();
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.keyCode = 30;
                     int left = Painter.offsetX + 330;
                     button.x = left - 20;
                     int top = 0 + Painter.viewHeight - 75;
                     button.y = top - 10;
                     button.width = 180;
                     button.height = 90;
                     button.imageScale = 100;
                     button.imageId = 36;
                     button.imageX = left;
                     button.imageY = top;
                     input.addButton(button);
                     this.aboutState = 0;
                     menuState = 70;
                  }
               } else {
                  int entry = menuCursor;
                  if (entry == 0) {
                     // An ad thread starts only when the controller is enabled. Entry 3 closes the
                     // ad and leaves the menu for mode 0.
                     AdController controller = adController;
                     if (controller.adsEnabled) {
                        new AdShowThread(controller).start();
                     }

                     input.reset();
                     setMenu(8, false);
                  } else if (entry == 1) {
                     AdController controller = adController;
                     if (controller.adsEnabled) {
                        new AdShowThread(controller).start();
                     }

                     // The text is kept in message and laid out 420 wide. The box starts at 0
                     // and targets a twelfth of the view: 800 wide gives 66.
                     String text = message = MessageWindow.loadMessage(6);
                     messageY = 20;
                     Painter.lineCount(420, text);
                     menuBoxWidth = 0;
                     menuBoxHeight = 0;
                     menuBoxTargetWidth = Painter.viewWidth / 12;
                     menuBoxTargetHeight = Painter.viewHeight / 12;
                     MenuItem button = new MenuItem();
                     input.clearButtons();
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.keyCode = 29;
                     int left = Painter.offsetX + 348;
                     button.x = left - 10;
                     int top = 0 + Painter.viewHeight - 75;
                     button.y = top - 20;
                     button.width = 150;
                     button.height = 70;
                     button.imageScale = 100;
                     button.imageId = 82;
                     button.imageX = left;
                     button.imageY = top;
                     input.addButton(button);
                     this.messageState = 0;
                     menuState = 50;
                  } else if (entry == 2) {
                     AdController controller = adController;
                     if (controller.adsEnabled) {
                        new AdShowThread(controller).start();
                     }

                     setupButtons();
                     menuState = 60;
                  } else if (entry == 3) {
                     AdController controller = adController;
                     if (controller.adsEnabled) {
                        new AdCleanupThread(controller).start();
                     }

                     checkNetwork(0);
                     setMenu(8, false);
                     mode = 0;
                  }
               }
            }
         }

         switch (menuState) {
            case 10: {
               // Splits the image into 8x8 pieces for the scatter animation
               Bitmap2 image = imageCache.getImage(4);
               scatterImage = image;
               // Cells are 8 pixels and partial cells count as whole ones. A 100-pixel width gives
               // 12 full cells plus a remainder, so 13 columns.
               scatterColumns = image.getWidth() / 8;
               if (image.getWidth() % 8 != 0) {
                  scatterColumns++;
               }

               scatterRows = image.getHeight() / 8;
               if (image.getHeight() % 8 != 0) {
                  scatterRows++;
               }

               this.bonusCount = scatterColumns * scatterRows;
               this.scatterState = 0;
               menuState = 11;
               break;
            }
            case 11: {
               updateSprites();
               int scatterState = this.scatterState;
               if (scatterState == 0) {
                  // With no image the animation stays in state 0 until one is set.
                  if (scatterImage != null) {
                     int bonusCount = this.bonusCount;
                     pieceX = new int[bonusCount];
                     pieceY = new int[bonusCount];
                     pieceStepX = new int[bonusCount];
                     pieceStepY = new int[bonusCount];
                     this.scatterFrames = 8;
                     int index = 0;
                     for (int row = 0; row < scatterRows; row++) {
                        for (int column = 0; column < scatterColumns; column++) {
                           // nextInt() % 16 yields -15..15, so pieces fly in from either side.
                           // Each start is the cell's corner minus eight steps, so after eight
                           // frames of adding the step it lands on its cell: column 3 with step 5
                           // starts at 24 - 40 = -16 and ends at 24.
                           pieceStepX[index] = random.nextInt() % 16;
                           pieceStepY[index] = random.nextInt() % 16;
                           int scatterFrames = this.scatterFrames;
                           pieceX[index] = column * 8 - pieceStepX[index] * scatterFrames;
                           pieceY[index] = row * 8 - pieceStepY[index] * scatterFrames;
                           index++;
                        }
                     }

                     this.scatterState = 10;
                  }
               } else if (scatterState == 10) {
                  this.scatterFrames--;
                  for (int index = 0; index < this.bonusCount; index++) {
                     pieceX[index] += pieceStepX[index];
                     pieceY[index] += pieceStepY[index];
                  }

                  if (this.scatterFrames <= 0) {
                     // Snaps every piece to its grid cell by index, so the final layout does not
                     // depend on the accumulated steps. With 13 columns, index 27 goes to (8, 16).
                     for (int index = 0; index < this.bonusCount; index++) {
                        int columns = scatterColumns;
                        pieceX[index] = index % columns * 8;
                        pieceY[index] = index / columns * 8;
                     }

                     this.scatterState = 100;
                  }
               } else if (scatterState == 100) {
                  this.scatterFrames = 0;
                  // The per-piece arrays are dropped once the pieces are placed, and done moves
                  // the menu to state 15.
                  pieceX = null;
                  pieceY = null;
                  pieceStepX = null;
                  pieceStepY = null;
                  done = 1;
               }

               if (done == 1) {
                  menuState = 15;
               }
               break;
            }
            case 15:
               updateSprites();
               if (allFinished()) {
                  menuState = 20;
               }
               break;
            case 18:
               if (!titleMenu) {
                  int targetWidth = menuBoxTargetWidth;
                  int targetHeight = menuBoxTargetHeight;
                  // Each update grows the box by 4 in each dimension, capped at its target.
                  if ((menuBoxWidth += 4) >= targetWidth) {
                     menuBoxWidth = targetWidth;
                  } else {
                     done = 1;
                  }

                  if ((menuBoxHeight += 4) >= targetHeight) {
                     menuBoxHeight = targetHeight;
                  } else {
                     done = 1;
                  }

                  if (done == 1) {
                     AdController controller = adController;
                     if (controller.adsEnabled) {
                        new AdRetryThread(controller).start();
                     }

                     addMenuButtons();
                  }
               }
               break;
            case 50: {
               int messageState = this.messageState;
               // Every step of this sequence takes one update. After button 29 is pressed it
               // passes through 80 and 100 before the game restarts.
               if (messageState == 0) {
                  this.messageState = 20;
               } else if (messageState == 20) {
                  if (input.isKeyPressed(29)) {
                     sfxPlayer.playSound(22);
                     this.messageState = 80;
                  }
               } else if (messageState == 80) {
                  this.messageState = 100;
               } else if (messageState == 100) {
                  done = 1;
               }

               if (done == 1) {
                  input.reset();
                  setMenu(8, false);
               }
               break;
            }
            case 60: {
               int settingsState = this.settingsState;
               if (settingsState == 0) {
                  this.settingsState = 20;
               } else if (settingsState == 20) {
                  // Button 29 applies the settings and button 30 cancels. Either way the screen
                  // closes through 90 or 95 and then 100.
                  if (input.isKeyPressed(29)) {
                     sfxPlayer.playSound(22);
                     saveConfig();
                     this.settingsState = 90;
                  } else if (input.isKeyPressed(30)) {
                     sfxPlayer.playSound(21);
                     this.settingsState = 80;
                  } else {
                     if (input.isKeyPressed(31)) {
                        sfxPlayer.playSound(21);
                        soundOn = true;
                        sfxPlayer.enabled = true;
                        // Track 0 plays on the title screen and track 1 plays in the game.
                        if (titleMenu) {
                           sfxPlayer.playMusic(0, true, false);
                        } else {
                           sfxPlayer.playMusic(1, true, false);
                        }
                     } else if (input.isKeyPressed(32)) {
                        sfxPlayer.playSound(21);
                        soundOn = false;
                        sfxPlayer.stop();
                        sfxPlayer.enabled = false;
                     }

                     // Dragging on the volume slider
                     FileStore keys = input;
                     // The slider hit area is 240 by 60, starting 70 right of settingsX with its
                     // top at settingsY + 143. The level is the touch offset divided by
                     // volumeStep: an offset of 100 with a step of 16 gives 6.
                     if (keys.keyStates[33] != 0) {
                        int sliderLeft = this.settingsX;
                        int left = sliderLeft + 70;
                        int top = settingsY + 173 - 30;
                        int touchX = keys.touchX;
                        int touchY = keys.touchY;
                        if (touchX >= left && touchY >= top && touchX < left + 240 && touchY < top + 60) {
                           int offset = touchX - left;
                           sliderOffset = offset;
                           if (4 < keys.buttonCount) {
                              volumeKnob = keys.buttons[4];
                           }

                           sliderLeft += 65;
                           // The knob is anchored at settingsX + 65 plus the offset, and its box
                           // starts 30 to the left of that.
                           int knobX = sliderLeft + offset;
                           volumeKnob.x = knobX - 30;
                           volumeKnob.imageX = knobX;
                           byte volume = this.musicVolume = (byte) (offset / volumeStep);
                           SangoMj16v2.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        }
                     }
                  }
               } else if (settingsState == 80) {
                  // Cancel: restores the values saved when the settings were opened
                  soundOn = this.savedSoundOn;
                  if (!soundOn) {
                     sfxPlayer.stop();
                     sfxPlayer.enabled = false;
                  } else {
                     sfxPlayer.enabled = true;
                     if (titleMenu) {
                        sfxPlayer.playMusic(0, true, false);
                     } else {
                        sfxPlayer.playMusic(1, true, false);
                     }
                  }

                  // Level and volume return to the values saved when the settings screen was
                  // opened.
                  GameConfig.level = savedLevel;
                  this.musicVolume = (byte) savedVolume;
                  this.settingsState = 95;
               } else if (settingsState == 90) {
                  this.settingsState = 100;
               } else if (settingsState == 95) {
                  this.settingsState = 100;
               } else if (settingsState == 100) {
                  done = 1;
               }

               if (done == 1) {
                  // The ad is hidden on close only in the in-game menu.
                  if (!titleMenu) {
                     AdController controller = adController;
                     if (controller.adsEnabled) {
                        new AdRetryThread(controller).start();
                     }
                  }

                  addMenuButtons();
                  menuState = 20;
               }
               break;
            }
            case 70: {
               int aboutState = this.aboutState;
               if (aboutState == 0) {
                  this.aboutState = 20;
               } else if (aboutState == 20) {
                  if (input.isKeyPressed(30)) {
                     sfxPlayer.playSound(21);
                     this.aboutState = 80;
                  }
               } else if (aboutState == 80) {
                  this.aboutState = 100;
               } else if (aboutState == 100) {
                  done = 1;
               }

               if (done == 1) {
                  addMenuButtons();
                  menuState = 20;
               }
               break;
            }
            case 85:
               prepareRound();
               loadStage(null, 0, true);
               if (startupDone) {
                  setMenu(8, false);
               }
               break;
            case 80:
               // Effect 13 plays first, and state 81 waits for it to finish before afterTransition
               // and round preparation.
               effectPlayer.setMode(13);
               menuState = 81;
               break;
            case 81:
               if (effectPlayer.update()) {
                  afterTransition();
                  menuState = 85;
               }
               break;
            case 9999:
               // Takes one extra update before the pause is cleared and the menu closes.
               menuState = 10000;
               break;
            case 10000:
               paused = false;
               this.menuOpen = false;
               break;
            default:
               break;
         }

         // While the menu is open, none of the game logic below runs.
         return;
      }

      if (paused) {
         return;
      }

      // Mode 0 has no game update.
      if (mode == 0) {
         return;
      }

      messageBox.updateFlags();
      int currentMode = mode;
      if (currentMode == 50) {
         // Button 54 leaves through setMenu(1), both here and in state 10.
         if (input.isKeyPressed(54)) {
            input.reset();
            setMenu(1, false);
            // The menu takes over the touch buttons. A seat waiting on the player goes back to 30,
            // which lays the hand's buttons out again once play resumes.
            if (players[activeIndex].state == 40 || players[activeIndex].state == 45) {
               players[activeIndex].state = 30;
            }
            return;
         }

         Piece player = players[activeIndex];
         CipherState hand = player.hand;
         Layout layout = nextMove;
         // Shortcut keys that end the round for the current player
         if (RuleSet.cheatsEnabled || cheatsUnlocked) {
            if (input.isKeyPressed(16)) {
               int playerState = player.state;
               // These keys act only while the player's state is in 30..99. Each one sets the
               // payout from column 3 of the current mode row, declares with 5, sets state 200 and
               // returns, so the rest of this update is skipped.
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = AnimatorListener.stageTable[currentStage][3];
                  endHand(0);
                  addPlayerHighlight(activeIndex, 5);
                  dirty2 = true;
                  player.state = 200;
                  return;
               }
            }

            if (input.isKeyPressed(8)) {
               int playerState = player.state;
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = AnimatorListener.stageTable[currentStage][3];
                  endHand(0);
                  addPlayerHighlight(activeIndex, 5);
                  // Keys 8, 9 and 10 also zero stats.value of players 1, 2 and 3 respectively. Key
                  // 16 sets dirty2 instead.
                  players[1].profile.points = 0;
                  player.state = 200;
                  return;
               }
            }

            if (input.isKeyPressed(9)) {
               int playerState = player.state;
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = AnimatorListener.stageTable[currentStage][3];
                  endHand(0);
                  addPlayerHighlight(activeIndex, 5);
                  players[2].profile.points = 0;
                  player.state = 200;
                  return;
               }
            }

            if (input.isKeyPressed(10)) {
               int playerState = player.state;
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = AnimatorListener.stageTable[currentStage][3];
                  endHand(0);
                  addPlayerHighlight(activeIndex, 5);
                  players[3].profile.points = 0;
                  player.state = 200;
                  return;
               }
            }
         }

         int playerState = player.state;
         if (playerState != 10) {
            if (playerState != 40) {
               switch (playerState) {
                  case 44: {
                     int choice = player.choice;
                     // With a single chi option it is applied at once. Otherwise a button row is
                     // shown and state 46 waits for a choice.
                     if (choice == 0) {
                        if (hand.chowOptionCount == 1) {
                           player.selection = 0;
                           board.computeMove(nextMove, 6, hand.chowOptions[0][2]);
                           player.state = 30;
                           break;
                        }

                        player.selection = 0;
                        int found = 0;
                        for (int bit = 0; bit < 16 && ((layout.value & 1 << bit) == 0 || ++found < 2); bit++) {}

                        chowPlayer = player;
                        player.selection = 0;
                        chowOptionCount = hand.chowOptionCount;
                        // Centres one 115-wide button per option. With a view 800 wide and 3
                        // options, the row starts at (800 - 345) / 2 = 227.
                        chowRowX = (Painter.viewWidth - chowOptionCount * 115) / 2;
                        chowRowY = 200;
                        for (int index = 0; index < chowOptionCount; index++) {
                           int[] option = chowOptions[index];
                           // Each chi option is a run starting at element 2 of the hand's option:
                           // a start of 5 gives 5, 6, 7.
                           byte first = hand.chowOptions[index][2];
                           option[0] = first;
                           option[1] = first + 1;
                           option[2] = first + 2;
                        }

                        addButtonRow(chowOptionCount, chowRowX, chowRowY);
                        chowChoiceState = 0;
                        player.state = 46;
                        break;
                     }

                     if (choice == 1) {
                        Layout target = nextMove;
                        board.computeMove(target, 5, target.value);
                     } else {
                        if (choice == 2) {
                           // With a single kong option it is applied at once. Otherwise state 47
                           // waits for a choice from the button row.
                           if (hand.kongOptionCount == 1) {
                              player.selection = 0;
                              board.computeMove(nextMove, 4, hand.kongOptions[0]);
                              player.state = 30;
                              break;
                           }

                           player.selection = 0;
                           MahjongAi.findTile(hand.kongOptions[0], hand.concealedTiles, hand.concealedCount);
                           MahjongAi.findTile(hand.kongOptions[player.selection], hand.concealedTiles, hand.concealedCount);
                           MahjongAi.findTile(hand.kongOptions[player.selection], hand.concealedTiles, hand.concealedCount);
                           MahjongAi.findTile(hand.kongOptions[player.selection], hand.concealedTiles, hand.concealedCount);
                           this.kongPlayer = player;
                           player.selection = 0;
                           kongOptionCount = hand.kongOptionCount;
                           // Uses the same centring as the chi row, with one button per kong
                           // option.
                           kongRowX = (Painter.viewWidth - kongOptionCount * 115) / 2;
                           this.kongRowY = 200;
                           for (int index = 0; index < kongOptionCount; index++) {
                              int[] option = this.kongOptions[index];
                              // A kong shows four copies of the same tile.
                              byte tile = hand.kongOptions[index];
                              option[0] = tile;
                              option[1] = tile;
                              option[2] = tile;
                              option[3] = tile;
                           }

                           addButtonRow(kongOptionCount, kongRowX, this.kongRowY);
                           kongChoiceState = 0;
                           player.state = 47;
                           break;
                        }

                        if (choice == 3) {
                           // Bits 8, 0x10 and 0x20 are cleared before refresh. If refresh leaves
                           // 0x200000 set, the player declares with 4 before moving to state 100.
                           hand.seatFlags = hand.seatFlags & ~0x20 & ~0x10 & ~8;
                           board.lockHand(hand);
                           if ((hand.seatFlags & 0x200000) != 0) {
                              addPlayerHighlight(activeIndex, 4);
                           }

                           player.state = 100;
                           break;
                        }

                        if (choice == 4) {
                           board.computeMove(nextMove, 1, layout.value);
                        } else {
                           board.computeMove(nextMove, 0, -1);
                           // The default choice passes with act(0, -1). Bits 8, 0x10 and 0x20 are
                           // cleared first. If 0x80000 is still set, the player goes to discard
                           // selection (state 40) instead of state 30.
                           if (((hand.seatFlags = hand.seatFlags & ~8 & ~0x10 & ~0x20) & 0x80000) != 0) {
                              layout.options &= ~4;
                              drawPlayerRows();
                              player.state = 40;
                              break;
                           }
                        }
                     }

                     player.state = 30;
                     break;
                  }
                  case 45:
                     player.choice = 5;
                     // Keys 7..12 map to choices 0..5. The choice is reset to 5 every update, and
                     // the state stays 45 until one of these keys is pressed.
                     for (int key = 0; key < 6; key++) {
                        if (input.isKeyPressed(key + 7)) {
                           sfxPlayer.playSound(21);
                           player.choice = key;
                           player.state = 44;
                           break;
                        }
                     }
                     break;
                  case 46: {
                     int chowChoiceState = this.chowChoiceState;
                     // The sequence is 0, then 20 waiting for an option button, then 80, then 100.
                     // At 100 the chosen chi is applied and the player returns to state 30.
                     if (chowChoiceState != 0) {
                        if (chowChoiceState == 20) {
                           for (int index = 0; index < chowOptionCount; index++) {
                              if (input.isKeyPressed(buttonIds[index])) {
                                 sfxPlayer.playSound(21);
                                 chowPlayer.selection = index;
                                 this.chowChoiceState = 80;
                                 break;
                              }
                           }
                        } else if (chowChoiceState != 80) {
                           if (chowChoiceState == 100) {
                              done = 1;
                           }
                        } else {
                           this.chowChoiceState = 100;
                        }
                     } else {
                        this.chowChoiceState = 20;
                     }

                     if (done != 0) {
                        board.computeMove(nextMove, 6, hand.chowOptions[player.selection][2]);
                        player.state = 30;
                     }
                     break;
                  }
                  case 47: {
                     int kongChoiceState = this.kongChoiceState;
                     // Same sequence as the chi choice, ending with the chosen kong applied.
                     if (kongChoiceState != 0) {
                        if (kongChoiceState == 20) {
                           for (int index = 0; index < kongOptionCount; index++) {
                              if (input.isKeyPressed(buttonIds[index])) {
                                 sfxPlayer.playSound(21);
                                 this.kongPlayer.selection = index;
                                 this.kongChoiceState = 80;
                                 break;
                              }
                           }
                        } else if (kongChoiceState != 80) {
                           if (kongChoiceState == 100) {
                              done = 1;
                           }
                        } else {
                           this.kongChoiceState = 100;
                        }
                     } else {
                        this.kongChoiceState = 20;
                     }

                     if (done != 0) {
                        board.computeMove(nextMove, 4, hand.kongOptions[player.selection]);
                        player.state = 30;
                     }
                     break;
                  }
                  default:
                     break;
               }
            } else {
               // Picks the tile to discard from the touch position on the hand
               FileStore keys = input;
               if (keys.keyStates[36] != 0) {
                  int previous = hand.cursorIndex;
                  MenuItem handArea;
                  if (1 >= keys.buttonCount) {
                     handArea = null;
                  } else {
                     handArea = keys.buttons[1];
                  }

                  // The touch offset inside the hand area divided by the tile width picks the
                  // tile, clamped to 0..tileCount-1. A touch 130 pixels in with tiles 40 wide
                  // selects index 3.
                  if ((hand.cursorIndex = (int) ((handArea.touchX - handArea.x) / player.stepX)) < 0) {
                     hand.cursorIndex = 0;
                  }

                  int picked = hand.cursorIndex;
                  int tileCount = hand.concealedCount;
                  if (picked >= tileCount) {
                     hand.cursorIndex = tileCount - 1;
                  }

                  // Sound 25 plays only when the touch moves the cursor to another tile.
                  if (hand.cursorIndex != previous) {
                     sfxPlayer.playSound(25);
                  }
               }

               // Bit 0x4000 of button 36's state discards the tile under the cursor and moves the
               // player to state 50.
               if ((input.keyStates[36] & 0x4000) != 0) {
                  startDiscard(player, hand.concealedTiles[hand.cursorIndex], true);
                  player.state = 50;
               }
            }
         } else if (input.isKeyPressed(54)) {
            input.reset();
            setMenu(1, false);
         }
      } else if (currentMode == 25) {
         handleInput();
      } else if (currentMode == 3000 && rankingState == 20) {
         // Waits for any key to be held
         FileStore keys = input;
         // Any key held per isHeld(key, 5) ends the wait. Only mode 3000 with rankingState 20
         // reaches this.
         for (int key = 127; key >= 0; key--) {
            if (keys.isKeyDown(key, 5)) {
               done = 1;
               break;
            }
         }

         if (done != 0) {
            rankingState = 80;
         }

         return;
      }
   }

	/**
	 * 1フレーム分の描画を行う。
	 */
	public final void drawFrame() {
		// When destroyed is set, the frame returns before drawing anything, including buttons
		// and transitions.
		if (destroyed) {
			return;
		}
		if (this.startupDone) {
			int currentMode = mode;
			if (currentMode == 15) {
				canvas.fillRect(0, 0, Painter.viewWidth, Painter.viewHeight, 0);
				Bitmap2 img = imageCache.getImage(111);
				int width;
				if (img != null) {
					width = img.getWidth() - 1;
				} else {
					width = 480;
				}
				// The strip repeats every image width minus 1, or every 480 px without an image.
				// With width 479, introScrollX 1000 and screen width 480, the three copies land at
				// -438, 41 and 520.
				int winX = introScrollX % width - Painter.viewWidth;
				for (int idx = 0; idx < 3; idx++) {
					canvas.drawImage(img, winX, 0);
					winX += width;
				}
			} else if (currentMode == 18) {
				if (characterScreenPhase == 30) {
					drawCharacterSelect();
				}
			} else if (currentMode == 20) {
				scrollBackground();
				Bitmap2 topStrip = imageCache.getImage(75);
				int topStripX = this.stageStripX % topStrip.getWidth() - 64;
				for (int idx = 0; idx < 18; idx++) {
					canvas.drawImage(topStrip, topStripX, 64);
					topStripX += 32;
				}
				Bitmap2 sideStrip = imageCache.getImage(76);
				int sideStripX = Painter.viewWidth - 64;
				int sideStripY = this.stageStripY % sideStrip.getHeight() - 64;
				for (int idx = 0; idx < 18; idx++) {
					canvas.drawImage(sideStrip, sideStripX, sideStripY);
					sideStripY += 32;
				}
				int[] offsets = {
						-2, -1, 0, 1, 2
				};
				int cardX = 110;
				// メイン山札
				Bitmap2 track = imageCache.getImage(30);
				int cardY = 48;
				for (int slot = 0; slot < 5; slot++) {
					int stages = this.stageCount;
					// An empty deck ends the loop before the modulo, which would otherwise divide
					// by zero.
					if (stages <= 0) {
						break;
					}
					// Adding stages keeps the index non-negative for offsets -1 and -2. With 10
					// cards and stageCursor 0, slot 0 shows card 8. This assumes stageCursor
					// lies in 0..stages-1.
					int card = (this.stageCursor + offsets[slot] + stages) % stages;
					if (slot == 2) {
						for (int idx = 0; idx < 18; idx++) {
							canvas.drawImage(track, idx * 32, cardY + 6);
						}
						int pointerX = cardX - 16;
						int pointerY = cardY + 12;
						Bitmap2 pointer = imageCache.getImage(24);
						if (pointer != null) {
							// This writes the masked value back to the shared counter. blink >> 2
							// is 0 or 1, so the cursor shifts by one pixel.
							int blink = Config.ticks &= 7;
							pointerX -= 10;
							canvas.drawImage(pointer, pointerX + (blink >> 2), pointerY);
						}
					}
					if (this.stageUnlocked[card] == 0) {
						drawButton(cardX, cardY, this.stageRecords[card][0] - 1, 1);
					} else {
						drawButton(cardX, cardY, this.stageRecords[card][0] - 1, 0);
					}
					cardX += 30;
					cardY += 45;
				}
				int active = this.chosenCharacter;
				if (active > 0) {
					drawPortrait(this.characters[active - 1], 80, Painter.viewHeight - 100, 4, 2);
				}
				if (this.stageListPhase == 50) {
					// This centres a 120x60 box. With width 480, boxX is (480 - 120) >> 1 = 180.
					int boxX = Painter.viewWidth - 120 >> 1;
					int boxY = Painter.viewHeight - 60 >> 1;
					messageBox.drawWindow(boxX, boxY, 10, 5, 1, 16);
					int textX = boxX + (120 - Painter.stringWidth("無法選擇") >> 1);
					canvas.drawString("無法選擇", textX, boxY + 20, 0xFFFFFF, 0xFF0000);
				}
			} else if (currentMode == 25) {
				drawCharacterSelect();
			} else if (currentMode == 30) {
				drawMatchSettings();
			} else if (currentMode == 40) {
				drawRoundStart();
			} else if (currentMode == 100) {
				drawHandResult();
			} else if (currentMode == 300) {
				drawLoadScreen();
			} else if (currentMode == 1000) {
				drawEndMessage();
			} else if (currentMode == 3000) {
				drawLoadingOverlay();
			} else if (currentMode == 8888) {
				drawConnecting();
			} else if (currentMode != 7777) {
				if (currentMode == 9999) {
					drawEnding();
				} else if (currentMode > 10) {
					drawTable();
				}
			}

			if (menuOpen) {
				drawMenuOverlay();
			} else {
				drawSprites();
				// メッセージウィンドウ
				MessageWindow window = messageBox;
				int flags = window.flags;
				if ((flags & 0x1000000) == 0) {
					String text = window.text;
					if (text != null) {
						int textColor = window.textColor;
						int shadowColor = window.shadowColor;
						int pos = window.pageStart;
						int left = window.windowX;
						int top = window.windowY;
						if ((flags & 2) != 0) {
							// Shift binds looser than minus, so this is (width - (windowX +
							// pixelWidth)) / 2. With windowX 0, width 480 and pixelWidth 240, the
							// window starts at 120.
							left = Painter.viewWidth - (left + window.pixelWidth) >> 1;
						}
						if ((flags & 4) != 0) {
							top = Painter.viewHeight - (top + window.pixelHeight) >> 1;
						}
						if ((flags & 0x20000) != 0) {
							window.width = window.maxColumns;
						}
						// Each of these checks widens the window by 2 columns per frame up to
						// maxColumns, so both can apply in one frame. 0x40 also recentres on
						// 12-pixel columns, and 0x20 shifts right so the right edge stays put.
						if ((flags & 0x30) != 0) {
							int columns = window.width += 2;
							int maxColumns = window.maxColumns;
							if (columns >= maxColumns) {
								window.width = maxColumns;
							}
						}
						if ((flags & 0x40) != 0) {
							int columns = window.width += 2;
							int maxColumns = window.maxColumns;
							if (columns >= maxColumns) {
								window.width = maxColumns;
							}
							left = Painter.viewWidth - window.width * 12 >> 1;
						}
						if ((flags & 0x20) != 0) {
							left += (window.maxColumns - window.width) * 12;
						}
						short paddingX = window.paddingX;
						int x = left + paddingX;
						short paddingY = window.paddingY;
						int y = top + paddingY;
						int right = window.pixelWidth + left - (paddingX << 1);
						int bottom = window.pixelHeight + top - paddingY;
						window.nowTime = Config.now;
						int style = window.flags;
						if ((0x8000000 & style) == 0 && (style & 0x80) == 0) {
							if ((style & 0x10) != 0) {
								window.drawWindow(left, top, window.width, window.height, 0, 3);
							} else if ((style & 0x20) != 0) {
								window.drawWindow(left, top, window.width, window.height, 0, 9);
							} else {
								window.drawWindow(left, top, window.width, window.height, 0, 5);
							}
						} else if ((style & 0x10) != 0) {
							window.drawWindow(left, top, window.width, window.height, 0, 2);
						} else if ((style & 0x20) != 0) {
							window.drawWindow(left, top, window.width, window.height, 0, 8);
						} else {
							window.drawWindow(left, top, window.width, window.height, 0, 4);
						}
						char[] chars = text.toCharArray();
						int length = text.length();
						// Each frame the text is redrawn from pageStart. Once pos passes
						// revealEnd, waitCounter counts down, and only when it runs out does
						// revealEnd move to pos and one more character appear. So a page shows one
						// new character every waitFrames frames, and a waitFrames of 1 or less
						// reveals it all in one frame.
						while (true) {
							// 1文字ずつ表示するためのウェイト
							if (pos > window.revealEnd) {
								// With 0x20000 set, the counter goes to -1 at the next decrement,
								// so every remaining character on the page is revealed in this
								// frame.
								if ((window.flags & 0x20000) != 0) {
									window.waitCounter = 0;
								}
								if (--window.waitCounter > 0) {
									break;
								}
								window.waitCounter = window.waitFrames;
								window.revealEnd = pos;
							}
							int state = window.flags;
							// 0x4000000 means the page is full. It always drops 0x20000. If
							// 0x8000000 is also set, the page turns: drawing resumes at revealEnd,
							// the pen goes back to the padded corner, and the 0xf3ffffff mask
							// clears both bits.
							if ((state & 0x4000000) != 0) {
								int cleared = state & ~0x20000;
								window.flags = cleared;
								if ((cleared & 0x8000000) != 0) {
									// 改ページ
									pos = window.revealEnd;
									window.pageStart = pos;
									x = window.paddingX + left;
									y = window.paddingY + top;
									window.startTime = window.nowTime;
									window.flags = 0xf3ffffff & cleared;
								}
							}
							state = window.flags;
							// 0x2000000 is set when the text end is reached. The page is rewound
							// to pageStart, 0x2000000 is cleared, and 0x10000000 (closing) and
							// 0x20000 (show at once) are set, so later frames redraw the finished
							// page whole.
							if ((state & 0x2000000) != 0) {
								window.revealEnd = window.pageStart;
								window.flags = 0xfdffffff & state | 0x10020000;
								break;
							}
							// The window closes only when 0x8000000 is set and 0x200000 is clear.
							// Text and title are dropped, 0x1000000 hides the window, and the
							// 0xe5fdffff mask clears 0x10000000, 0x8000000, 0x2000000 and 0x20000
							// while keeping the hide bit.
							if ((state & 0x10000000) != 0) {
								int closing = state | 0x20000;
								window.flags = closing;
								if ((closing & 0x8000000) != 0 && (closing & 0x200000) == 0) {
									window.text = null;
									window.title = null;
									window.startTime = window.nowTime;
									window.flags = (closing | 0x1000000) & 0xe5fdffff;
									break;
								}
							}
							char ch;
							if (pos < length) {
								ch = chars[pos];
							} else {
								ch = '\0';
							}
							if (ch == '\0') {
								window.flags |= 0x2000000;
							} else if (ch != '\t' && ch != '\b' && ch != '\ufeff') {
								if (ch == '%') {
									// 制御コード
									window.waitCounter = 0;
									int next = pos + 1;
									if (next >= length) {
										break;
									}
									char code = chars[next];
									if (code != 'N' && code != 'Q') {
										if (code != 'T') {
											if (code != 't') {
												if (code == 'C') {
													int colorPos = pos + 2;
													if (colorPos >= length) {
														break;
													}
													int colorIndex = chars[colorPos] - 48;
													textColor = MessageWindow.colorsPrimary[colorIndex];
													shadowColor = MessageWindow.colorsSecondary[colorIndex];
													pos += 3;
													continue;
												}
												// %P marks the page full just after the code, and
												// only the first time. While 0x4000000 stays set it
												// just stops drawing.
												if (code == 'P') {
													int current = window.flags;
													if ((current & 0x4000000) == 0) {
														window.revealEnd = pos + 2;
														window.flags = current | 0x4000000;
													}
													break;
												}
												// Any other code is skipped, the '%' with its letter.
												pos += 2;
												continue;
											}
											while (chars[pos] != '.') {
												pos++;
											}
										} else {
											// タイトル設定箇所
											chars[next] = 't';
											pos += 2;
											if (chars[pos] == '\ufeff') {
												pos++;
											}
											window.titleColor = MessageWindow.colorsPrimary[chars[pos] - 48];
											pos++;
											MessageWindow.buffer.delete(0, 32);
											while (true) {
												char c = chars[pos];
												if (c == '.') {
													if ((window.title = MessageWindow.buffer.toString()).equals("xxx")) {
														window.title = window.caption;
													}
													// Title width is rounded up to whole 12-pixel
													// columns. A text width of 40 gives 64 px, which is
													// 5 columns with a remainder, so 6.
													int titleWidth = Painter.stringWidth(window.title) + 24;
													int titleColumns = titleWidth / 12;
													window.titleColumns = titleColumns;
													if (titleWidth % 12 != 0) {
														titleColumns++;
														window.titleColumns = titleColumns;
													}
													break;
												}
												MessageWindow.buffer.append(c);
												pos++;
											}
										}
										pos++;
									} else {
										// 改行
										x = window.paddingX + left;
										int lineHeight = window.lineHeight;
										y += lineHeight;
										pos += 2;
										if (y >= bottom - lineHeight) {
											window.revealEnd = pos;
											window.flags |= 0x4000000;
											break;
										}
									}
								} else {
									int outline = window.outline;
									TextureCache tex = MessageWindow.painter.textureCache;
									float fx = x;
									float fy = y;
									tex.load("" + ch);
									int texture = tex.textureIds[0];
									if (!Painter.outlineEnabled) {
										outline = 1;
									}
									if (outline == 3) {
										tex.drawChar(ch, fx, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy, textColor, texture);
									}
									if (outline == 6) {
										tex.drawChar(ch, fx, fy - 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy, textColor, texture);
									}
									// This else belongs only to the style-8 test, so styles 3 and
									// 6 also draw the face once more here, and any other style
									// draws it plain.
									if (outline == 8) {
										tex.drawChar(ch, fx + 1.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx - 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy - 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 2.0F, fy, shadowColor, texture);
										tex.drawChar(ch, fx, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx + 1.0F, fy + 1.0F, shadowColor, texture);
										tex.drawChar(ch, fx, fy, textColor, texture);
									} else {
										tex.drawChar(ch, fx, fy, textColor, texture);
									}
									pos++;
									// The pen wraps once x reaches right minus the glyph's
									// advance, and the same fit test as a newline can end the
									// page.
									int advance = (int) Painter.textPaint.measureText("" + ch);
									if (x >= right - advance) {
										x = window.paddingX + left;
										int lineHeight = window.lineHeight;
										y += lineHeight;
										if (y >= bottom - lineHeight) {
											window.revealEnd = pos;
											window.flags |= 0x4000000;
											break;
										}
									} else {
										x += advance;
									}
								}
							} else {
								pos++;
							}
						}
						if (window.title != null) {
							int titleX = left + 12;
							window.drawWindow(titleX, top - 12, window.titleColumns, 2, 0, 0);
							MessageWindow.painter.drawString(window.title, titleX + 10, top + 4 - 12, window.titleColor, 0xFFFFFF);
						}
					}
				}
			}
		} else {
			// These startup phases run once each: init, then sound and banner load, then a wait
			// until logo flag 1 before the ad request. After phase 3 nothing here runs, and only
			// the logo keeps drawing.
			int step = startupPhase;
			if (step != PHASE_INIT) {
				if (step != PHASE_BACKGROUND) {
					if (step == PHASE_BANNER && (Board.flags & 1) != 0) {
						AdController controller = adController;
						if (controller.started && !AdController.promoRunning) {
							AdController.promoRunning = true;
							new AdRequestThread(controller).start();
						}
						if ((Board.flags & 2) != 0) {
							cheatsUnlocked = true;
						}
						startupPhase++;
					}
				} else {
					sfxPlayer.playMusic(20, false, false);
					AdController controller = adController;
					if (controller.started && controller.adsEnabled && !AdController.bannerLoading) {
						AdController.bannerLoading = true;
						new BannerLoadThread(controller).start();
					}
					startupPhase = 2;
				}
			} else {
				logo = new Board();
				Board.timer = 0;
				Board.stage = 0;
				Board.flags = 0;
				Board.alpha = 255;
				AdController controller = adController;
				// sdkInitStarted keeps the init thread from starting again if phase 0 recurs.
				if (!controller.sdkInitStarted) {
					controller.sdkInitStarted = true;
					controller.sdkInitState = 1;
					new AdInitThread(controller).start();
				}
				startupPhase = 1;
			}

			// 起動ロゴ
			if (logo != null) {
				Painter painter = canvas;
				ResourceLoader loader = imageCache;
				painter.fillRect(0, 0, Painter.viewWidth, Painter.viewHeight, 0xFFFFFF);
				int stage = Board.stage;
				if (stage != 0) {
					if (stage != 10) {
						if (stage != 20) {
							if (stage != 30) {
								if (stage == 35 && --Board.timer <= 0) {
									Board.stage = 100;
								}
							} else if ((Board.alpha += 30) >= 255) {
								Board.alpha = 255;
								Board.stage = 35;
								Board.timer = 30;
								Board.flags |= 1;
							}
						} else if (--Board.timer <= 0) {
							Board.stage = 30;
						}
					} else if ((Board.alpha -= 30) <= 0) {
						Board.alpha = 0;
						Board.stage = 20;
						Board.timer = 30;
					}
				} else {
					Board.stage = 10;
					Board.alpha = 255;
				}
				Bitmap2 bitmap = loader.getImage(1);
				painter.drawImage(bitmap, (Painter.viewWidth - bitmap.getWidth()) / 2, (Painter.viewHeight - bitmap.getHeight()) / 2);
				painter.setAlpha(Board.alpha);
				painter.drawImage(loader.getImage(125), 0, 0);
				painter.setAlpha(255);
				int flags = Board.flags;
				// Until flag 2 is set, a zero entry at tapIndex advances the index and rearms a
				// 30-frame hold, and a non-zero entry lets the hold run out and reset the index.
				// Eight advances in a row set flag 2, which makes phase 2 mark cheatsUnlocked.
				if ((flags & 2) == 0) {
					int[] sequence = Board.tapSequence;
					int index = Board.tapIndex;
					if (sequence[index] == 0) {
						int nextIndex = Board.tapIndex = index + 1;
						Board.holdTimer = 30;
						if (nextIndex == 8) {
							Board.flags = flags | 2;
							Board.tapIndex = 0;
						}
					} else {
						int hold = Board.holdTimer;
						if (hold > 0) {
							Board.holdTimer = hold - 1;
						}
						if (Board.holdTimer == 0) {
							Board.tapIndex = 0;
						}
					}
				}
			}
		}

		// Buttons are created on the first frame that finds slot 0 empty. Each input item needs a
		// slot below buttonSprites.length.
		if (this.buttonSprites[0] == null) {
			for (int slot = 0; slot < this.buttonSprites.length; slot++) {
				this.buttonSprites[slot] = new Button();
			}
		}

		int slot = 0;
		while (true) {
			FileStore store = input;
			if (slot >= store.buttonCount) {
				break;
			}
			MenuItem item = store.buttons[slot];
			int itemFlags = item.flags;
			if ((0x80000000 & itemFlags) != 0) {
				int spriteId = item.imageId;
				if (spriteId != 0) {
					Button button = this.buttonSprites[slot];
					// These items are drawn twice: first with frame + 10 + frameOffset, then on
					// top with the base frame, or with frame + frameOffset while any of inputs 19
					// to 22 is held.
					if ((itemFlags & 0x1000000) != 0) {
						button.spriteId = spriteId;
						button.frame = item.frameIndex + 10 + item.frameOffset;
						ShadeHelper.apply(button);
						drawObject(button, item.imageX, item.imageY);
						button.spriteId = item.imageId;
						button.frame = item.frameIndex + 0;
						if (input.isKeyDown(19) || input.isKeyDown(20) || input.isKeyDown(21) || input.isKeyDown(22)) {
							button.spriteId = item.imageId;
							button.frame = item.frameIndex + item.frameOffset;
						}
						ShadeHelper.apply(button);
						drawObject(button, item.imageX, item.imageY);
					} else {
						// This is a break, not a skip, so in mode 40 with roundStartPhase 0 every
						// later item goes undrawn as well.
						if (mode == 40 && roundStartPhase == 0) {
							break;
						}
						button.spriteId = spriteId;
						button.frame = item.frameIndex;
						if (store.isKeyDown(item.keyCode)) {
							button.frame++;
						}
						ShadeHelper.apply(button);
						drawObject(button, item.imageX, item.imageY);
					}
				}
			}
			slot++;
		}

		// 画面切り替えエフェクト
		Effect effect = effectPlayer;
		int type = effect.type;
		if (type == 14) {
			int sweep = effect.state += 3;
			Effect.screen.fillRect(sweep, 0, Painter.viewWidth - sweep, Painter.viewHeight, 0);
			for (int row = 0; row < Painter.viewHeight; row++) {
				// Clearing the sign bit keeps each row's jitter in 0..19. counts needs at least
				// Painter.height entries.
				effect.counts[row] = (Effect.random.nextInt() & 0x7fffffff) % 20;
				Effect.screen.fillRect(effect.state - effect.counts[row], row, Painter.viewWidth - (effect.state - effect.counts[row]), 1, 0);
			}
		} else if (type == 15) {
			int sweep = effect.state += 3;
			Effect.screen.fillRect(0, 0, sweep, Painter.viewHeight, 0);
			for (int row = 0; row < Painter.viewHeight; row++) {
				effect.counts[row] = (Effect.random.nextInt() & 0x7fffffff) % 20;
				int edge = effect.state;
				Effect.screen.fillRect(edge, row, effect.counts[row], 1, 0);
			}
		} else if (type != 12 && type != 13) {
			if (type >= 5 && type <= 8) {
				Painter painter = Effect.screen;
				int effectPhase = effect.phase;
				int segments;
				// Phases below 5 and the closed phase 15 draw the columns.
				if (effectPhase < 5 || effectPhase == 15) {
					if (effectPhase == 0) {
						return;
					}
					int duration = effect.columnWidth;
					if (duration == 0) {
						return;
					}
					// Phase 0 means idle, and a zero duration would divide by zero. Both return,
					// and this is the end of the frame anyway. 480 / 40 + 1 gives 13 columns.
					segments = effect.width / duration + 1;
				} else {
					segments = 0;
				}
				int segment = 0;
				// Set-up phases (1, 3, 7, 10, 12) load stepSize and advance by one. Animating
				// phases move stepSize by rate per frame until it passes maxSize or drops below 0,
				// then jump to their end phase and set flag 2. Flag 4 freezes them.
				switch (effectPhase) {
					case 1:
					case 3:
						effect.stepSize = 0;
						effect.phase = effectPhase + 1;
						break;
					case 2: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.rate;
						int limit = effect.maxSize;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 15;
							effect.flags = flags | 2;
						}
						break;
					}
					case 4: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.rate;
						int limit = effect.maxSize;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 0;
							effect.flags = flags | 2;
						}
						break;
					}
					case 6: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.rate;
						int limit = effect.maxSize;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 9;
							effect.flags = flags | 2;
						}
						break;
					}
					case 7:
					case 10:
					case 12:
						effect.stepSize = effect.height;
						effect.phase = effectPhase + 1;
						break;
					case 8:
					case 13: {
						int flags = effect.flags;
						if ((flags & 4) != 0 || (effect.stepSize -= effect.rate) >= 0) {
							break;
						}
						effect.stepSize = 0;
						effect.phase = 0;
						effect.flags = flags | 2;
						break;
					}
					case 11: {
						int flags = effect.flags;
						if ((flags & 4) != 0) {
							break;
						}
						int size = effect.stepSize += effect.rate;
						int limit = effect.maxSize;
						if (size > limit) {
							effect.stepSize = limit;
							effect.phase = 14;
							effect.flags = 2 | flags;
						}
						break;
					}
					default:
						break;
				}
				switch (effect.phase) {
					case 2:
					case 15:
						for (; segment < segments; segment++) {
							int width = effect.columnWidth;
							int segmentX = width * segment;
							// Later columns start narrower by delay each, and none is wider than
							// columnWidth. With columnWidth 40, delay 4, column 2 and stepSize 10, the
							// width is 13 - 8 + 10 = 15.
							int size = width / 3 - effect.delay * segment + effect.stepSize;
							int clipped = size < width ? size : width;
							painter.fillRect(effect.left + segmentX, effect.top, clipped, effect.height, effect.fillColor);
						}
						break;
					case 4:
						for (int idx = 0; idx < segments; idx++) {
							int width = effect.columnWidth;
							int delayOffset = effect.delay * idx;
							int stepSize = effect.stepSize;
							int size = delayOffset + width - stepSize;
							int clipped = size > 0 ? size : 0;
							painter.fillRect(width * idx - delayOffset + stepSize + effect.left, effect.top, clipped, effect.height, effect.fillColor);
						}
						break;
					case 6:
					case 8:
					case 9: {
						painter.fillRect(effect.left, effect.top, effect.width, effect.stepSize, effect.fillColor);
						if ((effect.flags & 1) != 0) {
							int lineX = effect.left;
							int lineY = effect.top + effect.stepSize - 3;
							painter.fillRect(lineX, lineY, effect.width, 1, effect.lineColor);
						}
						int stepSize = effect.stepSize;
						painter.fillRect(effect.left, effect.bottom - stepSize, effect.width, stepSize, effect.fillColor);
						if ((effect.flags & 1) != 0) {
							int lineX = effect.left;
							int lineY = effect.bottom - effect.stepSize + 3;
							painter.fillRect(lineX, lineY, effect.width, 1, effect.lineColor);
						}
						break;
					}
					case 11:
					case 13:
					case 14: {
						int stepSize = effect.stepSize;
						// This band is centred by (bottom - stepSize) >> 1. With bottom 320 and
						// stepSize 100, it starts at y 110.
						painter.fillRect(effect.left, effect.bottom - stepSize >> 1, effect.width, stepSize, effect.fillColor);
						break;
					}
					default:
						break;
				}
			} else if (type == 11) {
				Effect.screen.fillRect(0, 0, Painter.viewWidth, Painter.viewHeight, 0);
			} else if (effect.counts != null && type != 10) {
				int row = 0;
				int rows;
				while (true) {
					rows = effect.cellsPerCol;
					if (row >= rows) {
						break;
					}
					int rowY = effect.cellOffsets[row];
					for (int col = 0; col < effect.cellsPerRow; col++) {
						int colX = effect.cellOffsets[col];
						int kind = effect.type;
						int size;
						if (kind != 2 && kind != 4) {
							if (kind != 1 && kind != 3) {
								size = 0;
							} else {
								size = 32 - effect.cellStates[row][col];
							}
						} else {
							size = effect.cellStates[row][col];
						}
						// Squares are centred in 32-pixel cells. Type 1 or 3 with a cell state of
						// 10 gives size 22 and an inset of 5. cellOffsets supplies both x and y.
						int inset = 32 - size >> 1;
						int left = colX + inset;
						int top = rowY + inset;
						Effect.screen.fillRect(left, top, size, size, 0);
					}
					row++;
				}
				// The bottom-right cell reaching 32 ends the grid. Types 2 and 4 turn into 11, a
				// full black fill every frame, and the others into 10, which draws nothing. At
				// least one row and one column are required.
				if (effect.cellStates[rows - 1][effect.cellsPerRow - 1] >= 32) {
					int kind = effect.type;
					if (kind != 2 && kind != 4) {
						effect.type = 10;
					} else {
						effect.type = 11;
					}
					effect.release();
				}
				return;
			}
		} else {
			Bitmap2 img = Effect.loader.getImage(2);
			for (int col = effect.cellsPerRow - 1; col >= 0; col--) {
				for (int row = effect.cellsPerCol - 1; row >= 0; row--) {
					int[] offsets = effect.cellOffsets;
					Effect.screen.drawFrame(img, effect.state, 32, 32, offsets[col], offsets[row]);
				}
			}
		}
	}

	/**
	 * Advances the current screen by one frame. Each screen keeps a phase counter: 0 sets the
	 * screen up and starts a fade, 10 waits for the fade, 20 takes input, and 80 or 100 fades out
	 * and sets screenDone so the screen can be left.
	 */
	public final void updateScreen() {
		// This runs before the pause check, so a pending ad step still finishes while paused.
		// Phase 10 shows the ad, and on the next frame phase 20 pauses the run state (0), posts
		// message 1 and clears the counter.
		int adStep = this.exitRequest;
		boolean screenDone = false;
		if (adStep != 0) {
			if (adStep != 10) {
				if (adStep == 20) {
					setRunState(0);
					this.handler.sendEmptyMessage(1);
					this.exitRequest = 0;
				}
			} else {
				this.adController.showInterstitial();
				this.exitRequest = 20;
			}
		}
		update();
		// While paused (the in-game menu is open), only the menu above runs.
		if (paused) {
			return;
		}
		// Each screen keeps its own phase counter and moves to the next screen when it is done
		switch (this.mode) {
			case 0:
				updateTitle();
				if (this.startupDone) {
					setMenu(1, true);
					this.mode = 10;
				}
				break;
			case 10:
				// While menuOpen is set, this screen waits and does nothing else.
				if (this.menuOpen) {
					break;
				}
				if (this.playMode == 0) {
					sfxPlayer.playMusic(0, true, false);
					MenuItem button = new MenuItem();
					input.clearButtons();
					button.reset();
					button.flags = Integer.MIN_VALUE;
					button.keyCode = 29;
					// The touch rectangle is the image position shifted 10 px up and left. An
					// image at x = offsetX+342 gives left = offsetX+332, and the 150x70 box pads
					// it on every side.
					button.x = (Painter.offsetX + 342) - 10;
					button.y = (Painter.viewHeight - 65) - 10;
					button.width = 150;
					button.height = 70;
					button.imageScale = 100;
					button.imageId = 82;
					button.imageX = Painter.offsetX + 342;
					button.imageY = Painter.viewHeight - 65;
					input.addButton(button);
					this.introPhase = 0;
					this.mode = 15;
					break;
				}
				resetSelection();
				this.mode = 25;
				break;
			case 15: {
				int screenPhase = this.introPhase;
				if (screenPhase != 0) {
					if (screenPhase != 20) {
						if ((screenPhase == 80 || screenPhase == 100) && effectPlayer.update()) {
							messageBox.reset();
							this.introPhase = 0;
							screenDone = true;
						}
					} else {
						// Adds 2 each frame and wraps into 0..1023 through the mask.
						this.introScrollX = (this.introScrollX + 2) & 1023;
						if (effectPlayer.update()) {
							// Bit 24 of the window flags, or a press of button 29, ends the
							// message.
							if (((messageBox.flags & 16777216) != 0) || input.isKeyPressed(29)) {
								clearSprites();
								effectPlayer.setMode(13);
								this.introPhase = 80;
							}
						}
					}
				} else {
					MessageWindow storyWindow = messageBox;
					int textWidth = Painter.viewWidth - 60;
					int textHeight = Painter.viewHeight - 20;
					storyWindow.title = null;
					storyWindow.text = null;
					storyWindow.text = MessageWindow.loadMessage(1);
					if (storyWindow.text != null) {
						storyWindow.flags = 2 | 512 | 1024;
						storyWindow.outline = 6;
						storyWindow.lineHeight = 21;
						storyWindow.pixelWidth = (short) textWidth;
						storyWindow.pixelHeight = (short) textHeight;
						// The window size is counted in 12 px cells, rounded up. A width of 420
						// gives 35 cells and 425 gives 36.
						int widthCells = textWidth / 12;
						storyWindow.width = widthCells;
						if (textWidth % 12 != 0) {
							storyWindow.width = widthCells + 1;
						}
						int heightCells = textHeight / 12;
						storyWindow.height = heightCells;
						if (textHeight % 12 != 0) {
							storyWindow.height = heightCells + 1;
						}
						storyWindow.maxColumns = storyWindow.width;
						storyWindow.waitTime = 15000L;
						storyWindow.startTime = Config.now;
						storyWindow.nowTime = Config.now;
						storyWindow.windowX = 30;
						storyWindow.windowY = 10;
						// The default colours are filled in only when both fields are still zero,
						// so values set earlier are kept.
						if (storyWindow.textColor == 0) {
							if (storyWindow.shadowColor == 0) {
								storyWindow.textColor = MessageWindow.colorsPrimary[0];
								storyWindow.shadowColor = MessageWindow.colorsSecondary[0];
							}
						}
						// The default alignment of 20,10 applies only when neither axis is set
						// yet.
						if (storyWindow.paddingX == 0 && storyWindow.paddingY == 0) {
							storyWindow.paddingX = 20;
							storyWindow.paddingY = 10;
						}
						storyWindow.pageStart = 0;
						storyWindow.revealEnd = 0;
					}
					effectPlayer.setMode(12);
					this.introScrollX = 0;
					this.introPhase = 20;
				}
				if (screenDone) {
					this.mode = 18;
				}
				break;
			}
			case 18: {
				int screenPhase = this.characterScreenPhase;
				if (screenPhase != 0) {
					if (screenPhase != 10) {
						if (screenPhase != 30) {
							if ((screenPhase == 80 || screenPhase == 100) && effectPlayer.update()) {
								this.characterScreenPhase = 0;
								screenDone = true;
							}
						} else {
							handleInput();
							if (updateSelection()) {
								this.characterScreenPhase = 100;
							}
						}
					} else {
						if (effectPlayer.update()) {
							// When playMode is 0, this screen resets and waits at phase 30 until
							// updateSelection reports done. Otherwise it fades straight out.
							if (this.playMode == 0) {
								resetSelection();
								this.characterScreenPhase = 30;
							} else {
								this.characterScreenPhase = 100;
							}
						}
					}
				} else {
					effectPlayer.setMode(12);
					this.characterScreenPhase = 10;
				}
				if (screenDone) {
					sfxPlayer.playMusic(2, true, false);
					this.mode = 20;
				}
				break;
			}
			case 20: {
				int screenPhase = this.stageListPhase;
				if (screenPhase != 0) {
					if (screenPhase != 10) {
						if (screenPhase != 20) {
							if (screenPhase != 25) {
								if (screenPhase != 50) {
									if (screenPhase == 100) {
										this.stageListPhase = 0;
										ResourceLoader.clearImageCache();
										screenDone = true;
									}
								} else {
									if (!Config.isBusy()) {
										this.stageListPhase = 20;
									}
								}
							} else {
								// Moves the cursor by stageStep (-1 or +1) with wrap-around.
								// Adding stageCount first keeps the value non-negative: with 0, -1
								// and stageCount 5 the result is 4. This needs stageCount > 0.
								this.stageCursor = (this.stageCursor + this.stageStep + this.stageCount) % this.stageCount;
								this.stageListPhase = 20;
							}
						} else {
							this.stageStripY = (this.stageStripY + 1) & 1023;
							this.stageStripX = (this.stageStripX + 1) & 1023;
							// Buttons 19 and 20 step the list up and down. The step itself happens
							// in phase 25 on the next frame, which then comes back to phase 20.
							if (input.isKeyDown(19, 3)) {
								sfxPlayer.playSound(21);
								this.stageStep = -1;
								this.stageListPhase = 25;
							} else if (input.isKeyDown(20, 3)) {
								sfxPlayer.playSound(21);
								this.stageStep = 1;
								this.stageListPhase = 25;
							} else if (input.isKeyPressed(29)) {
								sfxPlayer.playSound(22);
								// An entry whose flag is 0 cannot be chosen. Phase 50 holds for
								// 1.5 s and then returns to input.
								if (this.stageUnlocked[this.stageCursor] == 0) {
									Config.startWait(1500);
									this.stageListPhase = 50;
								} else {
									// In each stageRecords row, element 0 is the stage number counted
									// from 1, and elements 1..4 are the values passed to
									// loadStage.
									int[] seatSlots = new int[4];
									for (int seat = 0; seat < 4; seat++) {
										seatSlots[seat] = this.stageRecords[this.stageCursor][seat + 1];
									}
									this.currentStage = this.stageRecords[this.stageCursor][0] - 1;
									loadStage(seatSlots, this.currentStage, false);
									this.stageListPhase = 100;
								}
							}
						}
					} else {
						if (effectPlayer.update()) {
							MenuItem button = new MenuItem();
							input.clearButtons();
							button.reset();
							button.flags = Integer.MIN_VALUE;
							button.keyCode = 29;
							button.x = 0;
							button.y = (Painter.viewHeight - 65) - 10;
							button.width = 150;
							button.height = 70;
							button.imageScale = 100;
							button.imageId = 78;
							button.imageX = 10;
							button.imageY = Painter.viewHeight - 65;
							input.addButton(button);
							button.reset();
							button.flags = Integer.MIN_VALUE;
							button.keyCode = 19;
							button.x = 385;
							button.y = 33;
							button.width = 70;
							button.height = 70;
							button.imageScale = 100;
							button.imageId = 42;
							button.imageX = 420;
							button.imageY = 68;
							input.addButton(button);
							button.reset();
							button.flags = Integer.MIN_VALUE;
							button.keyCode = 20;
							button.x = 385;
							button.y = 205;
							button.width = 70;
							button.height = 70;
							button.imageScale = 100;
							button.imageId = 44;
							button.imageX = 420;
							button.imageY = 240;
							input.addButton(button);
							this.stageListPhase = 20;
						}
					}
				} else {
					effectPlayer.setMode(12);
					this.stageListPhase = 10;
				}
				if (screenDone) {
					loadMatchSettings();
					this.mode = 30;
				}
				break;
			}
			case 25:
				if (updateSelection()) {
					loadMatchSettings();
					this.mode = 30;
				}
				break;
			case 30: {
				int screenPhase = this.matchSetupPhase;
				if (screenPhase != 0) {
					if (screenPhase != 10) {
						if (screenPhase != 20) {
							if (screenPhase != 80) {
								if (screenPhase == 100) {
									clearSprites();
									this.matchSetupPhase = 0;
									screenDone = true;
								}
							} else {
								if (effectPlayer.update()) {
									this.matchSetupPhase = 100;
								}
							}
						} else {
							// The three settings can be adjusted only when playMode is non-zero.
							// The buttons come in pairs: 7/8, 9/10 and 11/12 raise and lower
							// matchSettings[0], [1] and [2].
							if (this.playMode != 0) {
								if (input.isKeyDown(7, 3)) {
									sfxPlayer.playSound(21);
									this.matchSettings[0] += 10;
									// Each setting moves in steps of 10 and is kept within
									// 10..10,000,000.
									if (this.matchSettings[0] >= 10000000) {
										this.matchSettings[0] = 10000000;
									}
								}
								if (input.isKeyDown(8, 2)) {
									sfxPlayer.playSound(21);
									this.matchSettings[0] -= 10;
									if (this.matchSettings[0] <= 10) {
										this.matchSettings[0] = 10;
									}
								}
								if (input.isKeyDown(9, 3)) {
									sfxPlayer.playSound(21);
									this.matchSettings[1] += 10;
									if (this.matchSettings[1] >= 10000000) {
										this.matchSettings[1] = 10000000;
									}
								}
								if (input.isKeyDown(10, 2)) {
									sfxPlayer.playSound(21);
									this.matchSettings[1] -= 10;
									if (this.matchSettings[1] <= 10) {
										this.matchSettings[1] = 10;
									}
								}
								if (input.isKeyDown(11, 3)) {
									sfxPlayer.playSound(21);
									this.matchSettings[2] += 10;
									if (this.matchSettings[2] >= 10000000) {
										this.matchSettings[2] = 10000000;
									}
								}
								if (input.isKeyDown(12, 2)) {
									sfxPlayer.playSound(21);
									this.matchSettings[2] -= 10;
									if (this.matchSettings[2] <= 10) {
										this.matchSettings[2] = 10;
									}
								}
							}
							if (input.isKeyPressed(29)) {
								sfxPlayer.playSound(22);
								// On confirm, setting 0 becomes every player's starting points.
								// Settings 1 and 2 go to the shared MahjongAi base point and
								// multiplier before the board is reset.
								loadStage(null, this.currentStage, false);
								for (int seat = 0; seat < this.playerCount; seat++) {
									this.players[seat].profile.points = this.matchSettings[0];
								}
								MahjongAi.basePoint = this.matchSettings[1];
								MahjongAi.multiplier = this.matchSettings[2];
								this.board.newRound(0);
								clearSprites();
								effectPlayer.setMode(13);
								this.matchSetupPhase = 80;
							}
						}
					} else {
						if (effectPlayer.update()) {
							if (this.playMode == 0) {
								MenuItem button = new MenuItem();
								input.clearButtons();
								button.reset();
								button.flags = Integer.MIN_VALUE;
								button.keyCode = 29;
								button.x = 332;
								button.y = (Painter.viewHeight - 65) - 10;
								button.width = 150;
								button.height = 70;
								button.imageScale = 100;
								button.imageId = 78;
								button.imageX = 342;
								button.imageY = Painter.viewHeight - 65;
								input.addButton(button);
							} else {
								MenuItem button = new MenuItem();
								input.clearButtons();
								button.reset();
								button.flags = Integer.MIN_VALUE;
								button.keyCode = 29;
								button.x = 332;
								button.y = (Painter.viewHeight - 65) - 10;
								button.width = 150;
								button.height = 70;
								button.imageScale = 100;
								button.imageId = 78;
								button.imageX = 342;
								button.imageY = Painter.viewHeight - 65;
								input.addButton(button);
								// Centres a 134 px wide bar. The rows start at y = 85 and are 60
								// px apart, with a 60x60 button 40 px outside each end of the bar.
								int barX = (Painter.viewWidth - 134) >> 1;
								int rowY = 85;
								// One pair of up/down buttons per setting row
								for (int row = 0; row < 3; row++) {
									button.reset();
									button.flags = Integer.MIN_VALUE;
									// The ids run 7,8 / 9,10 / 11,12, which matches the pairs
									// checked in phase 20.
									int id = (row * 2) + 7;
									button.keyCode = id;
									button.x = (barX - 40) - 30;
									button.y = rowY - 30;
									button.width = 60;
									button.height = 60;
									button.imageScale = 100;
									button.imageId = 46;
									button.imageX = barX - 40;
									button.imageY = rowY;
									input.addButton(button);
									button.reset();
									button.flags = Integer.MIN_VALUE;
									button.keyCode = id + 1;
									button.x = ((barX + 134) + 40) - 30;
									button.y = rowY - 30;
									button.width = 60;
									button.height = 60;
									button.imageScale = 100;
									button.imageId = 48;
									button.imageX = barX + 134 + 40;
									button.imageY = rowY;
									input.addButton(button);
									rowY += 60;
								}
							}
							this.matchSetupPhase = 20;
						}
					}
				} else {
					sfxPlayer.playMusic(2, true, false);
					effectPlayer.setMode(12);
					this.matchSetupPhase = 10;
				}
				if (screenDone) {
					startLevel(0, true);
					this.mode = 40;
				}
				break;
			}
			case 40:
				switch (this.roundStartPhase) {
					case 0:
						this.roundStartChoice = 0;
						// Sets every hand to state 1 before the intro fade.
						for (int seat = 0; seat < 4; seat++) {
							this.players[seat].profile.portrait.frame = 1;
						}
						effectPlayer.setMode(12);
						this.roundStartPhase = 1;
						break;
					case 1:
						if (effectPlayer.update()) {
							if (this.firstHand) {
								for (int slot = 0; slot < 4; slot++) {
									Layer marker = new Layer();
									marker.sprite = new Button();
									marker.sprite.spriteId = 0;
									marker.sprite.flags = 0;
									marker.sprite.shapeId = 130;
									marker.sprite.srcX = 0;
									marker.sprite.srcWidth = 13;
									marker.sprite.srcHeight = 13;
									marker.ticks = 4;
									// Four 13x13 markers drop from above the screen to x = 210,
									// 226, 242 and 258 at y = 135.
									marker.x = (Painter.viewWidth - 16) >> 1;
									marker.y = -16;
									marker.targetX = (slot * 16) + 210;
									marker.targetY = 135;
									// The steps are in 1/1024 units and cover the whole move in 4
									// frames. For y: (135 - (-16)) << 10 / 4 = 151 * 256 = 38656.
									marker.velX = ((marker.targetX - marker.x) << 10) / 4;
									marker.velY = 38656;
									marker.flags = 6;
									addSprite(marker);
								}
							}
							this.roundStartPhase = 10;
						}
						break;
					case 10:
						if (allFinished()) {
							this.diceY = 155;
							if (this.firstHand) {
								sfxPlayer.playMusic(13, false, false);
								this.board.newRound(0);
								Config.startWait(1500);
								this.roundStartPhase = 20;
							} else {
								this.board.newRound(-1);
								if (this.playMode == 0) {
									addTwoButtons();
									this.roundStartPhase = 30;
								} else {
									addBottomLeftButton();
									this.roundStartPhase = 26;
								}
							}
						}
						break;
					case 20:
						// The dice are re-rolled every frame while the wait runs, so they keep
						// changing on screen. Only the values from the frame when the wait ends
						// are dealt. Each die is 1..6.
						this.dice[0] = randomBelow(6) + 1;
						this.dice[1] = randomBelow(6) + 1;
						this.dice[2] = randomBelow(6) + 1;
						if (!Config.isBusy()) {
							for (int seat = 0; seat < this.playerCount; seat++) {
								loadPieceShape(this.players[seat], AnimatorListener.stageTable[this.currentStage][4]);
							}
							this.board.deal(this.dice[0], this.dice[1], this.dice[2]);
							this.activeIndex = MahjongAi.currentSeat;
							// Move one marker from each player's seat to the table
							for (int seat = 0; seat < 4; seat++) {
								Piece player = this.players[seat];
								Layer marker = new Layer();
								marker.sprite = new Button();
								marker.sprite.spriteId = 0;
								marker.sprite.flags = 0;
								marker.sprite.shapeId = 130;
								marker.sprite.srcX = 0;
								marker.sprite.srcWidth = 13;
								marker.sprite.srcHeight = 13;
								marker.ticks = 4;
								// Each marker starts from the slot that matches its player's seat
								// index and moves next to that player's seat position in 4 frames.
								marker.x = (player.shape.seatOrder * 16) + 210;
								marker.y = 135;
								marker.targetX = AnimatorListener.seatX[seat] - 31;
								marker.targetY = AnimatorListener.seatY[seat] + 2;
								marker.velX = ((marker.targetX - marker.x) << 10) / 4;
								marker.velY = ((marker.targetY - 135) << 10) / 4;
								marker.flags = 6;
								addSprite(marker);
							}
							// When playMode is non-zero, a further 2.5 s wait is started.
							if (this.playMode != 0) {
								Config.startWait(2500);
							}
							this.roundStartPhase = 25;
						}
						break;
					case 25:
						if (allFinished()) {
							if (this.playMode == 0) {
								addTwoButtons();
								this.roundStartPhase = 30;
							} else {
								addBottomLeftButton();
								this.roundStartPhase = 26;
							}
						}
						break;
					case 26:
						if (input.isKeyPressed(29)) {
							this.adController.showInterstitial();
							try {
								// Pauses this thread for 200 ms after the ad call. An interruption
								// is ignored.
								Thread.sleep(200L);
							} catch (Exception ignored) {
							}
							setLayout(10);
							this.roundStartPhase = 40;
						}
						break;
					case 30:
						boolean pressed = false;
						if (input.isKeyPressed(29)) {
							this.roundStartChoice = 0;
							pressed = true;
						} else if (input.isKeyPressed(30)) {
							this.roundStartChoice = 1;
							pressed = true;
						}
						if (pressed) {
							sfxPlayer.playSound(22);
							// The first press of button 30 swaps in two new buttons and saves
							// once. Any later press, or button 29, goes on to the roll.
							if (this.roundStartChoice != 0) {
								if (!this.roundSaved) {
									MenuItem button = new MenuItem();
									input.clearButtons();
									button.reset();
									button.flags = Integer.MIN_VALUE;
									button.keyCode = 29;
									button.x = 0;
									button.y = (Painter.viewHeight - 65) - 10;
									button.width = 150;
									button.height = 70;
									button.imageScale = 100;
									button.imageId = 70;
									button.imageX = 10;
									button.imageY = Painter.viewHeight - 65;
									input.addButton(button);
									button.reset();
									button.flags = Integer.MIN_VALUE;
									button.keyCode = 30;
									button.x = 332;
									button.y = (Painter.viewHeight - 65) - 10;
									button.width = 150;
									button.height = 70;
									button.imageScale = 100;
									button.imageId = 74;
									button.imageX = 342;
									button.imageY = Painter.viewHeight - 65;
									input.addButton(button);
									saveGame(0);
									this.roundSaved = true;
								} else {
									this.adController.showInterstitial();
									setLayout(10);
									this.roundStartPhase = 40;
								}
							} else {
								this.adController.showInterstitial();
								setLayout(10);
								this.roundStartPhase = 40;
							}
						}
						break;
					case 40:
						if (updateWall()) {
							sfxPlayer.playSound(13);
							Config.startWait(1500);
							this.roundStartPhase = 45;
						}
						break;
					case 45:
						// The same per-frame re-roll as phase 20. The deal happens here only when
						// firstHand is false, because a first hand was already dealt in phase 20.
						this.dice[0] = randomBelow(6) + 1;
						this.dice[1] = randomBelow(6) + 1;
						this.dice[2] = randomBelow(6) + 1;
						if (!Config.isBusy()) {
							if (!this.firstHand) {
								for (int seat = 0; seat < this.playerCount; seat++) {
									loadPieceShape(this.players[seat], AnimatorListener.stageTable[this.currentStage][4]);
								}
								this.board.deal(this.dice[0], this.dice[1], this.dice[2]);
								this.activeIndex = MahjongAi.currentSeat;
							}
							Config.startWait(1000);
							this.roundStartPhase = 100;
						}
						break;
					case 100:
						if (!Config.isBusy()) {
							setLayout(20);
							screenDone = true;
						}
						break;
				}
				if (screenDone) {
					input.clearButtons();
					prepareHand();
					this.mode = 50;
				}
				break;
			case 50:
				step();
				break;
			case 100:
				if (updateHandResult()) {
					startLevel(0, false);
					this.mode = 40;
				}
				break;
			case 300:
				// The loadScreenPhase field is reused here as the phase counter of this screen. loadResult holds
				// the result of loadGame(0).
				if (this.players == null) {
					break;
				}
				switch (this.loadScreenPhase) {
					case 0:
						effectPlayer.setMode(12);
						this.loadScreenPhase = 10;
						break;
					case 10:
						if (effectPlayer.update()) {
							this.loadScreenPhase = 11;
						}
						break;
					case 11:
						// When loadGame returns 0 and continuing is not allowed, a 1.5 s message
						// is shown and the choice is skipped.
						if ((this.loadResult = loadGame(0)) == 0 && !this.savingMode) {
							Config.startWait(1500);
							this.loadScreenPhase = 60;
						} else {
							this.loadScreenPhase = 20;
						}
						break;
					case 20:
						if (input.isKeyPressed(29)) {
							this.loadScreenChoice = 0;
							screenDone = true;
						}
						if (input.isKeyPressed(30)) {
							this.loadScreenChoice = 1;
							screenDone = true;
						}
						if (screenDone) {
							if (this.loadScreenChoice != 0) {
								this.loadScreenPhase = 80;
							} else if (this.savingMode) {
								this.loadScreenPhase = 51;
							} else {
								this.loadScreenPhase = 50;
							}
						}
						break;
					case 50:
						if (this.loadResult != 0 || this.savingMode) {
							if (this.savingMode) {
								this.loadScreenPhase = 51;
							} else {
								this.loadScreenPhase = 80;
							}
						} else {
							Config.startWait(1500);
							this.loadScreenPhase = 60;
						}
						break;
					case 51:
						saveGame(0);
						this.loadScreenPhase = 80;
						break;
					case 60:
						if (!Config.isBusy()) {
							this.loadScreenPhase = 80;
						}
						break;
					case 80:
						this.loadScreenPhase = 100;
						break;
					case 100:
						if (this.savingMode) {
							if (this.loadScreenChoice == 0) {
								sfxPlayer.playSound(10);
							} else {
								sfxPlayer.playSound(11);
							}
							// Returns to the screen stored in loadScreenReturnMode.
							this.mode = this.loadScreenReturnMode;
						} else if (this.loadScreenChoice != 0 || this.loadResult == 0) {
							if (this.firstRun) {
								setMenu(1, true);
								this.mode = 10;
							} else {
								sfxPlayer.playMusic(1, true, false);
								this.mode = this.loadScreenReturnMode;
							}
						} else {
							// Loads save slot 0 again and resumes the level through startLevel(1,
							// false).
							loadGame(0);
							startLevel(1, false);
							this.mode = 40;
						}
						// The load result is cleared on every exit, so a later visit starts fresh.
						this.loadResult = 0;
						break;
				}
				break;
			case 1000: {
				int screenPhase = this.gameOverPhase;
				if (screenPhase != 0) {
					if (screenPhase != 20) {
						if (screenPhase != 80) {
							if (screenPhase == 100) {
								clearSprites();
								screenDone = true;
							}
						} else {
							if (effectPlayer.update()) {
								this.gameOverPhase = 100;
							}
						}
					} else {
						// The timer counts frames and stops at 6. Leaving needs the 5 s wait to be
						// over, at least 6 frames to have passed, and the fade to be done.
						int shownFrames = this.gameOverPanelRows + 1;
						this.gameOverPanelRows = shownFrames;
						if (shownFrames >= 6) {
							this.gameOverPanelRows = 6;
						}
						if (effectPlayer.update()) {
							if (!Config.isBusy() && this.gameOverPanelRows >= 6) {
								this.gameOverPhase = 80;
							}
						}
					}
				} else {
					Config.startWait(5000);
					effectPlayer.setMode(12);
					this.gameOverPhase = 20;
				}
				if (screenDone) {
					// When playMode is 1, the game always returns to the title. A high score entry
					// is offered only when playMode is 0.
					if (this.playMode == 1) {
						this.mode = 0;
						break;
					} else {
						// Does the first player's score beat any high score entry?
						boolean beatsChart = false;
						int place = 0;
						while (true) {
							// The table has five entries. The score must be strictly greater than
							// one of them, so a tie does not qualify.
							if (place >= 5) {
								break;
							} else if (this.players[0].profile.totalWinnings > chartScores[place]) {
								beatsChart = true;
								break;
							} else {
								place++;
							}
						}
						if (beatsChart && this.playMode == 0) {
							updateHighScores();
							// a touch on this button is the key the ranking waits for
							addBottomLeftButton();
							this.mode = 3000;
						} else {
							this.mode = 0;
						}
					}
				}
				break;
			}
			case 3000:
				if (updateRanking()) {
					this.mode = 0;
				}
				break;
			case 7777:
				// This screen has no work of its own and goes straight to the title.
				this.mode = 0;
				break;
			case 9999:
				if (updateEnding()) {
					this.mode = 0;
				}
				break;
			default:
				break;
		}
	}

    public final void addSprite(Layer layer) {
        if (layerCount >= 64) {
            return;
        }
        int index = 63;
        // Bit 0x1000 puts the layer at index 0. This skips the one-per-owner check. Slot 63 is
        // free because layerCount is below 64 here.
        if ((layer.flags & 0x1000) != 0) {
            // insert at the front, shifting the others back
            while (index >= 1) {
                layers[index] = layers[index - 1];
                index--;
            }
            layers[0] = layer;
            layerCount++;
            return;
        }
        // only one sprite per owner
        while (index >= 0) {
            Layer existing = layers[index];
            if (existing != null) {
                SaveState owner = existing.owner;
                if (owner == layer.owner && owner != null) {
                    return;
                }
            }
            --index;
        }
        layers[layerCount] = layer;
        ++layerCount;
    }

    public final void addPlayerHighlight(int seat, int amount) {
        Layer label = new Layer();
        Layer value = new Layer();
        Button labelSprite = new Button();
        Button valueSprite = new Button();
        int[] seatX = AnimatorListener.seatX;
        int x = seatX[seat] + 20;
        int[] seatY = AnimatorListener.seatY;
        int y = seatY[seat] - 50;
        short avatarId = players[seat].profile.avatarId;
        // These avatar ids use sound amount + 35; all others use amount + 30.
        if (avatarId != 1 && avatarId != 6 && avatarId != 7 && avatarId != 8 && avatarId != 14) {
            sfxPlayer.playSound(amount + 30);
        } else {
            sfxPlayer.playSound(amount + 35);
        }
        SaveState avatar = players[seat].profile;
        if ((1 & avatar.flags) != 0) {
            Layer line = new Layer();
            line.flags = 6;
            line.sprite = new Button();
            line.owner = avatar;
            avatar.portrait.frame = 5;
            line.ticks = 2;
            line.delay = 8;
            int startX = line.x = AnimatorListener.startX[seat];
            int startY = line.y = AnimatorListener.startY[seat];
            int targetX = line.targetX = seatX[seat];
            int targetY = line.targetY = seatY[seat];
            // Moves in 2 ticks using 10-bit fixed point. Example: start 100, target 200 gives
            // 51200, which is 50 px per tick. Flags 6 snap the line to its target on the final
            // tick.
            line.velX = (targetX - startX << 10) / 2;
            line.velY = (targetY - startY << 10) / 2;
            addSprite(line);
        }
        labelSprite.spriteId = 2;
        labelSprite.frame = 0;
        label.ticks = 6;
        label.x = x;
        label.y = y;
        label.velY = -8;
        label.sprite = labelSprite;
        // 4096 is 0x1000, so label and value skip the owner check. The value is added second and
        // ends up at index 0, in front of the label.
        label.flags = 4096;
        addSprite(label);
        valueSprite.spriteId = 2;
        valueSprite.frame = amount;
        value.ticks = 6;
        value.x = x;
        value.y = y;
        value.velY = -8;
        value.sprite = valueSprite;
        value.flags = 4096;
        addSprite(value);
    }

    public final void drawPlayerRows() {
        Piece player = players[0];
        if (player == null)
            return;
        CipherState melds = player.hand;
        if (melds == null)
            return;
        int x = player.tilesX;
        int y = player.tilesY;
        int stepX = player.stepX;
        int stepY = player.stepY;
        // The gap between melds is doubled. One more gap follows the last meld before the touch
        // region starts.
        int gapX = player.gapX << 1;
        int gapY = player.gapY << 1;
        // Types 0 and 1 draw a fourth copy 10 px above the middle tile. Type 3 draws three
        // consecutive tile codes.
        for (int meld = 0; meld < melds.meldCount; meld++) {
            switch (melds.meldKinds[meld]) {
                case 0:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.meldTiles[meld], x, y, 0, 2);
                        if (tile == 1)
                            drawTile(melds.meldTiles[meld], x, y - 10, 0,
                                    0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
                case 1:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.meldTiles[meld], x, y, 0, 0);
                        if (tile == 1)
                            drawTile(melds.meldTiles[meld], x, y - 10, 0,
                                    0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
                case 2:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.meldTiles[meld], x, y, 0, 0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
                case 3:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.meldTiles[meld] + tile, x, y,
                                0, 0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
            }
        }
        if (melds.meldCount > 0) {
            x += gapX;
            y += gapY;
        }
        // the area right of the melds becomes a touch region
        MenuItem region = new MenuItem();
        input.clearButtons();
        addMenuButton();
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.keyCode = 36;
        region.x = Painter.offsetX + x;
        // The region covers everything right of and below the melds, extended 20 px upward.
        region.y = y - 20;
        region.width = Painter.viewWidth - x;
        region.height = Painter.viewHeight - y + 20;
        input.addButton(region);
    }

    public final void showBubble(int seat, int messageIndex) {
        // Seat 0 never gets a bubble, so bubbleFlags[0] is not used here.
        if (seat == 0)
            return;
        Piece player = players[seat];
        if (player == null)
            return;
        // Each avatar owns 20 consecutive message ids starting at 512. Example: avatar id 3 with
        // index 4 gives 2 * 20 + 512 + 4 = 556.
        int messageId = (player.profile.avatarId - 1) * 20 + 512 + messageIndex;
        String text = MessageWindow.loadMessage(messageId);
        if (text == null)
            return;
        int[] seatX = AnimatorListener.seatX;
        int[] seatY = AnimatorListener.seatY;
        int[] bubbleFlags = { 64, 32, 64, 16 };
        int x = seatX[seat];
        int y = seatY[seat] - 100;
        // Width is rounded up to whole 12-px columns. Example: measured 100 plus the 36 px margin
        // is 136, which becomes 12 columns, or 144 px.
        int textWidth = Painter.stringWidth(text) + 36;
        if (seat == 1)
            x -= 12;
        if (seat == 2) {
            if (textWidth >= Painter.viewWidth)
                textWidth = Painter.viewWidth / 12 * 12;
        } else if (seatX[3] + textWidth >= Painter.viewWidth)
            textWidth -= seatX[3];
        int columns = textWidth / 12;
        if (textWidth % 12 != 0)
            columns++;
        // For seat 1 the bubble grows to the left of the seat position.
        if (seat == 1)
            x -= (columns - 1) * 12;
        MessageWindow window = messageBox;
        int pixelWidth = columns * 12;
        int flags = bubbleFlags[seat];
        window.title = null;
        window.text = text;
        window.flags = flags;

        if ((flags & 256) != 0)
            window.outline = 3;
        else if ((flags & 512) != 0)
            window.outline = 6;
        else
            window.outline = 1;
        window.lineHeight = 21;
        window.width = pixelWidth / 12;
        if (pixelWidth % 12 != 0)
            window.width = window.width + 1;
        window.height = 4;
        int windowColumns = window.width;
        window.pixelWidth = (short) (windowColumns * 12);
        window.pixelHeight = 48;
        window.maxColumns = windowColumns;
        // columns is cleared only after width and maxColumns were taken from it, so those keep
        // the full size.
        if ((flags & 112) != 0)
            window.width = 0;
        window.waitTime = 1500L;
        window.startTime = Config.now;
        window.nowTime = Config.now;
        window.windowX = x;
        window.windowY = y;
        // Defaults apply only when both values are zero, so colors or sizes set elsewhere are
        // kept.
        if (window.textColor == 0 && window.shadowColor == 0) {
            window.textColor = MessageWindow.colorsPrimary[0];
            window.shadowColor = MessageWindow.colorsSecondary[0];
        }
        if (window.paddingX == 0 && window.paddingY == 0) {
            window.paddingX = 10;
            window.paddingY = 12;
        }
        window.pageStart = 0;
        window.revealEnd = 0;
        window.titleColor = window.textColor;
        // reset every avatar's expression and drop their pending bubbles
        for (int other = 0; other < playerCount; other++) {
            players[other].profile.portrait.frame = randomBelow(2) + 1;
            SaveState avatar = players[other].profile;
            avatar.flags &= ~131072;
            int index = layerCount;
            while (--index >= 0) {
                Layer layer = layers[index];
                if (layer.owner == avatar) {
                    layer.flags = 0;
                    layer.ticks = 0;
                }
            }
        }
        SaveState speaker = player.profile;
        Button face = speaker.portrait;
        face.frame = 5;
        speaker.flags |= 131072;
        Layer bubble = new Layer();
        // 263 is 256|4|2|1. Bit 256 ends the bubble once the speaker loses flag 131072. Bit 1
        // keeps it from removal until then. Bits 2 and 4 select fixed-point movement that snaps to
        // the target on the last tick.
        bubble.flags = 263;
        bubble.sprite = new Button();
        bubble.seat = (byte) seat;
        bubble.badge = (byte) players[seat].shape.seatOrder;
        bubble.owner = speaker;
        face.frame = 5;
        bubble.ticks = 4;
        int startX = bubble.x = AnimatorListener.startX[seat];
        int startY = bubble.y = AnimatorListener.startY[seat];
        int targetX = bubble.targetX = AnimatorListener.seatX[seat];
        int targetY = bubble.targetY = AnimatorListener.seatY[seat] - 5;
        // Velocities are fixed point with 10 fractional bits, and dividing by 4 makes the bubble
        // cover the distance in its 4 ticks. Example: start 100, target 300 gives (200 << 10) / 4
        // = 51200, so it moves 50 px per tick.
        bubble.velX = (targetX - startX << 10) / 4;
        bubble.velY = (targetY - startY << 10) / 4;
        addSprite(bubble);
    }

    /**
     * References are detached before each slot is nulled, so no stale owner survives in a cleared
     * layer.
     */
    public final void clearSprites() {
        for (int index = 63; index >= 0; index--) {
            if (layers[index] != null) {
                layers[index].sprite = null;
                layers[index].owner = null;
            }
            layers[index] = null;
        }
        layerCount = 0;
    }

    public final void updateSprites() {
        if (layerCount <= 0)
            return;
        Layer[] list = layers;
        for (int index = layerCount - 1; index >= 0; index--) {
            Layer layer = list[index];
            layer.ticks--;
            if (layer.ticks >= 0) {
                // Bit 2 moves by velocity >> 10. Otherwise the step is velocity >> 3, so a velY of
                // -8 rises 1 px per tick.
                if ((layer.flags & 2) != 0) {
                    layer.x += layer.velX >> 10;
                    layer.y += layer.velY >> 10;
                    if (layer.ticks == 0 && (layer.flags & 4) != 0) {
                        layer.x = layer.targetX;
                        layer.y = layer.targetY;
                    }
                } else {
                    layer.x += layer.velX >> 3;
                    layer.y += layer.velY >> 3;
                }
            } else if (layer.delay >= 0) {
                layer.delay--;
            }
            // A layer with bit 256 is ended as soon as its owner's 131072 flag is cleared.
            // Clearing bit 1 here lets the removal pass below drop it.
            if ((layer.flags & 256) != 0) {
                SaveState owner = layer.owner;
                if (owner != null && (owner.flags & 131072) == 0) {
                    layer.delay = -1;
                    layer.ticks = -1;
                    layer.flags &= ~1;
                }
            }
        }
        // remove finished sprites, repeating until none is left to remove
        if (layerCount > 0) {
            int removed = 1;
            while (removed != 0) {
                removed = 0;
                for (int index = layerCount - 1; index >= 0; index--) {
                    Layer layer = list[index];
                    if (layer.ticks >= 0 || layer.delay > 0)
                        continue;
                    if ((layer.flags & 1) != 0)
                        continue;
                    layer.sprite = null;
                    layer.owner = null;
                    list[index] = null;
                    for (int next = index; next < layerCount - 1; next++) {
                        list[next] = list[next + 1];
                        list[next + 1] = null;
                    }
                    layerCount--;
                    index = 0;
                    removed = 1;
                }
            }
        }
    }

    public final void addMenuButtons() {
        MenuItem item = new MenuItem();
        input.clearButtons();
        for (int row = 0; row < itemCount; row++) {
            item.reset();
            item.flags = Integer.MIN_VALUE;
            item.keyCode = buttonIds[row];
            if (titleMenu) {
                // The side menu is a right-hand column of 50-px rows. Otherwise rows are centered
                // on the menuBoxTargetHeight * 12 text block.
                item.x = 320;
                item.y = row * 50 + 24;
                item.width = 160;
                item.height = 50;
            } else {
                item.x = 0;
                item.y = row * 60 + ((Painter.viewHeight
                        - menuBoxTargetHeight * 12) / 2 + 24) - 5;
                item.width = 200;
                item.height = 42;
            }
            input.addButton(item);
        }
    }

    public final void drawMatchSettings() {
        // loadMatchSettings sets matchSetupPhase to 0, which hides this menu.
        if (matchSetupPhase <= 0)
            return;
        scrollBackground();
        if (playMode == 0) {
            // Shift binds looser than minus, so this is (clipWidth - 135) / 2, which centers a
            // 135-px button.
            drawButton(Painter.viewWidth - 135 >> 1, 20, currentStage, 0);
            Bitmap2 frame = imageCache.getImage(31);
            Bitmap2 digits = imageCache.getImage(33);
            int left = Painter.viewWidth - frame.getWidth() >> 1;
            for (int top = 90, row = 0; row < 3; row++, top += 55) {
                canvas.drawImage(frame, left, top);
                canvas.drawFrame(digits, row, 25, 12, left + 10, top + 6);
                drawNumber(left + 116, top + 6, matchSettings[row], 2, 2);
            }
        } else {
            Bitmap2 title = imageCache.getImage(60);
            if (title != null) {
                int left = Painter.viewWidth - title.getWidth() >> 1;
                canvas.drawImage(title, left, 12);
                Bitmap2 caption = imageCache.getImage(64);
                if (caption != null)
                    canvas.drawImage(caption, left
                            + (title.getWidth() - caption.getWidth() >> 1),
                            (title.getHeight() - caption.getHeight() >> 1) + 12);
            }
            int[] markerX = new int[] { 0, 0, 0, 0 };
            int[] markerY = new int[] { 0, 0, 0, 0 };
            Bitmap2 frame = imageCache.getImage(31);
            Bitmap2 digits = imageCache.getImage(33);
            Bitmap2 arrows = imageCache.getImage(32);
            int left = Painter.viewWidth - frame.getWidth() >> 1;
            for (int top = 70, row = 0; row < 3; row++, top += 60) {
                markerX[row] = left - 4;
                markerY[row] = top + 2;
                canvas.drawImage(frame, left, top);
                canvas.drawFrame(digits, row, 25, 12, left + 10, top + 6);
                drawNumber(left + 116, top + 6, matchSettings[row], 2,
                        2);
                canvas.drawFrame(arrows, 0, 8, 11, left + 48, top + 6);
                canvas.drawFrame(arrows, 1, 8, 11, left + 118, top + 6);
            }
        }
    }

    public final void checkNetwork(int enable) {
        AdController controller = adController;
        bannerAreaHeight = controller.bannerHeight;
        bannerSuppressed = false;
        lowFrameRate = false;
        slowFrames = 0;
        // Any call resets the banner state. Only a connected and available network shows the
        // banner; otherwise it is hidden and the status drops to 0.
        if (enable != 0) {
            // "connectivity" is the Android connectivity service name.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) controller.activity.getSystemService("connectivity"))
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
                networkState = 1;
                lastBannerCheck = System.currentTimeMillis();
                canvas.setBannerHeight(bannerAreaHeight);
                adController.showBannerAsync();
                return;
            }
        }
        canvas.setBannerHeight(0);
        adController.hideBannerAsync();
        networkState = 0;
    }

    public final void drawSprites() {
        if (!drawEnabled)
            return;
        Layer[] list = layers;
        // Drawing runs from the last index down to 0, so layers inserted at the front are drawn
        // last and appear on top.
        for (int index = layerCount; --index >= 0;) {
            Layer layer = list[index];
            if (layer != null) {
                int x = layer.x;
                int y = layer.y;
                if (layer.owner != null) {
                    if ((layer.flags & 8) != 0) {
                        // Flag 8 picks draw mode 0. Otherwise the active seat gets mode 5 and the
                        // rest get mode 1.
                        drawPortrait(layer.owner,
                                x, y, layer.badge,
                                0);
                    } else if (layer.seat == MahjongAi.dealerSeat) {
                        drawPortrait(layer.owner,
                                x, y, layer.badge,
                                5);
                    } else {
                        drawPortrait(layer.owner,
                                x, y, layer.badge,
                                1);
                    }
                } else if (layer.tile > 0) {
                    drawTile(layer.tile, x, y, layer.seat,
                            layer.decor);
                } else {
                    ShadeHelper.apply(layer.sprite);
                    drawObject(layer.sprite, x, y);
                }
            }
        }
    }

    public final void loadMatchSettings() {
        int[] values = matchSettings;
        int[] preset = AnimatorListener.pointPresets[currentStage];
        values[0] = preset[0];
        values[1] = preset[1];
        values[2] = preset[2];
        matchSetupPhase = 0;
    }

    public final void updateHighScores() {
        int rank = -1;
        newRank = -1;
        for (int place = 0; place < 5; place++) {
            // Rank is the first place the score strictly beats, so a tie never displaces an
            // existing entry. Rank stays -1 when no place is beaten.
            if (players[0].profile.totalWinnings > chartScores[place]) {
                rank = place;
                break;
            }
        }
        if (rank >= 0) {
            // Shifting down from place 3 drops the old fifth entry. Scores and ids move together
            // to keep the two arrays parallel.
            for (int place = 3; place >= rank; place--) {
                chartScores[place + 1] = chartScores[place];
                chartCharacterIds[place + 1] = chartCharacterIds[place];
            }
            SaveState avatar = players[0].profile;
            chartScores[rank] = avatar.totalWinnings;
            chartCharacterIds[rank] = avatar.avatarId;
        }
        newRank = rank;
        // The sound and the result state change happen whether or not a rank was reached.
        sfxPlayer.playSound(3);
        rankingPanelTimer = 8;
        rankingState = 0;
    }

    public final void scrollBackground() {
        Bitmap2 tile = imageCache.getImage(20);
        // Both offsets advance 2 px per call and wrap within 0..63, the tile period.
        backgroundX = backgroundX + 2 & 63;
        backgroundY = backgroundY + 2 & 63;
        int rowOffset = backgroundY;
        int row = 9;
        while (row >= 0) {
            // Offsets never exceed 63 + 9 * 64 = 639, so rows span -64..575 and the left and top
            // edges are always covered.
            int top = (rowOffset & 0x3ff) - 64;

            int columnOffset = 0;
            int column = 9;
            while (column >= 0) {
                int left = (backgroundX + columnOffset & 0x3ff) - 64;

                canvas.drawImage(tile, left, top);
                column--;
                columnOffset += 64;
            }
            row--;
            rowOffset += 64;
        }
    }

    public final void setMenu(int request, boolean forTitle) {
        menuCursor = 0;
        ShadeHelper.apply(backgrounds[0]);
        confirmState = 0;
        messageBox.reset();
        // Request 8 only clears sprites and sets state 9999, skipping the rest of the setup.
        if (request == 8) {
            clearSprites();
            menuState = 9999;
            return;
        }
        bonusCount = 7;
        titleMenu = forTitle;
        menuOpen = true;
        // Only the side-menu path hides the banner and builds touch regions right away.
        if (forTitle) {
            checkNetwork(0);
            sfxPlayer.playMusic(0, true, false);
            menuState = 10;
            itemCount = 5;
            addMenuButtons();
        } else {
            sfxPlayer.playSound(24);
            paused = true;
            menuState = 18;
            itemCount = 4;
        }
        menuCursor = 0;
        menuBoxWidth = 0;
        menuBoxHeight = 0;
        // Two spare columns past the screen width. Example: clipWidth 480 gives 42.
        menuBoxTargetWidth = Painter.viewWidth / 12 + 2;
        menuBoxTargetHeight = 23;
    }

  public final void drawTable() {
    Bitmap2 image = imageCache.getImage(backgroundImageId);
    canvas.drawImage(image, 0, 0);

    int infoWidth = 42;
    int xPos = (Painter.viewWidth - infoWidth) >> 1, yPos = 81;

    {
      Bitmap2 img = imageCache.getImage(134);
      canvas.drawImage(img, xPos, yPos);
      img = imageCache.getImage(133);
      // turnCount & 3 picks one of four 9x10 cells, so the indicator wraps every four turns.
      canvas.drawFrame(img, MahjongAi.turnCount & 3, 9, 10, xPos + 12, yPos + 2);

      if (players[activeIndex].state >= 25) {
        Bitmap2 leftover = imageCache.getImage(136);
        canvas.drawImage(leftover, xPos + 40, yPos + 3);

        // The wall count is drawn with 3 digits, and only once the active seat's state reaches 25.
        drawNumber(xPos + 40 + 14, yPos + 6, MahjongAi.wallSize, 3, 0);
      }

      // Index 8 is seat 4 with an even decor. Steps are one pixel narrower and ten pixels shorter
      // than a tile, so neighbours overlap.
      int stepX = tileWidths[8] - 1;
      int stepY = tileHeights[8] - 10;
      // Centres 16 columns. For example, width 480 with stepX 20 gives left 80.
      int left = (Painter.viewWidth - stepX * 16) / 2;
      // 16 tiles per row
      for (int i = 0; i < historyCount; i++) {
        drawTile(history[i], i % 16 * stepX + left, i / 16 * stepY + 98, 4, 0);
      }
    }

    for (int j = 1; j < playerCount + 1; j++) {
      // Parsed as (j + 4) & 3. With four players the order is 1, 2, 3, 0, so seat 0 is drawn last
      // and ends up on top.
      int seat = j + 4 & 3;
      Piece player = players[seat];
      CipherState seatHand = player.hand;

      int baseX = player.tilesX;
      int baseY = player.tilesY;

      int markX = player.markerX;
      int markY = player.markerY;
      int bonusTileX = player.bonusX;
      int bonusTileY = player.bonusY;

      int dx = player.stepX;
      int dy = player.stepY;

      // Gaps are stored at half size and doubled here.
      int gapX = player.gapX << 1;
      int gapY = player.gapY << 1;
      if (player.state <= 0) {
        continue;
      }

      if ((seatHand.seatFlags & 0x200000) != 0) {
        Bitmap2 dragon = imageCache.getImage((seat & 1) + 131);
        canvas.drawImage(dragon, markX, markY);
      }

      if (seat == 0) {
        for (int k = 0; k < seatHand.flowerCount; k++) {
          drawTile(seatHand.flowerTiles[k], bonusTileX, bonusTileY, 2, 0);

          bonusTileX += 17;
        }
      } else if (seat == 1) {
        if (seatHand.flowerCount > 0) {
          // Seat 1 draws its bonus tiles in reverse, starting bonusCount steps back, so the stack
          // ends at bonusY.
          bonusTileY -= seatHand.flowerCount * dy;
          for (int k = seatHand.flowerCount - 1; k >= 0; k--) {
            drawTile(seatHand.flowerTiles[k], bonusTileX, bonusTileY, seat, 0);

            bonusTileX += dx;

            bonusTileY += dy;
          }
        }
      } else {
        for (int k = 0; k < seatHand.flowerCount; k++) {
          drawTile(seatHand.flowerTiles[k], bonusTileX, bonusTileY, seat, 0);

          bonusTileX += dx;

          bonusTileY += dy;
        }
      }

      int meldY;
      if (seat == 1 && seatHand.meldCount > 0) {
        // Seat 1 puts its melds after its hand, past tileCount + 1 steps plus 6 px. Its hand still
        // starts at tilesY, because baseY is not taken from meldY for seat 1.
        meldY = (seatHand.concealedCount + 1) * dy + 6 + baseY;
      } else {
        meldY = baseY;
      }

      for (int k = 0; seatHand.meldCount > k; k++) {
        // Seat 1 walks its melds in reverse to match the reversed bonus tiles.
        int m = seat == 1 ? seatHand.meldCount - k - 1 : k;
        int kind = seatHand.meldKinds[m];

        if (kind == 0) {
          for (int t = 0; t < 3; t++) {
            // Kind 0 draws three icon images (decor 2) and a fourth tile raised over the middle
            // one. Only seat 0 shows the face of the raised tile.
            drawTile(seatHand.meldTiles[m], baseX, meldY, seat, 2);

            if (t == 1) {
              int d = seat == 0 ? 10 : 7;
              if (seat == 0) {
                drawTile(seatHand.meldTiles[m], baseX, meldY - d, seat, 0);
              } else {
                drawTile(seatHand.meldTiles[m], baseX, meldY - d, seat, 2);
              }
            }

            baseX += dx;

            meldY += dy;
          }

          baseX += gapX;
          meldY += gapY;
        } else if (kind == 1) {
          for (int t = 0; t < 3; t++) {
            drawTile(seatHand.meldTiles[m], baseX, meldY, seat, 0);

            if (t == 1) {
              int d = seat == 0 ? 11 : 7;
              drawTile(seatHand.meldTiles[m], baseX, meldY - d, seat, 0);
            }
            baseX += dx;
            meldY += dy;
          }
          baseX += gapX;
          meldY += gapY;
        } else if (kind == 2) {
          for (int t = 0; t < 3; t++) {
            drawTile(seatHand.meldTiles[m], baseX, meldY, seat, 0);

            baseX += dx;

            meldY += dy;
          }
          baseX += gapX;
          meldY += gapY;
        } else if (kind == 3) {
          for (int t = 0; t < 3; t++) {
            // Kind 3 is a run: meldTiles 23 draws 23, 24 and 25.
            drawTile(seatHand.meldTiles[m] + t, baseX, meldY, seat, 0);

            baseX += dx;

            meldY += dy;
          }
          baseX += gapX;
          meldY += gapY;
        }
      }

      // An extra gap separates the last meld from the hand.
      if (seatHand.meldCount > 0) {
        baseX += gapX;
        meldY += gapY;
      }

      if (seat != 1) {
        baseY = meldY;
      }

      if ((seatHand.seatFlags & 0x28) != 0) {
        for (int cardIndex = seatHand.concealedCount;
            cardIndex > 0;
            cardIndex--) {
          // Seat 1 goes from index tileCount - 1 down to 0. Other seats go from 0 up.
          int m = seat == 1 ? cardIndex - 1 : seatHand.concealedCount - cardIndex;

          // tiles marked in the lift mask are drawn raised
          if (player.state >= 44
              && (seatHand.kongOptionCount > 0 || seatHand.chowOptionCount > 1)
              && (nextMove.value & 1 << m) != 0) {
            drawTile(seatHand.concealedTiles[m], baseX, baseY - 8, seat, player.tileStyle);
          } else {
            drawTile(seatHand.concealedTiles[m], baseX, baseY, seat, player.tileStyle);
          }

          baseX += dx;

          baseY += dy;
        }

      } else {
        for (int cardIndex = seatHand.concealedCount; cardIndex > 0; cardIndex--) {
          int m = seat == 1 ? cardIndex - 1 : seatHand.concealedCount - cardIndex;

          // With flag 0x40000 set, a double gap goes before the tile at index tileCount - 1.
          if (m >= seatHand.concealedCount - 1 && (seatHand.seatFlags & 0x40000) != 0) {
            baseX += gapX << 1;

            baseY += gapY << 1;
          }

          if (player.state == 40 && seatHand.cursorIndex == m) {
            drawTile(seatHand.concealedTiles[m], baseX, baseY - 8, seat, player.tileStyle);

            // While key 36 is held, the selected tile also gets a 100x40 backdrop and an enlarged
            // preview above it.
            if (input.keyStates[36] != 0) {
            	Button backdrop = backgrounds[0];
            	backdrop.spriteId = 100;
            	backdrop.frame = 40;
            	ShadeHelper.apply(backdrop);
            	
          	  	drawObject(backgrounds[0], baseX + 20, baseY - 8);
            	
            	
              	canvas.drawFlags = 4096;
              	canvas.setScale(1.2F, 1.1F);
              	drawTile(seatHand.concealedTiles[m], baseX - 24 + 20, baseY - 11 - 49, seat, player.tileStyle);
              	// drawFlags is cleared so later draws are not scaled.
              	canvas.drawFlags = 0;
              }
            
          } else {
            drawTile(seatHand.concealedTiles[m], baseX, baseY, seat, player.tileStyle);
          }
          baseX += dx;

          baseY += dy;
        }
      }
    }

    int srcY = 0;
    int state = players[activeIndex].state;
    if (state == 0) {
      drawWall();
    } else {
      switch (state) {
        // States with no overlay return here. States 0, 10 and 20 show the queues.
        default:
          return;
        case 10:
        case 20:
          drawWall();
          break;
        case 45:
          {
            int buttonsX = Painter.viewWidth - 70;
            int shown = 0;
            Layout cursorState = nextMove;
            int[] maskButtons = KEY_MASKS;

            // slide the action buttons in from the right edge
            bonusCount -= 20;
            // Once bonusCount hits 0 the buttons stay at width - 70.
            if (bonusCount <= 0) {
              bonusCount = 0;
            }
            buttonsX += bonusCount;

            for (int n = 0; n < 6; n++) {
              if ((cursorState.options & maskButtons[n]) != 0) {
                shown++;
              }
            }
            Bitmap2 actionSheet = imageCache.getImage(41);

            int xp = buttonsX;
            int yp = 370 - 120;
            // Buttons stack upward from y 250, 40 px apart. Each sprite row is 43 px tall, so rows
            // overlap by 3 px.
            yp -= shown * 40;

            for (int n = 0; n < 6; n++) {
              if ((cursorState.options & maskButtons[n]) != 0) {
                srcY = n * 43;

                // Key n + 7 belongs to button n. A held key draws that button at 1.2x.
                if (input.keyStates[n + 7] != 0) {
                  canvas.drawFlags = 4096;
                  canvas.setScale(1.2F, 1.2F);
                  canvas.drawRegion(actionSheet, 0, srcY, 70, 43, xp, yp);
                  canvas.drawFlags = 0;
                } else {
                  canvas.drawRegion(actionSheet, 0, srcY, 70, 43, xp, yp);
                }

                yp += 40;
              }
            }

            break;
          }
        case 46:
          {
            Bitmap2 optionBox = imageCache.getImage(42);
            int xpStart = chowRowX;
            int ypStart = chowRowY;
            int xp = xpStart;
            int yp = ypStart;
            for (int option = 0; option < chowOptionCount; option++) {
              // An option counts as focused only once chowChoiceState reaches 80.
              if (chowChoiceState >= 80 && chowPlayer.selection == option) {
                // focused option is drawn enlarged
                canvas.drawFlags = 4096;
                canvas.setScale(1.2F, 1.2F);
                canvas.drawImage(optionBox, xp, yp);

                for (int n = 0; n < 3; n++) {
                  // Offsets are scaled by 1.2 to match the enlarged box. For example, n = 2 gives
                  // 60 * 1.2 = 72, and 16.8 is 14 * 1.2.
                  xp = (int) (xpStart + (n * 24 + 12) * 1.2F);
                  yp = (int) (ypStart + 16.800001F);
                  drawTile(chowOptions[option][n], xp, yp, 0, 0);
                }
                canvas.drawFlags = 0;
              } else {
                canvas.drawImage(optionBox, xp, yp);
                for (int n = 0; n < 3; n++) {
                  xp = xpStart + n * 24 + 12;
                  yp = ypStart + 14;
                  drawTile(chowOptions[option][n], xp, yp, 0, 0);
                }
              }
              // Options sit 115 px apart horizontally.
              xpStart += 115;
              xp = xpStart;
              yp = ypStart;
            }
            break;
          }
        case 47:
          {
            Bitmap2 optionBox = imageCache.getImage(29);
            int xpStart = kongRowX;
            int ypStart = kongRowY;
            int xp = xpStart;
            int yp = ypStart;

            for (int option = 0; option < kongOptionCount; option++) {
              if (kongChoiceState >= 80 && kongPlayer.selection == option) {
                // focused option is drawn enlarged
                canvas.drawFlags = 4096;
                canvas.setScale(1.2F, 1.2F);
                canvas.drawImage(optionBox, xp, yp);

                for (int n = 0; n < 3; n++) {
                  int tileCode = kongOptions[option][n];
                  xp = (int) (xpStart + (n * 24 + 12) * 1.2F);

                  yp = (int) (ypStart + 16.800001F);
                  drawTile(tileCode, xp, yp, 0, 2);
                  // The middle tile is drawn again face up, 10 px higher (12 px, or 4.8 from the
                  // top, when enlarged).
                  if (n == 1) {
                    xp = (int) (xpStart + (n * 24 + 12) * 1.2F);
                    yp = (int) (ypStart + 4.8F);
                    drawTile(kongOptions[option][n], xp, yp, 0, 0);
                  }
                }
                canvas.drawFlags = 0;
              } else {
                canvas.drawImage(optionBox, xp, yp);
                for (int n = 0; n < 3; n++) {
                  int tileCode = kongOptions[option][n];
                  xp = xpStart + n * 24 + 12;
                  yp = ypStart + 14;
                  drawTile(tileCode, xp, yp, 0, 2);
                  if (n == 1) {
                    xp = xpStart + n * 24 + 12;
                    yp = ypStart - 10 + 14;
                    drawTile(kongOptions[option][n], xp, yp, 0, 0);
                  }
                }
              }
              xpStart += 115;
              xp = xpStart;
              yp = ypStart;
            }
            break;
          }
      }
    }
  }

  public final void startLevel(final int openingPhase, final boolean opensMatch) {
    // Fields are assigned after resetState(), so the values passed in are the ones left in place.
    resetState();
    firstHand = opensMatch;
    roundSaved = false;

    addBottomLeftButton();
    sfxPlayer.init();
    // The opening phase goes to roundStartPhase, and the mode field is left unchanged.
    roundStartPhase = openingPhase;
  }

  public final void drawTile(int number, int x, int y, int seat, int decor) {
    // Only tile numbers 1 to 48 are drawn; others draw nothing.
    if (number <= 0 || number > 48) {
      return;
    }

    // The row is picked by seat and decor parity. For example, seat 1 with decor 3 gives index 3.
    int index = (seat << 1) + (decor & 1);

    int[] tileMap = tileColumnX[index];

    // The tens digit picks the image and the ones digit the column. For example, 23 gives image 2
    // and column index 2.
    int xIndex = number % 10 - 1;
    int yIndex = number / 10;
    int w = tileWidths[index];
    int h = tileHeights[index];
    int dx = tileOffsetX[index], dy = tileOffsetY[index];

    y = y + dy;
    x = x + dx;
    // Decor 2 and 3 draw the whole icon image, whatever the tile number.
    if (decor == 3) {
      Bitmap2 icon = tileBackImages[index];
      canvas.drawImage(icon, x, y);
      return;
    }
    if (decor == 2) {
      Bitmap2 icon = tileBackImages[index];
      canvas.drawImage(icon, x, y);
      return;
    }
    Bitmap2 sheet = tileImages[index][yIndex];

    int srcX = tileMap[xIndex];
    canvas.drawRegion(sheet, srcX, 0, w, h, x, y);
  }

  public final void setLayout(int flag) {
    wallState = flag;
    if (flag == 10) {
      lowerWallStart = 0;
      lowerWallEnd = 0;
      upperWallStart = 14;
      upperWallEnd = 14;
    } else {
      lowerWallStart = 0;
      lowerWallEnd = 14;
      upperWallStart = 0;
      upperWallEnd = 14;
    }

    // upperWallX and lowerWallX need at least 16 entries. Both are centred on a 238 px row with a 17
    // px step. For example, width 480 gives upperWallX[0] = 113 and lowerWallX[0] = 129.
    for (int i = 0; i < 16; i++) {
      upperWallX[i] =
          (((Painter.viewWidth - 238) >> 1) - 8) + i * 17;
      lowerWallX[i] =
          (((Painter.viewWidth - 238) >> 1) + 8) + i * 17;
    }
    activeIndex = MahjongAi.currentSeat;
  }

    /**
     * A frame runs in a fixed order: timing, touch-to-key mapping, release handling, key polling,
     * game update, drawing, then banner handling. The update sees input gathered earlier in the
     * same frame.
     */
    @Override
    public final void onDrawFrame(GL10 gl) {
        // While destroyed is set the frame does nothing at all, not even the timing update.
        if (destroyed)
            return;

        Config config = timer;
        long currentTime = System.currentTimeMillis();
        Config.now = currentTime;
        // Config.ticks advances at most once per frame, however long the gap since lastTick was.
        if (currentTime - Config.lastTick > Config.tickInterval) {
            Config.ticks++;
            Config.lastTick = currentTime;
        }
        int frames = config.frameCount + 1;
        config.frameCount = frames;
        // fps is the frame count of the last window of at least 1000 ms, for example 30 frames in
        // 1003 ms gives 30.
        if (currentTime - config.fpsStart >= 1000L) {
            config.fps = frames;
            config.frameCount = 0;
            config.fpsStart = currentTime;
        }
        // Timing is still updated when the rest of the frame is skipped. FileStore and drawing only
        // run in runState 2 while no other draw is in progress.
        if (Painter.drawing || runState != 2) {
            return;
        }

        float touchY;
        float touchX;
        SpriteSlot point;
        MenuItem button;
        int buttonFlags;

        int pointIndex = 0;

        FileStore fileStore = input;
        // Every touch point is tested against every button. A point counts only when its flags
        // have bit 0 or bit 2 set (mask 5), and a button only when bit 31 is set.
        while (pointIndex < fileStore.pointCount) {
            point = fileStore.points[pointIndex];

            touchX = point.x;
            touchY = point.y;
            int pointFlags = point.flags;

            int buttonIndex = 0;
            while (buttonIndex < fileStore.buttonCount) {
                button = fileStore.buttons[buttonIndex];

                buttonFlags = button.flags;
                if (((buttonFlags & 0x80000000) != 0) && ((pointFlags & 5) != 0)) {
                    float left = button.x;
                    float top = button.y;
                    float right = left + button.width;
                    float bottom = top + button.height;
                    boolean hit = false;
                    // Bit 0x1000000 marks a direction pad. Hit boxes include the left and top
                    // edges and exclude the right and bottom edges.
                    if ((buttonFlags & 0x1000000) != 0) {
                        if (touchX >= left && touchY >= top && touchX < right && touchY < bottom) {
                            hit = true;

                        }
                        if (hit) {
                            button.touchX = touchX;
                            // The four direction keys are cleared first so that only the keys for
                            // the current sector stay pressed. Touches above the centre press 19,
                            // below press 20, left press 21 and right press 22.
                            fileStore.keyStates[19] = 0;
                            fileStore.keyStates[20] = 0;
                            fileStore.keyStates[21] = 0;
                            fileStore.keyStates[22] = 0;
                            // The low three bits become 1 and all other button flags are kept.
                            button.flags = (buttonFlags & ~0x7) | 0x1;
                            // Direction pad: the angle of the touch around the pad centre
                            // selects one of eight directions and presses the matching keys.
                            float midX = left + button.width / 2;
                            float midY = top + button.height / 2;
                            float dx = touchX - midX;
                            float dy = touchY - midY;
                            float len = (float) Math.sqrt((dx * dx + dy * dy));
                            // A touch exactly on the pad centre gives len 0, so nx and ny are NaN.
                            // Every sector test below is then false, and the else branch picks
                            // direction 1 and key 19.
                            float invLen = 1.0F / len;
                            float nx = dx * invLen;
                            float ny = dy * invLen;
                            // Both square roots are 1, so this is acos(-ny), the angle from the
                            // negative y direction, converted to degrees by 57.2958. A touch
                            // straight to the right (nx 1, ny 0) gives 90, direction 3 and key 22.
                            float angleDeg = (float) ((float) Math
                                    .acos((double) (nx * 0.0F + ny * -1.0F) / (float) Math.sqrt(1.0F)
                                            * (float) Math.sqrt(ny * ny + nx * nx))
                                    * 57.2958);
                            // acos only yields 0 to 180, so touches left of centre are mirrored.
                            // nx -1 gives 90, which becomes 270, direction 7 and key 21.
                            if (nx < 0.0F) {
                                angleDeg = 360 - angleDeg;
                            }
                            button.direction = 0;
                            // The sectors are 45 degrees wide and centred on multiples of 45.
                            // Diagonal sectors press two keys. The sector around 0 (337.5 up to
                            // 22.5) is handled by the final else.
                            if (angleDeg >= 22.5F && angleDeg < 67.5F) {
                                button.direction = 0x2;
                                fileStore.setKey((byte) 0x1, 22);
                                fileStore.setKey((byte) 0x1, 19);
                            } else if (angleDeg >= 67.5F && angleDeg < 112.5) {
                                button.direction = 0x3;
                                fileStore.setKey((byte) 0x1, 22);
                            } else if (angleDeg >= 112.5F && angleDeg < 157.5) {
                                button.direction = 0x4;
                                fileStore.setKey((byte) 0x1, 22);
                                fileStore.setKey((byte) 0x1, 20);
                            } else if (angleDeg >= 157.5F && angleDeg < 202.5) {
                                button.direction = 0x5;
                                fileStore.setKey((byte) 0x1, 20);
                            } else if (angleDeg >= 202.5F && angleDeg < 247.5) {
                                button.direction = 0x6;
                                fileStore.setKey((byte) 0x1, 21);
                                fileStore.setKey((byte) 0x1, 20);
                            } else if (angleDeg >= 247.5F && angleDeg < 292.5) {
                                button.direction = 0x7;
                                fileStore.setKey((byte) 0x1, 21);
                            } else if (angleDeg >= 292.5F && angleDeg < 337.5) {
                                button.direction = 0x8;
                                fileStore.setKey((byte) 0x1, 21);
                                fileStore.setKey((byte) 0x1, 19);
                            } else {
                                button.direction = 0x1;
                                fileStore.setKey((byte) 0x1, 19);
                            }
                        }
                    } else {

                        if (touchX >= left && touchY >= top && touchX < right && touchY < bottom) {
                            hit = true;
                        }
                        // Ordinary buttons press their own keyCode, so two overlapping buttons can
                        // both fire from one touch.
                        if (hit) {
                            button.touchX = touchX;
                            button.flags = (buttonFlags & ~0x7) | 0x1;
                            fileStore.setKey((byte) 0x1, button.keyCode);
                        }
                    }
                }
                ++buttonIndex;
            }
            // The point is taken once: a finger that rests presses no button that a new screen
            // puts under it, and the keys it pressed stay down until it lifts.
            point.flags = 0;
            ++pointIndex;
        }

        // Released keys are cleared and flagged as released events.
        int keyIndex = 127;
        while (keyIndex >= 0) {

            int[] keyStates = fileStore.keyStates;
            if ((keyStates[keyIndex] & 0x2) != 0x0) {

                keyStates[keyIndex] = 0x0;
                fileStore.keyEvents[keyIndex] |= 0x4000;
            }
            --keyIndex;
        }

        FileStore store = input;

        long ts = Config.now;

        // Slots 0 to 54 are polled with one shared timestamp: 29 slots written out here and 26
        // more in the loop below. FileStore.keyCodes needs at least 55 entries.
        int key0 = 0;
        int state0 = store.readKey(FileStore.keyCodes[key0]);
        store.updateKey(ts, 0x0, state0);
        int key1 = 0x1;
        int state1 = store.readKey(FileStore.keyCodes[key1]);
        store.updateKey(ts, key1, state1);
        int key2 = 0x2;
        int state2 = store.readKey(FileStore.keyCodes[key2]);
        store.updateKey(ts, key2, state2);
        int key3 = 0x3;
        int state3 = store.readKey(FileStore.keyCodes[key3]);
        store.updateKey(ts, key3, state3);
        int key4 = 0x4;
        int state4 = store.readKey(FileStore.keyCodes[key4]);
        store.updateKey(ts, key4, state4);
        int key5 = 0x5;
        int state5 = store.readKey(FileStore.keyCodes[key5]);
        store.updateKey(ts, key5, state5);
        int key6 = 0x6;
        int state6 = store.readKey(FileStore.keyCodes[key6]);
        store.updateKey(ts, key6, state6);
        int key7 = 0x7;
        int state7 = store.readKey(FileStore.keyCodes[key7]);
        store.updateKey(ts, key7, state7);
        int key8 = 0x8;
        int state8 = store.readKey(FileStore.keyCodes[key8]);
        store.updateKey(ts, key8, state8);
        int key9 = 0x9;
        int state9 = store.readKey(FileStore.keyCodes[key9]);
        store.updateKey(ts, key9, state9);
        int key10 = 0xa;
        int state10 = store.readKey(FileStore.keyCodes[key10]);
        store.updateKey(ts, key10, state10);
        int key11 = 0xb;
        int state11 = store.readKey(FileStore.keyCodes[key11]);
        store.updateKey(ts, key11, state11);
        int key12 = 0xc;
        int state12 = store.readKey(FileStore.keyCodes[key12]);
        store.updateKey(ts, key12, state12);
        int key13 = 0xd;
        int state13 = store.readKey(FileStore.keyCodes[key13]);
        store.updateKey(ts, key13, state13);
        int key14 = 0xe;
        int state14 = store.readKey(FileStore.keyCodes[key14]);
        store.updateKey(ts, key14, state14);
        int key15 = 0xf;
        int state15 = store.readKey(FileStore.keyCodes[key15]);
        store.updateKey(ts, key15, state15);
        int key16 = 0x10;
        int state16 = store.readKey(FileStore.keyCodes[key16]);
        store.updateKey(ts, key16, state16);
        int key17 = 0x11;
        int state17 = store.readKey(FileStore.keyCodes[key17]);
        store.updateKey(ts, key17, state17);
        int key18 = 0x12;
        int state18 = store.readKey(FileStore.keyCodes[key18]);
        store.updateKey(ts, key18, state18);
        int key19 = 0x13;
        int state19 = store.readKey(FileStore.keyCodes[key19]);
        store.updateKey(ts, key19, state19);
        int key20 = 0x14;
        int state20 = store.readKey(FileStore.keyCodes[key20]);
        store.updateKey(ts, key20, state20);
        int key21 = 0x15;
        int state21 = store.readKey(FileStore.keyCodes[key21]);
        store.updateKey(ts, key21, state21);
        int key22 = 0x16;
        int state22 = store.readKey(FileStore.keyCodes[key22]);
        store.updateKey(ts, key22, state22);
        int key23 = 0x17;
        int state23 = store.readKey(FileStore.keyCodes[key23]);
        store.updateKey(ts, key23, state23);
        int key24 = 0x18;
        int state24 = store.readKey(FileStore.keyCodes[key24]);
        store.updateKey(ts, key24, state24);
        int key25 = 0x19;
        int state25 = store.readKey(FileStore.keyCodes[key25]);
        store.updateKey(ts, key25, state25);
        int key26 = 0x1a;
        int state26 = store.readKey(FileStore.keyCodes[key26]);
        store.updateKey(ts, key26, state26);
        int key27 = 0x1b;
        int state27 = store.readKey(FileStore.keyCodes[key27]);
        store.updateKey(ts, key27, state27);
        int key28 = 0x1c;
        int state28 = store.readKey(FileStore.keyCodes[key28]);
        store.updateKey(ts, key28, state28);
        int offset = 0;
        while (offset < 26) {
            int key = offset + 0x1d;
            int state = store.readKey(FileStore.keyCodes[key]);

            store.updateKey(ts, key, state);
            ++offset;
        }

        // The flag is checked again after the updates, so drawing is skipped if it is set by the
        // time they finish.
        updateSprites();
        updateScreen();

        if (destroyed) {
            return;
        }

        Painter painter = canvas;
        painter.gl = gl;
        // Painter.drawing stays true until the block below clears it. While it is set, later
        // frames return before handling input.
        Painter.drawing = true;
        painter.drawCount = 0;
        gl.glLoadIdentity();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);

        drawFrame();

        if (drawPass == 1) {
            drawPass = 2;
        }

        Painter endPainter = canvas;
        GL10 painterGl = endPainter.gl;
        if (painterGl != null) {
            // These are GL_VERTEX_ARRAY, GL_TEXTURE_COORD_ARRAY and GL_BLEND, undoing the state
            // enabled before drawFrame. Painter.drawing is cleared only when the painter holds a
            // GL handle.
            painterGl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            endPainter.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            endPainter.gl.glDisable(GL10.GL_BLEND);
            Painter.drawing = false;
        }

        if (networkState == 0)
            return;

        bannerAreaHeight = adController.bannerHeight;

        currentTime = System.currentTimeMillis();

        // The elapsed seconds are taken modulo 60, so this holds for seconds 11 to 59 of each
        // minute. 15 s passes but 65 s does not, because 65 % 60 = 5. The check time is reset only
        // when no promo is showing.
        if (((currentTime - lastBannerCheck) / 1000) % 60 > 10) {
            AdController ads = adController;
            boolean promoShowing = ads.started && ads.promoVisible;

            if (!promoShowing) {
                if (ads.bannerState < 3 && !bannerSuppressed) {
                    ads.showBannerAsync();
                    canvas.setBannerHeight(bannerAreaHeight);
                } else {
                    ads.hideBannerAsync();
                    canvas.setBannerHeight(0);
                }

                lastBannerCheck = System.currentTimeMillis();
            }
        }

        AdController adState = adController;
        boolean bannerActive = adState.started && adState.adsEnabled
                && adState.bannerState != 0 && adState.bannerVisible;

        if (bannerActive) {
            // Sustained low frame rate hides the banner for good.
            if (timer.fps < 8) {
                ++slowFrames;
            }

            if (slowFrames > 30) {
                lowFrameRate = true;
                slowFrames = 0;
            }

            // bannerSuppressed is recomputed here every frame while a banner is active and also gates the
            // periodic show above.
            bannerSuppressed = false;
            if (lowFrameRate) {
                bannerSuppressed = true;
            }

            AdController banner = adController;
            // bannerState values below 3 keep the banner area; 3 or more hides it.
            if (banner.bannerState < 3 && !bannerSuppressed) {
                canvas.setBannerHeight(bannerAreaHeight);
            } else {
                banner.hideBannerAsync();
                canvas.setBannerHeight(0);
            }
        } else {

            canvas.setBannerHeight(0);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        this.game.screenWidth = width;
        this.game.screenHeight = height;

        Painter.screenWidth = width;
        Painter.screenHeight = height;

        SangoMj16v2 current = this.game;
        int surfaceWidth = current.screenWidth;
        int surfaceHeight = current.screenHeight;
        Painter.setupView(gl, surfaceWidth, surfaceHeight, 480, 320);
        Painter.offsetX = 0;
        Painter.offsetY = 0;
        Painter.viewWidth = 480;
        Painter.viewHeight = 320;
        Painter.scaleX = (float) 480 / Painter.screenWidth;
        Painter.scaleY = (float) 320 / Painter.screenHeight;
        // Banner handling mirrors the end of onDrawFrame, and any exception it throws is ignored.
        try {
            if (adController == null)
                return;

            Painter painter = canvas;
            painter.setBannerHeight(0);

            AdController ads = adController;
            if (ads.started && ads.adsEnabled && ads.bannerState != 0 && ads.bannerVisible) {
                if (ads.bannerState < 3) {
                    painter.setBannerHeight(bannerAreaHeight);
                    return;
                }

                ads.hideBannerAsync();
                painter = canvas;
            }

            painter.setBannerHeight(0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {

        canvas.gl = gl;

        Painter painter = canvas;

        painter.textureCache = textureCache;

        Painter.textPaint = null;
        Painter.textPaint = new Paint();
        Painter.textPaint.setTextSize(20);
        Painter.textPaint.setAntiAlias(true);
        Painter.textPaint.setTextAlign(Paint.Align.LEFT);
        Painter.textPaint.setStyle(Paint.Style.FILL);

        painter.textBounds = null;
        painter.textBounds = new Rect();

        new Rect();
        new RectF();

        Painter.bitmapPaint = null;
        Painter.bitmapPaint = new Paint();
        Painter.bitmapPaint.setARGB(255, 255, 255, 255);
        Painter.bitmapPaint.setAntiAlias(true);
        Painter.bitmapPaint.setFilterBitmap(true);

        Painter.textColor = 0xFF000000;

        Painter.textPaint.getTextBounds("A", 0, 1, painter.textBounds);
        Painter.textPaint.getTextBounds("\u6e2c", 0, 1, painter.textBounds);

        Painter.offsetX = 0;
        Painter.offsetY = 0;
        Painter.drawLayer = 0;
        Painter.drawing = false;

        Painter.screenWidth = this.game.screenWidth;

        Painter.screenHeight = this.game.screenHeight;


        StringBuilder builder = new StringBuilder("480,320real wh:");
        String message = builder
                .append(Painter.screenWidth)
                .append(",")
                .append(Painter.screenHeight)
                .toString();
        Log.d("", message);

        Painter.viewWidth = 480;
        Painter.viewHeight = 320;
        Painter.scaleToWidth = true;
        Painter.scaleToHeight = true;

        // These are standard GL enums: fastest perspective hint, smooth shading, depth test,
        // dithering and lighting off, 2D textures on, blending off until a frame enables it, and
        // source-alpha blending.
        painter.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        painter.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        painter.gl.glShadeModel(GL10.GL_SMOOTH);
        painter.gl.glDisable(GL10.GL_DEPTH_TEST);
        painter.gl.glDisable(GL10.GL_DITHER);
        painter.gl.glDisable(GL10.GL_LIGHTING);
        painter.gl.glEnable(GL10.GL_TEXTURE_2D);
        painter.gl.glDisable(GL10.GL_BLEND);
        painter.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        painter.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        painter.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        painter.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        painter.gl.glGetString(GL10.GL_VERSION);

        String extensions = painter.gl.glGetString(GL10.GL_EXTENSIONS).toString();
        if (extensions.contains("GL_OES_vertex_buffer_object")) {
            Log.d("", "SupportVBO");
        }

        // Four bytes per float, direct and in native order, as GL client arrays need. The
        // byteBuffer field is reused, so only the float views keep the first buffer.
        painter.byteBuffer = ByteBuffer.allocateDirect(painter.vertices.length * 4);
        painter.byteBuffer.order(ByteOrder.nativeOrder());

        painter.vertexBuffer = painter.byteBuffer.asFloatBuffer();
        painter.byteBuffer = ByteBuffer.allocateDirect(painter.texCoords.length * 4);

        painter.byteBuffer.order(ByteOrder.nativeOrder());
        painter.texCoordBuffer = painter.byteBuffer.asFloatBuffer();
        painter.activeVertexBuffer = painter.vertexBuffer;
        painter.activeTexCoordBuffer = painter.texCoordBuffer;
        // The surface size is set to the design size here. GLSurfaceView calls onSurfaceChanged
        // afterwards with the real size.
        Painter.screenWidth = 480;
        Painter.screenHeight = 320;
        Painter.setupView(painter.gl, 480, 320, 480, 320);

        Painter.offsetX = 0;
        Painter.offsetY = 0;
        Painter.viewWidth = 480;
        Painter.viewHeight = 320;
        Painter.scaleX = (float) 480 / Painter.screenWidth;
        Painter.scaleY = (float) 320 / Painter.screenHeight;

        if (runState == 1) {
            setRunState(2);
            // timerStarted ensures a single 34 ms timer per renderer, even when the surface is
            // created again.
            if (!timerStarted) {
                timerStarted = true;
                Timer renderTimer = new Timer();
                RenderTimerTask task = new RenderTimerTask(this);
                renderTimer.schedule(task, 0, 34);
            }
        }
    }

    // Lays out the volume slider and the option buttons around the centred panel image.
    public final void setupButtons() {
        this.settingsState = 0;
        this.savedSoundOn = soundOn;
        this.savedLevel = GameConfig.level;
        // Stream 3 is the music stream. The slider runs 0 to 240 px. With a maximum of 15 the step
        // is 16, so volume 7 puts the knob at 112, and full volume always gives 240.
        this.savedVolume = SangoMj16v2.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = SangoMj16v2.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int step = 241 / maxVolume;
        this.volumeStep = step;
        this.sliderOffset = this.savedVolume >= maxVolume ? 240 : this.savedVolume * step;

        Bitmap2 panel = imageCache.getImage(120);
        this.settingsX = (Painter.viewWidth - panel.getWidth()) / 2;
        this.settingsY = (Painter.viewHeight - panel.getHeight()) / 2;

        MenuItem item = new MenuItem();
        // Existing buttons are dropped so repeated calls do not stack hit areas.
        input.clearButtons();

        FileStore buttonStore = input;

        int left = this.settingsX;
        int top = this.settingsY;

        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 29;
        // Hit areas are larger than their images and offset from them. Here the image is at (45,
        // 215) and the 130x60 area starts 25 px left of it and 10 px above.
        item.x = left + 45 - 25;
        item.y = top + 215 - 10;
        item.width = 130;
        item.height = 60;
        item.imageScale = 100;
        item.imageId = 62;
        item.imageX = left + 45;
        item.imageY = top + 215;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 30;
        // This works out to left + 272, with the image 25 px further right.
        item.x = left + 397 - 55 - 45 - 25;
        item.y = top + 215 - 10;
        item.width = 130;
        item.height = 60;
        item.imageScale = 100;
        item.imageId = 64;
        item.imageX = left + 397 - 55 - 45;
        item.imageY = top + 215;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        // Key codes 29 to 33 fall inside the slots polled by the loop in onDrawFrame.
        item.keyCode = 31;
        item.x = left + 88;
        item.y = top + 84 - 10;
        item.width = 125;
        item.height = 50;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 32;
        item.x = left + 215;
        item.y = top + 84 - 10;
        item.width = 125;
        item.height = 50;
        buttonStore.addButton(item);
        item.reset();
        item.flags = 0x80000000;
        item.keyCode = 33;
        // The knob's hit area follows the volume, centred on the knob image at 70 to 310 px from
        // the panel's left edge.
        item.x = left + 70 + sliderOffset - 30;
        item.y = top + 173 - 30;
        item.width = 60;
        item.height = 60;
        item.imageScale = 100;
        item.imageId = 60;
        item.imageX = left + 70 + sliderOffset;
        item.imageY = top + 173;
        buttonStore.addButton(item);
    }

    /**
     * playerCount must not exceed players.length (4), and labelTexts must be non-null.
     */
    public final void endHand(int howEnded) {
        pendingState = howEnded;

        int seat = 0;

        // The first seat whose status has bit 0x1000000 becomes currentSeat. If no seat has it,
        // currentSeat keeps its old value.
        while (seat < playerCount) {
            if ((players[seat].hand.seatFlags & 0x1000000) != 0) {
                currentSeat = seat;
                break;
            }
            ++seat;
        }
        lastIndex = 0;
        animTicks = 0;
        focusedButton = null;
        int index = labelTexts.length;
        while (true) {
            --index;
            if (index < 0) {
                break;
            }
            labelTexts[index] = null;
        }
        pendingText = null;
        rotation = 0;
    }

	public final void drawCharacterSelect() {
		scrollBackground();
		int dx = (Painter.viewWidth - 84) / 2;
		// At selectionState 30 and up the lower carousel is not drawn, so the board rises 15 px.
		int dy = selectionState >= 30 ? 80 - 15 : 80;
		if (playMode == 0) {
			messageBox.drawWindow(dx, dy, 7, 7, 3, 0);
			if (pickCount > 0) {
				// Slots hold 1-based sprite indices; 0 marks an empty slot.
				Button pickFace = characters[picks[0]-1].portrait;
				pickFace.frame = 8;
				ShadeHelper.apply(pickFace);
				dy += 84;
				drawObject(pickFace, dx + 42, dy - 2);
				messageBox.drawWindow(dx, dy, 7, 2, 3, 0);
				final Bitmap2 nameLabel = imageCache.getImage(characters[picks[0]-1].avatarId+228);
				canvas.drawImage(nameLabel, dx + (84 - nameLabel.getWidth()) / 2, dy + 6);
			}
		} else {
			// Four smaller slots side by side.
			dx = (Painter.viewWidth - 256 + 4) / 2;
			for (int slot = 0; slot < 4; slot++, dx += 64) {
				messageBox.drawWindow(dx, dy, 5, 5, 3, 0);
				if (picks[slot] > 0) {
					Button pickFace = characters[picks[slot]-1].portrait;
					pickFace.frame = 8;
					ShadeHelper.apply(pickFace);
					// dy drops for the name box and is restored so every slot starts on the same
					// row.
					dy += 60;
					drawObject(pickFace, dx + 32, dy - 2);
					messageBox.drawWindow(dx, dy, 5, 2, 3, 0);
					final Bitmap2 nameLabel = imageCache.getImage(characters[picks[slot]-1].avatarId+228);
					canvas.drawImage(nameLabel, dx + (64 - nameLabel.getWidth()) / 2, dy + 6);
					dy -= 60;
				}
			}
		}

		Bitmap2 titleImage = imageCache.getImage(60);
		if (titleImage != null) {
			int width = titleImage.getWidth();
			int height = titleImage.getHeight();
			// Centres the title, e.g. width 201 on a 480-px screen gives x 139.
			final int titleX = (width + Painter.viewWidth) / 2 - width;

			// Title panel centred at the top.
			canvas.drawImage(titleImage, titleX, 10);

			// Caption centred on the title panel.
			Bitmap2 captionImage = imageCache.getImage(61);
			if (pickCount >= 1 && playMode == 1) {
				captionImage = imageCache.getImage(62);
			}
			if (captionImage != null) {
				int subW = captionImage.getWidth();
				int subH = captionImage.getHeight();
				// Shift binds looser than minus, so this halves the size difference.
				canvas.drawImage(captionImage, titleX + (width - subW >> 1), 10 + (height - subH >> 1));
			}
		}

		if (selectionState < 30) {
			final Bitmap2 bandTile = imageCache.getImage(70);
			int y = Painter.viewHeight - 130;
			int bandY = y + 9;
			// One extra 16-px tile covers the remainder when the width is not a multiple of 16.
			for (int i = 0, x2 = 0; i < Painter.viewWidth / 16 + 1; i++, x2 += 16) {
				canvas.drawImage(bandTile, x2, bandY);
			}

			final int[] offsets = {-2, -1, 0, 1, 2};
			int drawY = y + 70;
			for (int pos = 0; pos < offsets.length; pos++, drawY = y + 70) {
				// Cards sit 70 px apart around the screen centre and slide left by carouselOffset *
				// carouselStep while scrolling.
				int drawX = Painter.viewWidth / 2 + offsets[pos] * 70 - carouselOffset * carouselStep;
				// Adding characterCount - 2 keeps the index non-negative for offsets down to -2; the
				// last two sprites never appear here. With 10 sprites, centre 0 and offset -2
				// gives 6. characterCount must exceed 2.
				final int cardIndex = (characterCount - 2 + centerIndex + offsets[pos]) % (characterCount - 2);
				Button card = characters[cardIndex].portrait;
				card.frame = 0;
				ShadeHelper.apply(card);
				// Only the centre card goes through drawObject; the others are composed inline
				// from their .chr data.
				if (pos == 2) {
					drawObject(card, drawX, drawY);
				} else {
					drawX += card.x;
					drawY += card.y;
					final int spriteId = card.shapeId;
					// Ids above 1000 are character sprites; the character id is cached at slot id
					// + 128.
					if (spriteId > 1000) {
						final ResourceLoader charLoader = imageCache;
						final int charId = spriteId - 1000;
						final byte pose = card.pose;
						final int flip = card.flags;
						CharData charData;
						if (charId > 0) {
							final int cacheSlot = charId + 128;
							final CharData[] charCache = ResourceLoader.charCache;
							charData = charCache[cacheSlot];
							if (charData == null) {
								final String path = ResourceLoader.pathBuilder.delete(0, 16).append("/pak/").append(charId).append(".chr").toString();
								final byte[] data = FileStore.readFile(path);
								if (data == null) {
									charData = null;
								} else {
									charData = new CharData();
									// The .chr header keeps the entry count at byte 10; the
									// entries follow from byte 11 at 8 bytes each, read as four
									// shorts.
									charData.entryData = new short[(charData.count = data[10]) * 4];
									for (int entry = 0; entry < charData.count; entry++) {
										final short[] entries = charData.entryData;
										final int base = entry * 4;
										final int src = entry * 8 + 11;
										entries[base] = FileStore.readShort(src, data);
										charData.entryData[base + 1] = FileStore.readShort(src + 2, data);
										charData.entryData[base + 2] = FileStore.readShort(src + 4, data);
										charData.entryData[base + 3] = FileStore.readShort(src + 6, data);
									}
									// The pose table starts right after the entries, e.g. 3
									// entries put it at byte 35.
									int offset = charData.count * 8 + 11;
									final byte countByte = data[offset];
									if (countByte <= 0) {
										data[offset] = countByte;
									}
									// Reads the pose count as an unsigned byte, so a stored -2
									// gives 254 poses.
									final int poseCount = data[offset] + 256 & 0xff;
									charData.groupCount = poseCount;
									offset++;
									charData.frameIds = new short[poseCount][];
									charData.offsetX = new short[poseCount][];
									charData.offsetY = new short[poseCount][];
									for (int p = 0; p < charData.groupCount; p++) {
										// Part counts are signed bytes, so a pose holds at most
										// 127 parts.
										final byte partCount = data[offset];
										final short[] ids = charData.frameIds[p] = new short[partCount];
										final short[] xs = charData.offsetX[p] = new short[partCount];
										final short[] ys = charData.offsetY[p] = new short[partCount];
										offset++;
										// Each part takes 6 bytes: frame id, x offset, y offset.
										for (int part = 0; part < partCount; part++) {
											ids[part] = FileStore.readShort(offset, data);
											offset += 2;
											xs[part] = FileStore.readShort(offset, data);
											offset += 2;
											ys[part] = FileStore.readShort(offset, data);
											offset += 2;
										}
									}
									final short imageSize = FileStore.readShort(offset, data);
									offset += 2;
									// The palette is rewritten in this copy, so the loaded file
									// bytes keep their colours.
									final byte[] png = new byte[imageSize];
									System.arraycopy(data, offset, png, 0, imageSize);
									Bitmap2 sheet;
									if (imageSize > 1) {
										// The CRC-32 table is built once and shared through
										// PngUtil.
										if (PngUtil.crcTable == null) {
											PngUtil.crcTable = new long[256];
											for (int n = 0; n < 256; n++) {
												long c = n;
												for (int bit = 0; bit < 8; bit++) {
													if ((c & 1L) == 1L) {
														c = c >> 1 ^ 0xedb88320L;
													} else {
														c >>= 1;
													}
												}
												PngUtil.crcTable[n] = c;
											}
										}
										// Find the palette chunk tag.
										final String[] paletteTag = {"50", "4c", "54", "45"};
										int at = 0;
										while (true) {
											if (at >= imageSize) {
												at = 0;
												break;
											}
											if (Integer.toHexString(png[at]).equals(paletteTag[0])
													&& Integer.toHexString(png[at + 1]).equals(paletteTag[1])
													&& Integer.toHexString(png[at + 2]).equals(paletteTag[2])
													&& Integer.toHexString(png[at + 3]).equals(paletteTag[3])) {
												break;
											}
											at++;
										}
										// Step back from the chunk type to its 4-byte big-endian
										// length; length / 3 gives the palette entries, e.g. 768
										// bytes gives 256 colours.
										at -= 4;
										final int colorCount = (png[at] << 24 & ~0xffffff | png[at + 1] << 16 & 0xff0000
												| png[at + 2] << 8 & 0xff00 | png[at + 3] & 0xff) / 3;
										final int[] colors = new int[colorCount];
										// Colour data starts 8 bytes after the length field, past
										// the length and type.
										int out = at + 8;
										int read = out;
										for (int c = 0; c < colorCount; c++) {
											final int red = (png[read + 0] & 0xff) << 16;
											colors[c] = (png[read + 1] & 0xff) << 8 | red | png[read + 2] & 0xff;
											read += 3;
										}
										// Turn the palette to grey.
										for (int c = 0; c < colorCount; c++) {
											final int rgb = colors[c];
											// Weights of 30, 59 and 11 per hundred for red, green
											// and blue make the grey level.
											final int gray = ColorUtil.combine((rgb & 0xff0000) >> 16, 30, 100,
													ColorUtil.combine((rgb & 0xff00) >> 8, 59, 100, (rgb & 0xff) * 11 / 100));
											final int grayRgb = gray | (gray << 16 | gray << 8);
											int green = (0xff00 & grayRgb) >> 8;
											int blue = grayRgb & 0xff;
											int red = (0xff0000 & grayRgb) >> 16;
											// Each channel is held to 255 so it fits its byte.
											if (red >= 255) {
												red = 255;
											}
											if (green >= 255) {
												green = 255;
											}
											colors[c] = red << 16 | green << 8 | (blue >= 255 ? 255 : blue);
										}
										for (int c = 0; c < colorCount; c++) {
											final int rgb = colors[c];
											png[out] = (byte) (rgb >> 16);
											png[out + 1] = (byte) (rgb >> 8);
											png[out + 2] = (byte) rgb;
											out += 3;
										}
										// Recompute the chunk's CRC.
										at += 4;
										final int end = colorCount * 3 + (at + 4);
										long crc = 4294967295L;
										for (; at < end; at++) {
											crc = crc >> 8 ^ PngUtil.crcTable[(int) ((png[at] ^ crc) & 0xffL)];
										}
										final int crcValue = (int) (crc ^ 0xffffffffL);
										// The new CRC is written big-endian straight after the
										// palette data, where out now points; a decoder that
										// checks CRCs would reject the altered chunk without it.
										png[out + 0] = (byte) (crcValue >> 24 & 0xff);
										png[out + 1] = (byte) (crcValue >> 16 & 0xff);
										png[out + 2] = (byte) (crcValue >> 8 & 0xff);
										out += 3;
										png[out] = (byte) (crcValue & 0xff);
										sheet = new Bitmap2(png, 0, imageSize);
									} else {
										sheet = null;
									}
									charData.image = sheet;
									if (sheet != null) {
										sheet.getWidth();
										charData.image.getHeight();
									}
									// The set is cached once parsed whole, so a file that fails
									// is parsed again rather than drawn half-built.
									charCache[cacheSlot] = charData;
								}
							}
						} else {
							charData = null;
						}
						if (charData != null) {
							final short[] entries = charData.entryData;
							final short[] partIds = charData.frameIds[pose];
							final short[] partX = charData.offsetX[pose];
							final short[] partY = charData.offsetY[pose];

							for (int part = 0; part < partIds.length; part++) {
								// Ids of 128 and up name a separate image at id + 384; lower ids
								// pick a 4-short row of the entry table, and id 0 draws nothing.
								final int partId = FileStore.toUnsigned(partIds[part]);
								if (partId >= 128) {
									final short partOffX = partX[part];
									final short partOffY = partY[part];
									final int imageId = partId + 384;
									final Bitmap2 partImage = charLoader.getImage(imageId);
									if (flip == 1) {
										final int partWidth = partImage.getWidth();
										charLoader.screen.drawRegion(partImage, 0, 0, partWidth, partImage.getHeight(), drawX - (partWidth + partOffX), drawY + partOffY, flip);
									} else if (flip != 0) {
										charLoader.screen.drawRegion(partImage, 0, 0, partImage.getWidth(), partImage.getHeight(), drawX + partOffX, drawY + partOffY, flip);
									} else {
										charLoader.screen.drawImage(partImage, drawX + partOffX, drawY + partOffY);
									}
								} else {
									final int entry = FileStore.toUnsigned(partIds[part]) << 2;
									if (entry > 0) {
										final short srcX = entries[0 + entry];
										final short srcY = entries[1 + entry];
										final int srcW = FileStore.toUnsigned(entries[2 + entry]);
										final int srcH = FileStore.toUnsigned(entries[3 + entry]);
										int offX = partX[part];
										final short offY = partY[part];
										if (flip == 1) {
											// Mirrors the part around the anchor, e.g. offset 5
											// with width 20 becomes -25.
											offX = -(offX + srcW);
										}
										charLoader.screen.drawRegion(charData.image, srcX, srcY, srcW, srcH, drawX + offX, drawY + offY, flip);
									}
								}
							}
						}
					}
				}
			}

			// Arrows at both edges, animated while scrolling.
			int arrowFrame = carouselOffset > 0 ? Config.ticks & 3 : 0;
			final Bitmap2 leftArrow = imageCache.getImage(71);
			canvas.drawFrame(leftArrow, arrowFrame, 17, 89, 0, y);
			final Bitmap2 rightArrow = imageCache.getImage(72);
			canvas.drawFrame(rightArrow, arrowFrame, 17, 89, Painter.viewWidth - 16, y);

			int labelX = (Painter.viewWidth - 48) / 2;
			int labelY = y + 90;
			{
				final Bitmap2 label = imageCache.getImage(characters[centerIndex].avatarId+228);
				canvas.drawImage(label, labelX + (48 - label.getWidth()) / 2, labelY);
			}
			drawArrow(labelX - 12, labelY, 2);
			drawArrow(labelX + 48, labelY, 3);
		}
	}

	public final void resetSelection() {
		this.addCarouselButtons();
		for (int i = 0; i < this.picks.length; i++) {
			this.picks[i] = 0;
		}
		this.pickCount = 0;
		this.selectionState = 0;
	}

	public final void drawButton(final int x, final int y, final int index, final int flags) {
		if ((flags & 0x4) != 0x0 && index >= 0) {
			canvas.drawImage(imageCache.getImage(57), x + 110, y + 8);
			// Flag 4 shows player 0's saved value for this index beside the button.
			drawNumber(x + 110 + 70, y + 8 + 3, this.players[0].profile.stageResults[index], 2, 2);
		}

		final Bitmap2 img = imageCache.getImage(60);
		if (img != null) {
			canvas.drawImage(img, x, y);
			if ((flags & 1) != 0x0) {
				// Flag 1 draws character 19 in place of the index.
				imageCache.drawChar(18, 19, x, y - 2, 0);
			} else {
				imageCache.drawChar(18, index, x, y - 2, 0);
			}
		}
	}

	public final void prepareStageList() {
		int i = 0;
		// stageCursor becomes the first entry whose id equals currentStage + 1, else stays 0.
		stageCount = collectRecords(chosenCharacter, stageRecords);
		stageCursor = 0;
		while (i < stageCount) {
			if (stageRecords[i][0] == (byte) (1 + currentStage)) {
				stageCursor = i;
				break;
			}
			i++;
		}

		// Entry 0 is always open; entry i opens when the save value for entry i - 1's 1-based id
		// is positive.
		stageUnlocked[0] = 1;
		for (i = 1; i < stageCount; i++) {
			Piece human = players[0];
			// Without a save state no further entries open.
			if (human.profile == null) {
				break;
			}
			if (human.profile.stageResults[stageRecords[i - 1][0]-1] > 0) {
				stageUnlocked[i] = 1;
			}
		}

		sfxPlayer.playMusic(2, true, false);
		stageListPhase = 0;
	}

	public final void drawItems() {
		final int[] itemFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// Without the split layout frames are remapped and rows are 60 px apart instead of 50.
		final int[] remappedFrames = { 0, 5, 3, 4, 2, 0, 6, 7, 8, 9 };

		Button itemSprite = new Button();
		for (int i = 0; i < itemCount; i++) {
			if (menuCursor == i) {
				final Button highlightSprite = this.backgrounds[0];
				highlightSprite.spriteId = 100;
				// Once an entry is confirmed (confirmState 80) the highlighted item uses frames 20
				// up, else 10 up.
				if (confirmState >= 80) {
					if (dirty3) {
						highlightSprite.frame = itemFrames[i] + 20;
					} else {
						highlightSprite.frame = remappedFrames[i] + 20;
					}
				} else if (dirty3) {
					highlightSprite.frame = itemFrames[i] + 10;
				} else {
					highlightSprite.frame = remappedFrames[i] + 10;
				}
				ShadeHelper.apply(highlightSprite);
				if (dirty3) {
					drawObject(backgrounds[0], 320, i * 50 + 24);
				} else {
					drawObject(backgrounds[0], 320, i * 60 + 24);
				}
			} else {
				itemSprite.spriteId = 100;
				if (dirty3) {
					itemSprite.frame = itemFrames[i];
				} else {
					itemSprite.frame = remappedFrames[i];
				}
				ShadeHelper.apply(itemSprite);
				if (dirty3) {
					drawObject(itemSprite, 320, i * 50 + 24);
				} else {
					drawObject(itemSprite, 320, i * 60 + 24);
				}
			}
		}
	}

	public final void layoutMenu(Piece player) {
		// First enabled menu entry; 6 when none is.
		int first;
		// The last mask, 65535, matches any flag set by the earlier masks.
		for (first = 0; first < 6 && (nextMove.options & KEY_MASKS[first]) == 0; first++) {}
		player.choice = first;
		bonusCount = 70;

		int shownCount = 0;
		for (int mask = 0; mask < 6; mask++) {
			if ((nextMove.options & KEY_MASKS[mask]) != 0) {
				shownCount++;
			}
		}

		int menuStartX = Painter.viewWidth - 70;
		int menuStartY = 250;
		// Items stack upward so the last ends at y 250, e.g. 3 items start at 130.
		menuStartY -= (40 * shownCount);

		final MenuItem menuItem = new MenuItem();
		input.clearButtons();
		for (int i = 0; i < 6; i++) {
			if ((nextMove.options & KEY_MASKS[i]) != 0) {
				menuItem.reset();
				menuItem.flags = Integer.MIN_VALUE;
				// Menu item ids run 7 to 12 in mask order.
				menuItem.keyCode = i+7;
				menuItem.x = menuStartX + Painter.offsetX - 10;
				menuItem.y = menuStartY;
				menuItem.width = 120;
				menuItem.height = 40;
				input.addButton(menuItem);
				menuStartY += 40;
			}
		}
		addMenuButton();
	}

	public final boolean updateRanking() {
		switch (rankingState) {
			case 0:
				rankingState = 10;
				break;
			case 10:
				rankingState = 15;
				break;
			case 15:
				// The timer drops by 2 per call; states 20 to 70 wait for another caller to change
				// rankingState.
				rankingPanelTimer -= 2;
				if (rankingPanelTimer <= 0) {
					rankingState = 20;
				}
				break;
			case 20:
			case 30:
			case 40:
			case 50:
			case 60:
			case 70:
			default:
				break;
			case 80:
				rankingState = 100;
				break;
			// rankingState stays 100, so each later call saves and plays again and returns true.
			case 100:
				if (newRank >= 0){
					saveChart();
				}
				if (titleMenu) {
					sfxPlayer.playMusic(0, true, false);
				}
				return true;
		}
		return false;
	}

    /** 載入與儲存畫面 */
    public final void drawLoadingOverlay() {
        // A rankingState from 11 to 99 draws the ranking board; 10 or less shows the loading bar and
        // 100 or more shows the saving bar (see the text choice below).
        if (rankingState > 10 && rankingState < 100) {
            // 繪制背景
            scrollBackground();
            // 兩側的圖片
            Bitmap2 img = imageCache.getImage(76);
            // Eight copies of image 76 are drawn down each side, 32 px apart, at y 16 through 240.
            // The right column is mirrored at width - 94.
            int sideY = 16;
            for (byte i = 0; i < 8; i++) {
                canvas.drawImage(img, 88, sideY);
                canvas.drawImage(img, Painter.viewWidth - 88 - 6, sideY);
                sideY += 32;
            }
            img = imageCache.getImage(60);
            if (img != null) {
                int y = 0;
                // Minus binds tighter than >>, so this is (width - imageWidth) / 2, which centres
                // the image horizontally.
                int x = Painter.viewWidth - img.getWidth() >> 1;
                canvas.drawImage(img, x, y + 12);
                Bitmap2 caption = imageCache.getImage(65);
                if (caption != null) {
                    // Image 65 is centred inside image 60 on both axes, using the same precedence
                    // as above.
                    canvas.drawImage(caption, x + (img.getWidth() - caption.getWidth() >> 1),
                            y + 12 + (img.getHeight() - caption.getHeight() >> 1));
                }
            }
            // 繪制清單背景
            int panelX = Painter.viewWidth - 156;
            // This centres a 156 px panel. For example, a width of 320 gives x 82.
            panelX >>= 1;
            // The panel grows as rankingPanelTimer counts down to 0; nothing else is drawn until rankingPanelTimer
            // is 0.
            messageBox.drawWindow(panelX, 72, 13, 10 - rankingPanelTimer, 1, 16);
            // 清單尚未展開完成
            if (rankingPanelTimer > 0) return;
            // 標題列
            Bitmap2 headerBar = imageCache.getImage(34);
            canvas.drawImage(headerBar, panelX + 6, 82);
            // There are five rows, 16 px high, at y 97, 113, 129, 145 and 161.
            for (int i = 0, y2 = 97; i < 5; i++, y2 += 16) {
                if (newRank == i)
                    canvas.fillRect(panelX + 6, y2, 142, 16,
                            Painter.rgb(199, 0, 0));
                else if ((i & 1) == 0)
                    canvas.fillRect(panelX + 6, y2, 142, 16,
                            Painter.rgb(199, 0, 0));
                // 名次
                drawNumber(panelX + 13, y2 + 4, i + 1, 3, 0);
                // A row shows a score and image only when chartCharacterIds is positive. The image
                // index is that value plus 228.
                if (chartCharacterIds[i] > 0) {
                    drawNumber(panelX + 40, y2 + 3, chartScores[i], 2, 0);
                    img = imageCache.getImage(chartCharacterIds[i] + 228);
                    canvas.drawImage(img, panelX + 100, y2 + 3);
                }
            }
        } else {
            // 顯示處理中的字串
            int barY = Painter.viewHeight - 20;
            // The status bar is the bottom 20 px of the screen.
            canvas.fillRect(0, barY, Painter.viewWidth - 1, 20, Painter.rgb(255, 0, 0));
            canvas.drawBorder(0, barY, Painter.viewWidth - 1, barY + 20 - 1, Painter.rgb(255, 255, 0));
            String statusText = rankingState <= 10 ? "資料讀取中..." : "資料儲存中...";
            int textX = Painter.viewWidth - Painter.stringWidth(statusText) >> 1;
            int color = Painter.rgb(255, 255, 0);
            int shadow = Painter.rgb(253, 120, 1);
            canvas.drawString(statusText, textX, barY + 5, color, shadow);
        }
    }

    /**
     * This is a state machine on endingState: 0 → 10 → 20 → 30 → 35 → 60 → 80. State 25 has its own
     * path into 30. It returns true only from 80 or 100, once the effect has finished and the
     * Config delay has expired.
     */
    public final boolean updateEnding() {
        switch (endingState) {
            case 0:
                // 淡入效果
                effectPlayer.setMode(12);
                tallyIndex = 0;
                // tallyTotal accumulates tallyValues. After tallyCount steps it holds the sum
                // of entries 0 to tallyCount - 1, so tallyValues needs at least that many
                // entries.
                tallyTotal = tallyValues[0];
                Config.startWait(1500);
                endingState = 10;
                break;
            case 10:
                if (effectPlayer.update()) {
                    if (!Config.isBusy()) {
                        tallyIndex++;
                        listTop++;
                        listRows++;
                        // No more than four list rows are visible at a time.
                        if (listRows >= 4) listRows = 4;
                        // This keeps the visible window ending at tallyCount. For example, with
                        // tallyCount 6, listTop becomes 2.
                        if (listTop + listRows >= tallyCount) listTop = tallyCount - 4;
                        // 是否達到目標
                        if (tallyIndex >= tallyCount) {
                            listRows = 4;
                            // The list total is set only once counting ends, which unlocks
                            // scrolling in state 20.
                            listLength = tallyCount;
                            endingState = 20;
                        } else {
                            tallyTotal += tallyValues[tallyIndex];
                            // 設定等待
                            Config.startWait(200);
                            sfxPlayer.playSound(7);
                        }
                    }
                }
                break;
            case 20:
                if (effectPlayer.update()) {
                    // 以下需要輸入動作
                    if (!Config.isBusy()) {
                        // 向上捲動
                        if (input.isKeyDown(19, 3)) {
                            // Scrolling moves by one page of listRows rows and is clamped at
                            // the top. The sound plays only if the list moved.
                            listTop -= listRows;
                            if (listTop <= 0)
                                listTop = 0;
                            else
                                sfxPlayer.playSound(7);
                        }
                        // 向下捲動
                        if (input.isKeyDown(20, 3)) {
                            // A page that would start past the end is undone, so listTop stays
                            // below listLength.
                            listTop += listRows;
                            if (listTop >= listLength) listTop -= listRows;
                            else sfxPlayer.playSound(7);
                        }
                        if (input.isKeyPressed(29)) {
                            clearSprites();
                            effectPlayer.setMode(12);
                            endingState = 30;
                        }
                    }
                }
                break;
            case 25:
                if (effectPlayer.update()) {
                    if (rankingState == 20) {
                        // 任一按鍵被按下
                        boolean anyHeld = false;
                        // This scans key codes 127 down to 0 and stops at the first held key. Any
                        // held key turns rankingState from 20 into 80, which is in the ranking-board
                        // range.
                        int key = 127;
                        while (key >= 0) {
                            if (input.isKeyDown(key, 5)) {
                                anyHeld = true;
                                break;
                            }
                            key--;
                        }
                        if (anyHeld) rankingState = 80;
                    }
                    if (updateRanking()) {
                        clearSprites();
                        effectPlayer.setMode(13);
                        endingState = 30;
                    }
                }
                break;
            case 30:
                if (effectPlayer.update()) {
                    // 準備捲動的訊息
                    creditsText = MessageWindow.loadMessage(2);
                    // creditsLineCount is the line count of the message and creditsLine is the index of
                    // its top visible line.
                    creditsLineCount = Painter.lineCount(Painter.viewHeight, creditsText);
                    creditsLine = 0;
                    // This is the number of visible lines. For example, a height of 240 gives 13.
                    creditsVisibleLines = (Painter.viewHeight / 20) + 1;
                    // After scrollY reaches 0, lineTimer counts down 11 frames before the text
                    // is advanced by one line.
                    lineFrames = lineTimer = 11;
                    scrollY = Painter.viewHeight - 24;
                    sfxPlayer.playMusic(0, true, false);
                    effectPlayer.setMode(12);
                    input.reset();
                    endingState = 35;
                }
                break;
            case 35:
                // Plus binds tighter than &, so tick wraps from 1023 to 0. It drives the
                // background offset in drawEnding.
                tick = tick + 1 & 0x3ff;
                if (effectPlayer.update()) {
                    // 調整Y軸的移動
                    scrollY--;
                    if (scrollY <= 0) {
                        lineTimer--;
                        if (lineTimer <= 0) {
                            // Adding 20, one text row, while moving to the next line keeps the
                            // text position continuous.
                            scrollY += 20;
                            lineTimer = lineFrames;
                            creditsLine++;
                        }
                    }
                    // 如果已經捲完的話
                    if (creditsLine >= creditsLineCount) {
                        scrollY = 0;
                        // Jumping a full screen of lines past the end finishes the roll at once.
                        creditsLine += creditsVisibleLines;
                        if (creditsLine >= creditsLineCount) {
                            creditsText = null;
                            effectPlayer.setMode(13);
                            endingState = 60;
                        }
                    }
                }
                break;
            case 60:
                if (effectPlayer.update()) {
                    // This delay must expire before state 80 can return true.
                    Config.startWait(5000);
                    effectPlayer.setMode(12);
                    endingState = 80;
                }
                break;
            case 80:
            case 100:
                // 結束畫面處理
                if (effectPlayer.update()) {
                    if (!Config.isBusy()) {
                        creditsText = null;
                        clearSprites();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    public final void drawEnding() {
        int i;
        Bitmap2 sprite;
        // States up to 20 draw the results board.
        if (endingState <= 20) {
            Piece human = players[0];
            int barFrame = 0;
            // 捲動背景
            scrollBackground();
            // 依分數找出等級
            int scoreRank = 0;
            // The rank is the number of thresholds at or below tallyTotal, clamped to the last
            // rank. For example, thresholds {100, 200, 300} and a score of 250 give rank 2.
            while (scoreRank < AnimatorListener.rankCount && tallyTotal >= AnimatorListener.rankThresholds[scoreRank])
                scoreRank++;
            if (scoreRank >= AnimatorListener.rankCount)
                scoreRank = AnimatorListener.rankCount - 1;
            sprite = imageCache.getImage(36);
            if (sprite != null) {
                // 繪製左右兩端與中段
                canvas.drawFrame(sprite, barFrame++, 12, 24, 194, 24);
                int x = (barFrame * 12) + 182;
                for (byte a = 0; a < 11; a++) {
                    canvas.drawFrame(sprite, barFrame, 12, 24, x, 24);
                    x += 12;
                }
                canvas.drawFrame(sprite, 2, 12, 24, x, 24);
                imageCache.drawChar(19, scoreRank, 182 + 33, 20, 0);
            }
            drawPortrait(human.profile, 194, 58, -1, 1);
            sprite = imageCache.getImage(57);
            canvas.drawImage(sprite, 228, 58);
            // 繪製數字
            drawNumber(298, 61, tallyTotal, 2, 2);
            // 繪製清單項目
            int y = 88;
            // This draws up to listRows rows starting at listTop, 48 px apart, and never
            // past listLength.
            for (int row = listTop; row < listTop + listRows && row < listLength; row++) {
                drawButton(160, y, row, 4);
                y += 48;
            }
            // 上下捲動的指標
            if (listTop > 0) drawArrow(Painter.viewWidth - 120, 68, 0);
            // The down arrow shows only when rows remain below the window. With four rows its y is
            // 68 + 192 = 260.
            if (listLength > 0 && listTop + listRows < listLength)
                drawArrow(Painter.viewWidth - 120, 78 - 10 + (listRows * 48), 1);
        }
        int x, y;
        if (endingState == 25) drawLoadingOverlay();
        else if (endingState >= 30) {
            canvas.fillRect(0, 0, Painter.viewWidth, Painter.viewHeight, 0);
            sprite = imageCache.getImage(111);
            // Three copies of image 111 are laid side by side, shifted by tick modulo the image
            // width.
            x = tick % sprite.getWidth() - Painter.viewWidth;
            for (byte a = 3; a > 0; a--) {
                canvas.drawImage(sprite, x, 0);
                x += sprite.getWidth();
            }
            // 判斷是否需要繪制訊息
            if (creditsText != null)
                canvas.drawScrollText(creditsText, 22, Painter.viewWidth - 14,
                        creditsLine, creditsVisibleLines, 18, scrollY + 16);
            // 繪制天花板
            sprite = imageCache.getImage(84);
            // Eighteen 32 px tiles span 576 px. The ceiling uses the top 33 px of image 84 and the
            // floor uses the next 33 px.
            for (i = 0, x = 0; i < 18; i++, x += 32)
                canvas.drawRegion(sprite, 0, 0, 32, 33, x, 8);

            // 繪制地板
            y = Painter.viewHeight - 33 - 8;
            for (i = 0, x = 0; i < 18; i++, x += 32)
                canvas.drawRegion(sprite, 0, 33, 32, 33, x, y);

            // 繪製最上
            canvas.fillRect(0, 0, Painter.viewWidth, 16, 0);

            // 繪制最下
            canvas.fillRect(0, Painter.viewHeight - 16, Painter.viewWidth, 16, 0);
        }

        // 繪制結束畫面
        if (endingState >= 80) {
            // 繪製中央白色訊息
            canvas.fillRect(0, 0, Painter.viewWidth, Painter.viewHeight, 0);
            canvas.drawString("終了...", (Painter.viewWidth - Painter.stringWidth("終了...")) >> 1,
                    Painter.viewHeight - 20 >> 1, 0, 0xFFFFFF);
        }
    }

    /**
     * 載入關卡資料並設定玩家
     */
    public final void loadStage(int[] seatSlots, int stageToLoad, boolean isFullInit) {
        // 清除快取
        ResourceLoader.clearImageCache();
        // The resource cache is cleared both before and after the reset.
        paused = false;
        // 重置數值
        if (isFullInit) {
            currentStage = 0;
            chosenCharacter = 0;
            coins = 0;
            activeIndex = 0;
            // 清除玩家資料
            for (int i = 0; i < players.length; i++) {
                Piece player = players[i];
                player.state = 0;
                player.profile = null;
                player.shape = null;
                player.moveTimer = 0;
                player.moveCount = 0;
                player.tileStyle = 0;
            }
            // 清除保存資料
            stageCount = 0;
            // This assumes stageRecords holds at least 32 × 5 entries and stageUnlocked at least 32.
            for (int i = 0; i < 32; i++)
                for (int j = 0; j < 5; j++)
                    stageRecords[i][j] = 0;
            for (int i = 0; i < 32; i++)
                stageUnlocked[i] = 0;
        }
        // currentStage is set after the full reset, so stageToLoad is what remains.
        currentStage = stageToLoad;
        ResourceLoader.clearImageCache();

        if (isFullInit) {
            // 刪除資源
            for (int i = 31; i >= 0; --i) {
                SaveState sprite = characters[i];
                if (sprite != null) sprite.portrait = null;
            }
            characterCount = 0;
            byte[] shapeBuffer = new byte[20];
            byte[] blockData = AnimatorListener.data;
            int blockPos = AnimatorListener.characterOffset;
            // The count byte is read as unsigned, 0 to 255; for example, byte -1 gives 255.
            int blockTotal = blockData[blockPos + 2] + 256 & 0xff;
            blockPos += 3; // 區塊從3開始
            // Each block record is a 2-byte value followed by 7 bytes, a 9-byte stride. The value
            // 32767 ends the list early.
            for (int c = 0; c < blockTotal; c++, blockPos += 2) {
                short value = FileStore.readShort(blockPos, blockData);
                if (value == 32767) break;
                System.arraycopy(blockData, blockPos + 2, shapeBuffer, 0, 7);
                // 區塊數不超過32
                if (characterCount < 32) {
                    SaveState sprite;
                    // 移除舊圖
                    sprite = characters[characterCount];
                    if (sprite != null)
                        sprite.portrait = null;
                    // 產生新圖
                    characters[characterCount] = new SaveState();
                    sprite = characters[characterCount];
                    sprite.portrait = new Button();
                    sprite.avatarId = shapeBuffer[0];
                    sprite.shapeRecord = shapeBuffer[1];
                    sprite.portrait.spriteId = shapeBuffer[4];
                    sprite.portrait.frame = 0;
                    ShadeHelper.apply(sprite.portrait);
                    sprite.fieldJ = 180;
                    // 載入值
                    sprite.flags = FileStore
                            .toUnsigned(FileStore.readShort(5, shapeBuffer)) | 0x10000;
                    if (sprite.shapeRecord != 0) {
                        // 形狀訊息
                        byte[] shapeData = AnimatorListener.data;
                        int shapePos = AnimatorListener.weightSetOffset;
                        int shapeCount = shapeData[shapePos + 2] + 256 & 0xff;
                        shapePos += 3;

                        // 搜尋附加形狀
                        if (sprite.shapeRecord <= shapeCount) {
                            // Shape records are 10 bytes long. For example, shapeRecord 1 starts at
                            // weightSetOffset + 15, and the four weight and AI-style pairs follow at record
                            // bytes 2 to 9.
                            shapePos += sprite.shapeRecord * 10 + 2;
                            sprite.fieldF = 0;
                            sprite.fieldG = 0;
                            byte firstByte = shapeData[shapePos + 0];
                            byte secondByte = shapeData[shapePos + 1];
                            for (int k = 0; k < 4; k++) {
                                sprite.shapeChoices[k][0] = shapeData[shapePos + k * 2 + 2];
                                sprite.shapeChoices[k][1] = shapeData[shapePos + k * 2 + 3];
                            }
                        }
                    }
                    characterCount++;
                }
                blockPos += 7; // 下一個區塊
            }
        }
        // 產生牌局
        MahjongAi.resetSeats();
        MahjongAi.basePoint = AnimatorListener.stageTable[stageToLoad][1];
        MahjongAi.multiplier = AnimatorListener.stageTable[stageToLoad][2];
        // chosenCharacter is a 1-based sprite slot, and 0 means none. That sprite gets flag 2 cleared
        // and flag 1 set.
        if (chosenCharacter > 0) {
            characters[chosenCharacter - 1].flags &= ~2;
            characters[chosenCharacter - 1].flags |= 1;
        }
        // 設定玩家資料
        int idx;
        int value;

        Piece player;
        for (int i = 0; i < playerCount; i++) {
            player = players[i];
            player.state = 0;
            player.shape = MahjongAi.strategies[i];
            // 設定圖像
            if (seatSlots != null) {
                // seatSlots holds 1-based sprite slots. Without seatSlots, a player keeps its
                // previous sprite or falls back to slot i.
                player.profile = characters[seatSlots[i] - 1];
                // Piece 0's sprite loses flag 2, so its shape is never marked open below.
                if (i == 0) player.profile.flags = player.profile.flags & ~2 | 1;
            } else if (player.profile == null) {
                player.profile = characters[i];
            }
            // Every seated sprite gets flag 0x4000000.
            player.profile.flags |= 0x4000000;
            // These types are the same on every pass: player 2 is 3 and the others are 1.
            players[0].tileStyle = 1;
            players[1].tileStyle = 1;
            players[2].tileStyle = 3;
            players[3].tileStyle = 1;
            idx = AnimatorListener.startIndex[i];
            value = AnimatorListener.startValue[i];
            player.profile.portrait.frame = 1;
            player.tilesX = AnimatorListener.tilesX[i];
            player.tilesY = AnimatorListener.tilesY[i];
            player.markerX = AnimatorListener.markerX[i];
            player.markerY = AnimatorListener.markerY[i];
            player.bonusX = AnimatorListener.bonusX[i];
            player.bonusY = AnimatorListener.bonusY[i];
            idx = AnimatorListener.imageIdx[i];
            value = AnimatorListener.backupIdx[i];
            idx = AnimatorListener.backupIdx2[i];
            idx = AnimatorListener.animFrame[i];
            player.stepX = AnimatorListener.stepX[i];
            player.stepY = AnimatorListener.stepY[i];
            player.gapX = AnimatorListener.gapX[i];
            player.gapY = AnimatorListener.gapY[i];
            // 依旗標設定是否公開
            PieceShape shape = player.shape;
            shape.active = false;
            // hasOpen mirrors flag 2 of the sprite's flags.
            if ((player.profile.flags & 2) != 0) shape.active = true;
            player.profile.animStep = 0;
            player.profile.animTimer = 0;
            // 重置顯示圖片
            player.profile.portrait.frame = 0;
            // 設定圖形
            loadPieceShape(player, AnimatorListener.stageTable[currentStage][4]);
        }

        // 重置所有圖像的狀態
        for (int i = 0; i < characters.length; i++) {
            // All sprites are reset here, including ones with no seat.
            if (characters[i] != null) {
                SaveState s = characters[i];
                s.animStep = 0;
                s.animTimer = 0;
                s.portrait.frame = 0;
            }
        }
        // 重置狀態
        board.newRound(0);
        loadTileImages();
        clearSprites();
    }

    /** 結束畫面 */
    public final void drawEndMessage() {
        // 繪制背景圖
        scrollBackground();
        // 取得置中的位置
        int unit = Painter.viewWidth / 12;
        // The panel is 12 units wide and the leftover pixels are split evenly. For example, a
        // width of 320 gives unit 26 and beginX 4.
        int beginX = (Painter.viewWidth - (unit * 12)) >> 1;
        int rows = gameOverPanelRows, beginY = (Painter.viewHeight - (rows * 12)) >> 1;
        messageBox.drawWindow(beginX, beginY, unit, rows, 1, 16);
        String s;
        if (playMode == 0) {
            // The message is drawn only when the panel is at least 6 rows tall. playMode 0
            // selects the loss text; any other value selects the free-mode text.
            if (rows >= 6) {
                s = "玩家慘敗!!";
                canvas.drawString(s, beginX + ((Painter.viewWidth - Painter.stringWidth(s)) >> 1), beginY + ((
                        (rows * 12) - 20) >> 1), 0xFFFFFF, Painter.rgb(20, 0, 200));
            }
        } else {
            if (rows >= 6) {
                s = "自由模式結束";
                canvas.drawString(s, beginX + ((Painter.viewWidth - Painter.stringWidth(s)) >> 1), beginY + ((
                        (rows * 12) - 20) >> 1), 0xFFFFFF, Painter.rgb(20, 0, 200));
            }
        }
    }

	/**
	 * Runs after the fade that closes the title menu: the floating layers and the message window
	 * of the screen that was left are cleared.
	 */
	public final void afterTransition() {
		clearSprites();
		messageBox.reset();
	}

	/**
	 * Clears the picks of the last match before loadStage starts a new one.
	 */
	public final void prepareRound() {
		pickCount = 0;
		for (int i = 0; i < picks.length; i++) {
			picks[i] = 0;
		}
		tallyTotal = 0;
	}

	/**
	 * Sets the seats up for a new hand just before step() runs it: every seat starts at state 0,
	 * the dealer is the active seat and the discard history is empty.
	 */
	public final void prepareHand() {
		for (int i = 0; i < playerCount; i++) {
			players[i].state = 0;
		}
		activeIndex = MahjongAi.dealerSeat;
		historyCount = 0;
	}

	/**
	 * The hand's result (mode 100). It is shown until button 29 is pressed, or for 5 s; then each
	 * seat's change in points is paid. A seat out of points, or the end of the fourth round of
	 * winds, ends the match: a lost match or a free game goes to mode 1000, a cleared story stage
	 * is recorded (which opens the next one) and goes back to the stage list, or to the ending
	 * (mode 9999) after the last stage. Returns true when the next hand is to be dealt.
	 */
	public final boolean updateHandResult() {
		// mode 1000 leaves gameOverPhase at 100
		if (gameOverPhase != 20) {
			addBottomLeftButton();
			Config.startWait(5000);
			gameOverPhase = 20;
			return false;
		}
		if (!input.isKeyPressed(29) && Config.isBusy()) {
			return false;
		}
		input.clearButtons();
		gameOverPhase = 0;
		boolean broke = false;
		for (int i = 0; i < playerCount; i++) {
			SaveState s = players[i].profile;
			s.points += MahjongAi.seats[i].handPoints;
			s.totalWinnings += MahjongAi.seats[i].handPoints;
			if (s.points <= 0) {
				broke = true;
			}
		}
		if (!broke && (MahjongAi.turnCount < 15 || MahjongAi.dealerStays != 0)) {
			return true;
		}
		clearSprites();
		messageBox.reset();
		if (playMode != 0 || players[0].profile.points <= 0) {
			mode = 1000;
		} else {
			players[0].profile.stageResults[currentStage] = players[0].profile.points;
			if (currentStage + 1 >= stageCount) {
				// the ending tallies each stage's result; button 29 moves it on
				tallyValues = players[0].profile.stageResults;
				tallyCount = stageCount;
				endingState = 0;
				addBottomLeftButton();
				mode = 9999;
			} else {
				prepareStageList();
				mode = 20;
			}
		}
		return false;
	}

	/**
	 * Draws the hand's result over the table: each winner's scoring items (the dealer items in
	 * dealerItemLabels, then the rest in fanItemLabels), then every seat's change in points. A hand that ended in a
	 * draw (endHand(1)) shows 流局.
	 */
	public final void drawHandResult() {
		drawTable();
		messageBox.drawWindow(60, 30, 30, 20, 1, 16);
		int y = 45;
		for (int seat = 0; seat < playerCount; seat++) {
			CipherState hand = MahjongAi.seats[seat];
			for (int k = 0; k < hand.dealerItemCount && y < 200; k++, y += 20) {
				canvas.drawString(hand.dealerItemLabels[k] + "  " + hand.dealerItemValues[k], 80, y, 0xFFFFFF, 0);
			}
			for (int k = 0; k < hand.fanItemCount && y < 200; k++, y += 20) {
				canvas.drawString(hand.fanItemLabels[k] + "  " + hand.fanItemValues[k], 80, y, 0xFFFFFF, 0);
			}
		}
		if (pendingState == 1) {
			canvas.drawString("流局", 80, y, 0xFFFFFF, 0);
		}
		for (int seat = 0; seat < playerCount; seat++) {
			canvas.drawString((seat + 1) + ":  " + MahjongAi.seats[seat].handPoints, 80 + seat * 90, 230, 0xFFFF00, 0);
		}
	}
}
