package app.render;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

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
	public static boolean 	assetsLoaded = false;
	public static boolean 	paused =false;
	public static boolean introPlayed = false;

	public static SoundPlayer  	sfxPlayer = new SoundPlayer();

	public static FileStore	input= new FileStore();

	public static Painter	canvas = new Painter() ;
	
	public static Config 			timer= new Config();
	
	public static ResourceLoader 	imageCache = new ResourceLoader() ;
	
	public static ShadeHelper		cache= new ShadeHelper();
	
	public static MessageWindow		board2= new MessageWindow();
	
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
	public static byte [] tempBytes = new byte[32] ;
	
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

	public static int []		chartValuesA	= {0,0,0,0,0} ;
	public static int []		chartValuesB	= {0,0,0,0,0} ;

	
	
	public static int backgroundImageId = 138 ;

	public static long timestamp = 0L ;
	
	
	
	
	public int scrollY;
	public int tick;
	public int pendingState;
	public int rowFrames;
	public int boardOffsetX;
	public int boardOffsetY;
	public int boardWidth;
	public int boardHeight;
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
	public int cellX;
	public int cellY;
	public int hintY;
	public int cellSize;
	public int cursorY;
	public int bonusCount;
	public ProgressDialog progressDialog ;

	public int offsetX;
	public int offsetY;
	public int[] rowOffsets;
	public int[] queuedIndices;
	public int[] valueTable;
	public int[] indexTable;
	public int lastKey;
	public int frameTimer;
	public int frameCount;
	public Piece currentTarget;
	public int selectedIndex;
	public int baseY;


	public int drawMode =1 ;

	// Runs UI work posted from the render thread: exit dialog, loading dialog and controller calls
	public Handler handler = new Handler()
	{
		// The no-argument Handler binds to the Looper of the thread that builds this renderer. It
		// must be built on the main thread for the dialogs below to show.
		@Override
		public final void handleMessage(Message msg) 
		{

			// Other values of what do nothing here. activity2 and game must be set before messages
			// 6, 7, 8, 10 or 99 arrive.
			switch( msg.what)
			{
			case 10:
				activity2.loadInterstitial() ;
				break ;
				
			case 6:
				
				activity2.showBannerAsync() ;
				
				break ;

			case 7:

				activity2.hideBannerAsync() ;
				
				break ;
				
				
			case 99: 

				activity2.loadInterstitial() ;
				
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
	
	public int 				frameCounter	= 0 ;
	
	public boolean needsRedraw = false;

	
	

	public byte speed=4 ;
	public byte [] bufferA = new byte[1] ;
	public byte [] bufferB = new byte[1] ;

	public Random random_gen2 = new Random();
	
	public int mode=0;
	
	public boolean paused2 = false ;
	
	public boolean ready = false ;

	public boolean soundOn = true ;
	
	public boolean firstRun = true ;
	
	public boolean dirty = false ;
	
	public boolean drawEnabled = true ;
	
	public boolean dirty2  = false;
	
	public int selected=0 ;
	
	public int	count3 = 0 ;
	
	public int activeCardId = 0 ;
	
	public int coins = 0 ;
	
	public boolean dirty3 = true ;
	
	public int blockCount= 0 ;
	
	/**
	 * Holds at most 32 entries, and every slot starts null.
	 */
	public SaveState []	sprites = new SaveState[32] ;

	public  int playerCount = 4 ;

	public int activeIndex = 0;

	/**
	 * The array has a fixed four slots, matching playerCount's default. A playerCount above 4
	 * would index past its end.
	 */
	public Piece [] players= new  Piece[4];
 	
	public MahjongAi board = new MahjongAi();

		
	public Layout	cursor = new Layout() ;

	/**
	 * Fixed capacity of 110 entries.
	 */
	public int []	history = new int[110] ;
	
	public int cellCount = 0 ;
	
	
	public int [] dice ;

	
	public int 		count ;
	
	public Layer []				commands ;
	
	public Button []	backgrounds ;

	public int pendingCount;

	public int gameMode;

	public int roundCount;

	public Board ball;

	public int remaining2;

	public int gameTick;

	public int count2;

	public int columns;

	public int [] handTiles;

	public int [] cursorX;

	public Bitmap2 activeTile;

	public int animState;

	public int tileWidth;

	public int tileHeight;

	public int barWidth;

	public int comboCount;

	public int animFrame2;

	public int [] barOffsets;

	public int animFrame3;

	public int resultPhase;

	public int resultValue;

	public String message2;

	public int messageTimer;

	public int fadeAlpha;

	public int scrollStep;

	public int cardIndex;
	
	
	public int discardCursor ;
		
	
	public int [] queueSlots;

	public int [] queueValues;

	public int queueLength;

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
	
	public int [] blockBuffer ;

	public int cardCount;

	public int coinCount;

	public int alertCode;

	public int animFrame;

	public int blinkFrame;

	public int currentPlayer;

	public int bufferCount;

	public int deckSize;

	public byte [][] cardKinds;

	public int [] cardFlags;

	public Bitmap2 [][] cardImages;

	public Bitmap2[] iconImages;

	public int [][] cardValues ;	

	public int [] levels;

	public int [] meldTypes;

	public int [] meldOwners;

	public int [] lastScores;

	public int gameMode2;

	public int animFrame4;

	public int dialogPhase;

	public boolean bonusReady ;

	public boolean busy;

	public int rotation;

	public int highlightIndex;

	public int highlightRow;

	public int highlightCol;

	public int focusIndex;

	public String [] labelTexts;

	public int menuSelection;

	public int itemTotal;

	public int menuRows;

	public int menuCols;

	public Piece pendingPiece;

	public int [][] grid;

	public int selectedPrice;

	public int count22;
	
	
	public int auxA;

	public int auxB;

	public Piece focusSlot;

	public int [][] grid2;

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

	public Button [] effectSlots;

	public int effectCount;

	public int effectIndex;

	public boolean effectActive;

	public int flashTimer;

	public int currentVolume;

	public int pulseTimer;

	public int lastValue;

	public int centerX;

	public int centerY;

	public int shakeTimer;

	public AdController activity2;

	public SangoMj16v2 game;

	public Paint paint;

	public TextView statusView;

}
