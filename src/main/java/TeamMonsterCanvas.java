/*
 * Runs a full-screen MIDP game on a 128x160 canvas: a frame loop, key handling, persistence and
 * three mini-games that each level walks through in turn. update() steps whichever stage gameState
 * selects: the maze (16), the three-slot shootout (17) or the ingredient test (15), with the
 * speech box (7) shown between them. Transition states 18 to 21 free the previous stage's image
 * and sprite table, load the next one and reset that stage's statics, which the key handlers,
 * update and the draw methods all share. A ghost in the maze leads to the shootout, a win returns
 * to the same maze, a loss restarts the level, and a solved maze leads to the ingredient test.
 * Level, unlock bits and per-level scores go to one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TeamMonsterCanvas extends GameCanvas implements Runnable
{

	/**
	 * Bounds the level counter, the highScores table and the number of score ints written to the
	 * record; mapData and the map tables below also hold 12 entries.
	 */
	private static final int MAX_LEVELS = 12;

	/**
	 * Used for clipping, off-screen culling, centring notices and the debug overlay.
	 */
	final static int SCREEN_W = 128;
	final static int SCREEN_H = 160;

	/**
	 * Lives at the start of each shootout; also the divisor of the life bar width in drawShootout.
	 */
	private final static int DEF_MAX_LIVES = 10;

	/**
	 * Compared against cheatBuffer, which keyPressed builds from digit keys typed after key index
	 * 11. Codes 2001 to 2004 toggle overlays drawn by paint, 2005 toggles the language line and
	 * calls GameEngine.refreshLanguage, and 2006 skips a level.
	 */
	private static final String CHEAT_SHOW_FPS = "2001";
	private static final String CHEAT_SHOW_MEM = "2002";
	private static final String CHEAT_SHOW_KEYS = "2003";
	private static final String CHEAT_SHOW_SIZE = "2004";
	private static final String CHEAT_SHOW_LANG = "2005";
	private static final String CHEAT_SKIP_LEVEL = "2006";

	// minimum frame time in milliseconds
	private static final int DEF_UPDATE_FREQUENCY = 76;

	/**
	 * Maps ingredient index 0..7 to its sprite id in the ingredient-test sheet; eight entries, so
	 * ingredientTypes may not exceed 8.
	 */
	private static final int ingredientSprites[] = {0, 1, 3, 4, 9, 10, 11, 12};

	// maze view sprites, indexed by the style bits of the current cell
	private static final	int	STATUSBOARD_DOOR[]			= {6, 9, 6, 9};
	/**
	 * The left and right door sprites are the ids next to the forward door sprite, e.g. door style
	 * 1 uses 8 on the left, 9 ahead and 10 on the right.
	 */
	private static final	int	STATUSBOARD_DOOR_LEFT[]		= {STATUSBOARD_DOOR[0] - 1, STATUSBOARD_DOOR[1] - 1,  STATUSBOARD_DOOR[0] - 1, STATUSBOARD_DOOR[1] - 1};
	private static final	int	STATUSBOARD_DOOR_RIGHT[]	= {STATUSBOARD_DOOR[0] + 1, STATUSBOARD_DOOR[1] + 1, STATUSBOARD_DOOR[0] + 1, STATUSBOARD_DOOR[1] + 1};
	private static final	int	STATUSBOARD_WALL[]			= {19, 20, 19, 20};
	private static final	int	STATUSBOARD_FLOOR[]			= {3, 4, 3, 4};

	/**
	 * Indexed by cellColor; every colour currently uses the same item sprite.
	 */
	private static final	int	STATUSBOARD_ITEM[]			= {13, 13, 13, 13};
	private static final	int	STATUSBOARD_ITEM_LEFT[]		= {12, 12, 12, 12};
	private static final	int	STATUSBOARD_ITEM_RIGHT[]	= {14, 14, 14, 14};
	/**
	 * Indexed by the floor-item bits; drawMaze only draws it when those bits are non-zero, so the
	 * -1 entry is never used.
	 */
	private static final	int	STATUSBOARD_FLOOR_ITEM[]	= {-1, 16, 15, 16};

	/**
	 * Filled by loadTexts with up to 142 strings; entries 87 to 91 supply the maze and transition
	 * notices drawn here.
	 */
	public String[] texts = null;
	public static KeyMap keyMap = null;
	public static TextRenderer textFont = null;
	public static TextRenderer titleFont = null;
	private static Image spriteSheet = null;


	public static String languageCode;

	public static boolean debugMode;


	public static boolean paused;

	/**
	 * Set by startNewGame; gates the in-game key actions 34 and 35 in handleKeyAction.
	 */
	private static boolean inputEnabled = false;
	/**
	 * Music id that action 38 replays when set; -1 makes it replay GameEngine.currentMusic
	 * instead. Action 39 clears it.
	 */
	private static int pendingScreen = -1;

	public static int difficulty = 3;

	public static CJCMIDlet midlet = null;
	/**
	 * Set at the start of render; drawSprite draws through this reference rather than its own
	 * Graphics argument, so sprites can only be drawn after render has stored it.
	 */
	private static Graphics currentGraphics = null;

	/**
	 * Stream of the sprite table currently being read by loadSpriteSheet.
	 */
	private static DataInputStream reader = null;

	private static Random random;

	/**
	 * Volatile so that stopThread, which may run on another thread, is seen by the loop in run.
	 */
	private static volatile Thread gameThread;

	private static volatile boolean running;

	private static int frameCounter = 0;

	/**
	 * Stage selector: 0 after construction, 7 speech box, 15 ingredient test, 16 maze, 17
	 * shootout, 18 to 21 transitions. update does nothing in states 5, 10, 12 and 13.
	 */
	private static int gameState;

	/**
	 * Stage that the speech box returns to; set by showScreen, restored and cleared by
	 * resumeGameFromReturn, and drawn underneath the box by render.
	 */
	private static int returnState = -1;

	/**
	 * Ring buffer of 20 key codes written by action 35; keyQueueHead wraps back to 0 after slot
	 * 19.
	 */
	private static short keyQueueHead;
	private static int[] keyQueue;
	private static byte[] keyQueueState;

	/**
	 * The single loaded stage image and its sprite table; loadResourceSet replaces both together,
	 * and every draw method indexes spriteData by sprite id times 6.
	 */
	private static Image tileImage;

	private static short[] spriteData;
	private static boolean gameStarted = false;

	private boolean recordSaved;

	public static final String[] LANGUAGES =
	{
		"en",
		"fr",
		"it",
		"de",
		"es"
	}; // name of the language folder

	/**
	 * Saved progress bits: 0x1 set when a new game starts, bits 1 to 3 mark the shootout
	 * introductions for levels 0, 3 and 7 as seen, and 0x10 marks the first ingredient-test
	 * introduction as seen.
	 */
	private static int unlockFlags = 0;

	/**
	 * markStart and hideTime feed addElapsed; nowMillis holds the value of the last now() call and
	 * is what keyPressed measures the cheat window with.
	 */
	private static long markStart;
	private static long hideTime;
	private static long nowMillis;


	// FPS test members
	private int	fpsDisplay		= 0;
	/**
	 * frameCount counts frames in the current one-second window and fpsDisplay shows the last full
	 * count; addElapsed pushes fpsWindowStart forward to skip time the game was hidden or paused.
	 */
	private int	frameCount		= 0;
	private long fpsWindowStart		= 0;
	private long lastFrameTime		= 0;

	private boolean painted;

	/**
	 * Set by hideNotify and cleared by showNotify, which the run loop also calls while the flag is
	 * set.
	 */
	private boolean hidden = false;
	private boolean looping = true;

	/**
	 * One entry per keyCodes index. keyPressed stores 3; keyReleased keeps only the value 2 and
	 * adds 4, so a press followed by a release in one frame leaves 6.
	 */
	public static byte[] keyStates = new byte[20];


	/**
	 * Device key codes by logical index; the lookup loops read 20 entries. Indexes 0 to 9 act as
	 * digits, 11 starts a cheat code, 13 closes the speech box, 14 to 18 are up, down, left, right
	 * and fire.
	 */
	public static int[] keyCodes = null;

	// level and chapter state
	private static int level = 0;
	/**
	 * Resource set to release at the next transition and to pass to resumeGame: 0 ingredient test,
	 * 1 maze, 2 shootout.
	 */
	private static int pendingAction = 0;

	// alchemy test
	private static int ingredientTypes;
	private static int phase;
	private static int row;
	private static int col;
	private static int timer;
	private static int selectedSlot;
	/**
	 * usedMask has every bit set except the three hidden ingredients, so a clear bit means hidden;
	 * freeMask clears the bit of each ingredient already placed in the current row.
	 */
	private static int usedMask;
	private static int freeMask;
	private static int[][] placedSlots = new int[16][3];
	/**
	 * Per row, the number of placed ingredients that were hidden ones; 3 ends the test as solved.
	 */
	private static int[] rowMatches = new int[16];

	// maze
	private static int subState;
	private static int mapIndex;
	private static int playerX;
	private static int playerY;
	private static int playerDir;
	private static int moveRequest;
	private static int stepTimer;
	private static int targetIndex;
	/**
	 * Bit 0 requires all enemies gone, bit 1 all ghosts gone, bit 2 standing on the exit;
	 * resetLevelCells sets all three.
	 */
	private static int ruleMask;
	private static int[] enemyX = new int[6];
	private static int[] enemyY = new int[6];
	/**
	 * Entries are 0 for present and -1 for gone, for both enemies and ghosts.
	 */
	private static int[] enemyAlive = new int[6];
	private static int[] ghostX = new int[8];
	private static int[] ghostY = new int[8];
	private static int[] ghostAlive = new int[8];
	private static int enemyCount;
	private static int ghostCount;
	private static int trapCount;
	private static int[] mapCells;
	private static int mapWidth;
	private static int mapHeight;

	/**
	 * One row-major map per level, width and height from mapSizes. Bits 0 to 3 of a cell open its
	 * east, south, west and north sides, matching the dirDx and dirDy order; e.g. the first cell
	 * of map 0, value 3, opens east and south. Row length must equal width times height, e.g. 6 x
	 * 4 = 24 for map 0.
	 */
	private static int[][] mapData =
	{
		{3, 7, 7, 4, 3, 6, 9, 15, 12, 3, 13, 14, 3, 14, 1, 14, 3, 14, 9, 13, 5, 13, 12, 8},
		{1, 5, 7, 6, 3, 6, 2, 3, 13, 13, 14, 10, 11, 15, 5, 6, 8, 10, 8, 8, 1, 13, 5, 12},
		{3, 6, 3, 5, 6, 2, 8, 9, 12, 2, 10, 10, 2, 3, 5, 13, 15, 14, 9, 12, 1, 5, 12, 8},
		{3, 7, 5, 5, 7, 6, 2, 10, 10, 1, 6, 9, 13, 14, 10, 9, 5, 12, 3, 6, 10, 10, 1, 7, 6, 10, 8, 10, 9, 5, 12,
			8, 9, 5, 12},
		{2, 3, 5, 5, 6, 3, 6, 11, 12, 3, 5, 15, 12, 10, 9, 6, 10, 2, 9, 6, 10, 3, 13, 14, 9, 6, 8, 8, 8, 1, 13,
			5, 13, 5, 4},
		{1, 6, 3, 7, 5, 4, 2, 3, 12, 10, 8, 3, 5, 14, 11, 7, 15, 5, 13, 6, 10, 10, 10, 9, 5, 4, 8, 10, 8, 9, 5,
			5, 5, 5, 12},
		{3, 5, 5, 5, 5, 6, 3, 6, 10, 1, 7, 7, 6, 10, 10, 10, 10, 1, 14, 8, 9, 13, 14, 10, 9, 6, 9, 5, 4, 1, 12,
			10, 1, 13, 5, 5, 5, 5, 5, 12},
		{1, 5, 6, 3, 7, 7, 5, 6, 3, 6, 10, 10, 10, 10, 1, 14, 10, 10, 9, 15, 14, 9, 6, 8, 10, 11, 5, 12, 10, 2,
			9, 6, 8, 9, 5, 4, 9, 13, 4, 8},
		{2, 3, 6, 3, 5, 6, 3, 6, 9, 12, 10, 10, 3, 12, 8, 10, 2, 3, 12, 10, 11, 4, 1, 14, 10, 9, 7, 12, 11, 6,
			3, 12, 9, 5, 13, 5, 12, 9, 13, 4},
		{3, 6, 3, 5, 6, 3, 5, 6, 9, 14, 11, 4, 10, 10, 2, 10, 2, 9, 12, 3, 15, 13, 12, 8, 10, 3, 6, 10, 10, 2,
			3, 6, 9, 12, 9, 12, 9, 13, 12, 8},
		{3, 4, 1, 5, 5, 7, 6, 1, 6, 11, 6, 3, 5, 5, 12, 9, 5, 14, 8, 10, 10, 2, 1, 6, 2, 2, 10, 3, 12, 10, 11,
			6, 10, 11, 13, 12, 9, 5, 12, 8, 9, 13, 13, 5, 4},
		{3, 5, 5, 7, 6, 1, 5, 7, 6, 10, 1, 6, 8, 10, 3, 5, 13, 12, 10, 3, 12, 3, 15, 14, 3, 7, 4, 10, 9, 5, 12,
			10, 8, 8, 11, 6, 9, 5, 5, 5, 13, 5, 5, 12, 8}
	};

	// width and height of each map
	private static int[] mapSizes = {6, 4, 6, 4, 6, 4, 7, 5, 7, 5, 7, 5, 8, 5, 8, 5, 8, 5, 8, 5, 9, 5, 9, 5};

	// x, y and direction of the start cell of each map
	private static int[] startPositions = {0, 3, 0, 0, 0, 0, 4, 2, 3, 2, 1, 0, 5, 3, 3, 6, 4, 2, 4, 1, 1, 4, 3, 3, 0, 0, 1, 6, 2, 2, 3, 1,
			0, 4, 2, 3};

	// x and y of the exit cell of each map
	private static int[] exitPositions = {3, 0, 4, 2, 2, 1, 5, 3, 6, 4, 3, 1, 4, 3, 0, 0, 6, 2, 3, 1, 4, 2, 6, 3};

	/**
	 * Per-cell random style bits for the first-person view, rebuilt by resetLevelCells; the bit
	 * layout is decoded at the top of drawMaze.
	 */
	private static int[] cellFlags = null;
	private static int[] cellColors = null;

	/**
	 * Step per direction index: 0 moves +x (east), 1 +y (south), 2 -x (west), 3 -y (north).
	 */
	private static int[] dirDx = {1, 0, -1, 0};
	private static int[] dirDy = {0, 1, 0, -1};

	/**
	 * Colour per cellColors value for the direction labels in drawMaze.
	 */
	private static int[] palette = {4210816, 4223088, 8421504, 8400944, 2105376, 6316032, 8409216, 10510384};

	// shootout
	private static int[] slotTimers = new int[3];
	private static int[] slotStates = new int[3];
	private static int[] slotTypes = new int[3];
	private static int[] slotVariants = new int[3];
	private static int[] slotPending = new int[3];
	/**
	 * Indexed by slot type and multiplied by speed: type 0 stays in state 1 for 3 x 13 = 39 frames
	 * and skips state 2, type 1 skips state 1 and stays in state 2 for 13 frames.
	 */
	private static int[] slotState1Delay = {3, 0, 0};
	private static int[] slotState2Delay = {0, 1, 1};
	private static int[] slotNoHit = {1, 0, 0};
	/**
	 * Label sprite by slot type for states 1, 2 to 3 and 4 to 7.
	 */
	private static int[] labelFrames1 = {13, 18};
	private static int[] labelFrames2 = {13, 18};
	private static int[] labelFrames3 = {13, 19};
	private static int bonusState;
	private static int pressedButton;
	/**
	 * Lives left in the shootout, starting at maxLives; reaching 0 loses the round.
	 */
	private static int remainingLives;
	private static int maxLives;
	private static int speed;
	private static int hits;
	/**
	 * hits counts correct hits; reaching targetHits (15) wins the round.
	 */
	private static int targetHits;
	private static int activeSlot;
	private static int flashTimer;
	/**
	 * Consecutive correct hits, the slot the counter is drawn over, and the frames it stays on
	 * screen; drawShootout counts comboTimer down.
	 */
	private static int comboCount;
	private static int comboSlot;
	private static int comboTimer;

	/**
	 * Per-level score, filled with random values by resetScores and overwritten with the running
	 * scoreTotal when a level's ingredient test is passed.
	 */
	private static int[] highScores = new int[MAX_LEVELS];
	private static int scoreTotal = 0;

	// cheat input
	private long hintTime = 0;
	private String cheatBuffer = null;
	private boolean cheatActive = false;
	private boolean showFps = false;
	private boolean showMemory = false;
	private boolean showKeys = false;
	private String lastKeyDown = null;
	private String lastKeyUp = null;
	private boolean showSize = false;
	private static boolean showLanguage = false;
	private static int cheatCounter = 0;

	/**
	 * Font of the debug overlay; paint draws no overlay while it is null.
	 */
	public TextRenderer font = null;


	/**
	 * Returns true for 11 when a game is in progress and for 12 when none is; any other value
	 * gives false.
	 */
	public static boolean matchesGameStarted( int param )
	{
		boolean result = false;

		switch( param )
		{
			case 11:

				if( gameStarted )
				{
					result = true;
				}

			break;

			case 12:

				if( !gameStarted )
				{
					result = true;
				}

			break;
		}

		return result;
	}

	/**
	 * Codes are made non-negative first so they match keyCodes entries however the device signs
	 * them. The lookup needs at least 20 keyCodes entries and takes the first matching index.
	 * Digits typed in the cheat window append to cheatBuffer, so "2","0","0","1" toggles the FPS
	 * line; since the buffer keeps growing, a fifth digit matches nothing until key 11 clears it
	 * and reopens the window.
	 */
	protected final void keyPressed( int keyCode )
	{
		keyCode = Math.abs( keyCode );

		if(keyCodes == null)
		{
			return;
		}

		int keyIdx = -1;

		for( int i = 0; i < 20 && keyIdx == -1; i++  )
		{
			if( keyCode == keyCodes[i] )
			{
				keyIdx = i;
			}
		}

		if( keyIdx >= 0 )
		{
			// pressed
			keyStates[keyIdx] = 3;
		}

		String keyPressed = null;

		// a cheat code is typed within 5 seconds after key 11
		if( !cheatActive || nowMillis >= hintTime + 5000 )
		{
			this.cheatActive = false;
		}
		else
		{
			// only the numbers must be managed
			if( keyCode == keyCodes[0] )
				keyPressed = "0";
			if( keyCode == keyCodes[1] )
				keyPressed = "1";
			if( keyCode == keyCodes[2] )
				keyPressed = "2";
			if( keyCode == keyCodes[3] )
				keyPressed = "3";
			if( keyCode == keyCodes[4] )
				keyPressed = "4";
			if( keyCode == keyCodes[5] )
				keyPressed = "5";
			if( keyCode == keyCodes[6] )
				keyPressed = "6";
			if( keyCode == keyCodes[7] )
				keyPressed = "7";
			if( keyCode == keyCodes[8] )
				keyPressed = "8";
			if( keyCode == keyCodes[9] )
				keyPressed = "9";

			// Key 11 inside the window reaches this branch but adds nothing; the block after it
			// resets the buffer and window.
			if( keyPressed != null || keyCode == keyCodes[11] )
			{
				if( keyCode != keyCodes[11] )
				{
					if( this.cheatBuffer != null )
					{
						this.cheatBuffer += keyPressed;
					}
					else
					{
						this.cheatBuffer = keyPressed;
					}

					if( this.cheatBuffer.equals( CHEAT_SHOW_FPS ) )
					{
						this.showFps = !this.showFps;
					}

					if( this.cheatBuffer.equals( CHEAT_SHOW_MEM ) )
					{
						this.showMemory = !this.showMemory;
					}

					if( this.cheatBuffer.equals( CHEAT_SHOW_KEYS ) )
					{
						this.showKeys = !this.showKeys;
					}

					if( this.cheatBuffer.equals( CHEAT_SHOW_SIZE ) )
					{
						this.showSize = !this.showSize;
					}

					if( this.cheatBuffer.equals( CHEAT_SHOW_LANG ) )
					{
						showLanguage = !showLanguage;
						cheatCounter = 0;
						GameEngine.refreshLanguage();
					}


					// Advancing from level 11 wraps to 0 and hands over to state 24; otherwise
					// state 19 rebuilds the maze of the new level and frees the ingredient-test
					// resources (pendingAction 0).
					if( this.cheatBuffer.equals( CHEAT_SKIP_LEVEL ) )
					{
						if( ++level < MAX_LEVELS )
						{
							pendingAction = 0;
							gameState = 19;
						}
						else
						{
							level = 0;
							GameEngine.setState( 24 );
						}

						System.out.println("skipped to level:" + level);
					}
				}
			}
		}

		// Runs after the cheat check so that key 11 always restarts the window with an empty
		// buffer.
		if( keyCode == keyCodes[11] )
		{
			this.hintTime = nowMillis;
			this.cheatBuffer = null;
			this.cheatActive = true;
		}

		if( showKeys )
		{
			lastKeyDown = Integer.toString( keyCode );
		}
	}

	/**
	 * Clears the down bit but keeps the value 2, e.g. 3 becomes 2 and then 6, so a press that was
	 * seen this frame is not lost.
	 */
	protected final void keyReleased( int keyCode )
	{
		keyCode = Math.abs( keyCode );

		if(keyCodes == null)
		{
			return;
		}

		int keyIdx = -1;

		for( int i = 0; i < 20 && keyIdx == -1; i++  )
		{
			if( keyCode == keyCodes[i] )
			{
				keyIdx = i;
			}
		}

		if( keyIdx >= 0 )
		{
			// keep the "pressed during last frame" bit and mark as released
			keyStates[keyIdx] &= 2;
			keyStates[keyIdx] |= 4;
		}

		if( showKeys )
		{
			lastKeyUp = Integer.toString( keyCode );
		}
	}


	/**
	 * Stores the time in nowMillis as well, which keyPressed reads for the cheat window.
	 */
	private static long now()
	{
		nowMillis = System.currentTimeMillis();

		return nowMillis;
	}


	/**
	 * False during transition states 18 to 21, true in every other state.
	 */
	public static boolean isNotTransition()
	{
		boolean result = true;

		switch( gameState )
		{
			case 18:
			case 19:
			case 20:
			case 21:

				result = false;
			break;

			default:

				result = true;

			break;
		}

		return result;
	}


	/**
	 * Prefixes "/" so names resolve from the resource root; returns null when the image cannot be
	 * read.
	 */
	public final Image loadImage( String sName )
	{
		return loadImageResource( "/" + sName );
	}


	/**
	 * Only layer 2 draws anything: the speech box, after which the clip is reset to the full
	 * screen for later drawing. Any Throwable while drawing is swallowed.
	 */
	public static void drawLayer( Graphics g, int indexLayer )
	{

		try {
		switch( indexLayer )
		{
			case 2:

				GameEngine.drawSpeechBox( g );
				g.setClip( 0, 0, SCREEN_W, SCREEN_H );

			break;

			// no layers to draw
			default:
				return;
		}
		}
		catch(Throwable oe)
		{

		}
	}


	/**
	 * Dispatches engine actions. 34 routes a key to the current stage, 35 queues a key, 37 wipes
	 * progress for a new game, 38 replays music, 39 saves, 40 runs the collector, 41 plays music
	 * 0, 42 randomises scores and 43 restarts straight into the ingredient test.
	 */
	public final void handleKeyAction( int actionID, int param )
	{
		switch( actionID )
		{

			case 34:
			{
				// param is a keyCodes index; comparing its code with other entries lets two
				// indexes that share a code both match.
				int gameKey = keyCodes[param];

				if( inputEnabled )
				{
					if( gameState == 7 )
					{
						// speech box: scroll the text, key 13 closes it
						if( gameKey == keyCodes[15] || gameKey == keyCodes[8] )
						{
							playSoundFor( KeyMap.scrollDown() );
						}

						if( gameKey == keyCodes[14] || gameKey == keyCodes[2] )
						{
							playSoundFor( KeyMap.scrollUp() );
						}

						// Every key except index 13 plays its sound and stops here; key 13 falls
						// through to setState(7) below.
						if( gameKey != keyCodes[13] )
						{
							playSoundFor( gameKey );
							break;
						}
					}
					else if( gameState == 15 )
					{
						// alchemy: keys 1..8 pick an ingredient
						if( gameKey == keyCodes[1] )
							selectedSlot = 0;
						if( gameKey == keyCodes[2] )
							selectedSlot = 1;
						if( gameKey == keyCodes[3] )
							selectedSlot = 2;
						if( gameKey == keyCodes[4] )
							selectedSlot = 3;
						if( gameKey == keyCodes[5] )
							selectedSlot = 4;
						if( gameKey == keyCodes[6] )
							selectedSlot = 5;
						if( gameKey == keyCodes[7] )
							selectedSlot = 6;
						if( gameKey == keyCodes[8] )
							selectedSlot = 7;

						return;
					}
					else if( gameState == 16 )
					{
						// maze: left, forward, right, back, fire
						if( gameKey == keyCodes[4] || gameKey == keyCodes[16] )
							moveRequest = 0;
						if( gameKey == keyCodes[2] || gameKey == keyCodes[14] )
							moveRequest = 1;
						if( gameKey == keyCodes[6] || gameKey == keyCodes[17] )
							moveRequest = 2;
						if( gameKey == keyCodes[8] || gameKey == keyCodes[15] )
							moveRequest = 3;
						if( gameKey == keyCodes[5] || gameKey == keyCodes[18] )
							moveRequest = 4;

						return;
					}
					else if( gameState == 17 )
					{
						// shootout: keys 1..9
						if( gameKey == keyCodes[1] )
							pressedButton = 0;
						if( gameKey == keyCodes[2] )
							pressedButton = 1;
						if( gameKey == keyCodes[3] )
							pressedButton = 2;
						if( gameKey == keyCodes[4] )
							pressedButton = 3;
						if( gameKey == keyCodes[5] )
							pressedButton = 4;
						if( gameKey == keyCodes[6] )
							pressedButton = 5;
						if( gameKey == keyCodes[7] )
							pressedButton = 6;
						if( gameKey == keyCodes[8] )
							pressedButton = 7;
						if( gameKey == keyCodes[9] )
							pressedButton = 8;

						return;
					}
					else if( gameState != 3 || gameKey != keyCodes[5] && gameKey != keyCodes[18] )
					{
						return;
					}

					// Reached in the speech box on key 13, or in state 3 on the fire keys.
					GameEngine.setState( 7 );
				}
			}
			break;


			case 35:
			{
				int keyCode = keyCodes[param];

				if( inputEnabled )
				{
					// The slot is overwritten without checking whether an earlier entry has been
					// read.
					keyQueue[keyQueueHead] = keyCode;
					keyQueueState[keyQueueHead] = 4;
					keyQueueHead++;

					if( keyQueueHead == 20 )
					{
						keyQueueHead = 0;
					}
				}
			}
			break;


			case 37:

				// gameStarted is cleared first so that the saved record holds only the "no game"
				// byte.
				gameStarted = false;
				resetGame( true );
				saveRecordStore();
				GameEngine.startTransition( 1, 7, 1 );

			break;


			case 38:

				if( pendingScreen != -1 )
				{
					GameEngine.playMusic( pendingScreen );
				}
				else
				{
					GameEngine.playMusic( GameEngine.currentMusic );
				}

			break;


			case 39:

				saveRecordStore();
				pendingScreen = -1;

			break;


			case 40:

				System.gc();

			break;


			case 41:

				GameEngine.playMusic( 0 );

			break;


			case 42:

				resetScores();

			break;


			case 43:

				// Unlike action 37 the score table is kept; level and unlock bits still go back to
				// 0 and are saved.
				gameStarted = false;
				resetGame( false );

				GameEngine.newGame();

				GameEngine.setState( 15 );

			break;

			default:

				break;

		}
	}

	public static String getBlank()
	{
		return "";
	}


	/**
	 * Steps the current stage once per call. Each stage branch returns, so a state change takes
	 * effect on the next call; transition states 18 and 21 set up the next stage and fall to the
	 * end.
	 */
	public final void update()
	{
		frameCounter++;

		if( ( gameState != 5 ) &&
			( gameState != 10 ) &&
			( gameState != 12 ) &&
			( gameState != 13 ) )
		{
			if( gameState == 7 )
			{
				GameEngine.updateSpeechBox();

				return;
			}
			if( gameState == 15 )
			{
				switch( phase )
				{

					// idle
					case 0:

						// A pick counts only if the ingredient exists on this level and is not
						// already in the current row; any other pick is dropped.
						if( selectedSlot != -1 )
						{
							if( ( selectedSlot < ingredientTypes ) && ( ( freeMask & ( 1 << selectedSlot ) ) != 0 ) )
							{
								// place an ingredient
								placedSlots[row][col] = selectedSlot;
								freeMask &= ~( 1 << selectedSlot );
								col++;

								if( col == 3 )
								{
									timer = 20;

									// Counts how many of the three placed ingredients are hidden
									// ones, e.g. hidden {1,4,6} and a row 1,2,6 give 2 matches.
									for( int i = 0; i < 3; i++ )
									{
										if( ( usedMask & ( 1 << placedSlots[row][i] ) ) == 0 )
										{
											rowMatches[row]++;
										}
									}

									// Because a row holds three different ingredients, 3 matches
									// means exactly the hidden set. The bonus is 1000 + (16 - row)
									// x 1000, so 17000 on the first row and 2000 on the last.
									if( rowMatches[row] == 3 )
									{
										// the user completed this test
										phase = 1;
										timer = 13;
										addScore( 1000 + ( ( 16 - row ) * 1000 ) );
									}
									else
									// proceed to another row
									{
										row++;
										col = 0;
										// Every ingredient becomes available again for the new
										// row.
										freeMask = Integer.MAX_VALUE;

										if( row >= 16 )
										{
											// fail
											phase = 2;
											timer = 13;
											addScore( -100 );
										}
										else
										{
											phase = 0;
										}
									}
								}
							}

							selectedSlot = -1;
						}

						// Shrinks the slide offset drawAlchemy uses for the rows, 20 to 0 in five
						// frames.
						timer -= 4;

						if( timer < 0 )
						{
							timer = 0;
						}
					break;

					case 1:

						// showScreen switches to state 7 with return state 15, so phase 3 only
						// runs once the text is closed.
						showScreen( 110, 15 );
						phase = 3;

					break;

					case 2:

						showScreen( 112, 15 );
						phase = 4;

					break;

					case 3:

						// With timer set to 13 this waits 14 frames before leaving.
						timer--;

						if( timer < 0 )
						{
							timer = 0;

							if( highScores != null && level < MAX_LEVELS )
							{
								// Stores the running total, which includes all earlier levels
								// since startNewGame.
								highScores[level] = scoreTotal;
							}

							level++;
							gameStarted = true;

							// The next level starts from its maze (state 19), freeing the
							// ingredient-test resources (pendingAction 0).
							if( level < MAX_LEVELS )
							{
								saveRecordStore();
								pendingAction = 0;
								gameState = 19;
								return;
							}

							// when story ends
							gameStarted = false;
							resetGame( false );
							GameEngine.setState( 24 );
						}

					break;

					case 4:

						timer--;

						if( timer < 0 )
						{
							timer = 0;
							// A failed test repeats the same level from a fresh maze.
							pendingAction = 0;
							gameState = 19;
						}

					break;
				}

				return;
			}
			if( gameState == 16 )
			{
				// Reloads the maze sheet if it was freed, e.g. when returning from the speech box.
				if( tileImage == null || spriteData == null )
				{
					loadResourceSet( 1 );
				}

				switch( subState )
				{
					case 0:
						{
							int lastRequest = -1;

							// Turns the relative request into an absolute direction, e.g. facing
							// east (0) and turning left gives (0 + 3) & 3 = 3, north. Fire (4)
							// leaves lastRequest at -1 and so never moves.
							if( moveRequest != -1 )
							{
								if( moveRequest == 0 )           // left
								{
									lastRequest = (playerDir + 3) & 3;
								}

								if( moveRequest == 1 )      // forward
								{
									lastRequest = playerDir & 3;
								}

								if( moveRequest == 2 )       // right
								{
									lastRequest = (playerDir + 1) & 3;
								}

								if( moveRequest == 3 )      // back
								{
									lastRequest = (playerDir + 2) & 3;
								}
							}

							// The move happens only if the current cell is open toward that side.
							if( ( lastRequest != -1 ) && ( ( mapCells[playerX + ( playerY * mapWidth )] & ( 1 << lastRequest ) ) != 0 ) )
							{
								playerX += dirDx[lastRequest];
								playerY += dirDy[lastRequest];
								// Adds -1, 0, +1 or +2 for left, forward, right and back, so the
								// player ends up facing the way it moved, e.g. facing south (1)
								// and going back gives 3, north.
								playerDir = (playerDir + (moveRequest - 1)) & 3;
							}

							// Alive counts are rebuilt each frame; they feed the solved check
							// below and placeEnemy.
							ghostCount = 0;
							for( int i = 0; i < 8; i++ )
							{
								if( ghostAlive[i] != -1 )
								{
									ghostCount++;

									if( ( playerX == ghostX[i] ) && ( playerY == ghostY[i] ) )
									{
										targetIndex = i;
										stepTimer = 24;
										subState = 1;
									}
								}
							}

							enemyCount = 0;
							for( int i = 0; i < 6; i++ )
							{
								if( enemyAlive[i] != -1 )
								{
									enemyCount++;

									// Checked after the ghosts, so an enemy on the same cell as a
									// ghost takes precedence.
									if( ( playerX == enemyX[i] ) && ( playerY == enemyY[i] ) )
									{
										targetIndex = i;
										stepTimer = 13;
										subState = 4;
									}
								}
							}

							// level is solved when every rule in ruleMask is met
							if( ( ( enemyCount == 0 ) || ( ( ruleMask & ( 1 << 0 ) ) == 0 ) ) &&
											( ( ghostCount == 0 ) || ( ( ruleMask & ( 1 << 1 ) ) == 0 ) ) &&
											( ( ( playerX == exitPositions[mapIndex << 1] ) && ( playerY == exitPositions[( mapIndex << 1 ) + 1] ) ) || ( ( ruleMask & ( 1 << 2 ) ) == 0 ) ) )
							{
								subState = 2;
								stepTimer = 39;
							}

							// consume move request
							moveRequest = -1;
						}

					break;

					// After 24 frames the ghost is removed and the shootout starts (state 21),
					// freeing the maze resources (pendingAction 1).
					case 1:

						if( --stepTimer <= 0 )
						{
							ghostAlive[targetIndex] = -1;
							pendingAction = 1;
							gameState = 21;
						}

						moveRequest = -1;

					break;

					// After 39 frames the ingredient test starts (state 18), freeing the maze
					// resources.
					case 2:

						if( --stepTimer <= 0 )
						{
							pendingAction = 1;
							gameState = 18;
						}

						moveRequest = -1;

					break;

					// The player has 13 frames to press fire; otherwise the enemy escapes.
					case 4:

						stepTimer--;

						if( moveRequest == 4 )
						{
							subState = 6;
							stepTimer = 13;
						}
						else if( stepTimer <= 0 )
						{
							subState = 7;
							stepTimer = 13;
						}

						moveRequest = -1;

					break;

					case 5:

						if( --stepTimer <= 0 )
						{
							ghostAlive[targetIndex] = -1;
							trapCount--;

							if(trapCount < 0 )
							{
								trapCount = 0;
							}

							subState = 0;
						}

						moveRequest = -1;

					break;

					case 6:

						if( --stepTimer <= 0 )
						{
							enemyAlive[targetIndex] = -1;
							subState = 0;
							addScore( 1000 );
						}

						moveRequest = -1;

					break;

					// Counts down until below 0 (14 frames), then moves the enemy elsewhere,
					// avoiding the player's cell, and costs 100 points.
					case 7:

						if( --stepTimer < 0 )
						{
							stepTimer = 0;

							// the enemy moves to a new cell
							placeEnemy( targetIndex, enemyCount, trapCount, playerX, playerY );

							addScore( -100 );
							moveRequest = -1;
							subState = 0;
						}

					break;
				}

				return;
			}
			if( gameState == 17 )
			{

				switch( bonusState )
				{
					case 0:

						// Keys 1 to 9 give buttons 0 to 8: the column (button % 3) picks the slot
						// and the row (button / 3) must equal the slot's variant. For example key
						// 5 is button 4, slot 1, row 1, which needs variant 1.
						if( pressedButton != -1 )
						{
							activeSlot = pressedButton % 3;
							flashTimer = 3;

							// a key of the wrong row on an enemy slot cancels it
							if(slotNoHit[slotTypes[activeSlot]] == 0)
							{
								if( ( pressedButton >= 0 && pressedButton <= 2 && ( slotVariants[activeSlot] != 0 ) ) ||
										 ( pressedButton >= 3 && pressedButton <= 5 && ( slotVariants[activeSlot] != 1 ) ) ||
										 ( pressedButton >= 6 && pressedButton <= 8 && ( slotVariants[activeSlot] != 2 ) ) )
								{
									flashTimer = 0;
									pressedButton = -1;
									slotTimers[activeSlot] = 0;
									slotStates[activeSlot] = 5;
								}
							}

							// Only presses on a shown slot (states 1 and 2) are scored; any other
							// press resets the combo.
							if( ( slotStates[activeSlot] > 0 ) && ( slotStates[activeSlot] <= 2 ) )
							{
								// A type 0 slot (slotNoHit 1) must not be hit: pressing it while
								// shown costs a life and 100 points.
								if(slotNoHit[slotTypes[activeSlot]] != 0)
								{
									if(pressedButton != -1)
									{
										slotStates[activeSlot] = 4;
										remainingLives--;
										addScore( -100 );
										addCombo(0, 0);

										if( remainingLives <= 0 )
										{
											bonusState = 2;
											return;
										}
									}
								}
								else if( slotStates[activeSlot] == 1 )
								{
									slotStates[activeSlot] = 5;
									addCombo(0, 0);
								}
								else if( ( ( pressedButton >= 0 && pressedButton <= 2 ) &&
												( slotVariants[activeSlot] == 0 ) ) ||
										( ( pressedButton >= 3 && pressedButton <= 5 ) &&
												( slotVariants[activeSlot] == 1 ) ) ||
										( ( pressedButton >= 6 && pressedButton <= 8 ) &&
												( slotVariants[activeSlot] == 2 ) ) )
								{
									hits++;

									// variants have different score values
									if(slotVariants[activeSlot] == 0)
									{
										addScore( 250 );
										addCombo(1, activeSlot);
									}
									else if(slotVariants[activeSlot] == 1)
									{
										addScore( 500 );
										addCombo(1, activeSlot);
									}
									else
									{
										addScore( 1000 );
										addCombo(1, activeSlot);
									}

									// A hit with more than speed - 7 frames left (more than 6 of
									// 13) goes to state 7 and keeps the variant in slotPending; a
									// later hit goes to state 6.
									if( slotTimers[activeSlot] > ( slotState2Delay[slotTypes[activeSlot]] * speed ) - 7 )
									{
										slotStates[activeSlot] = 7;
										slotPending[activeSlot] = slotVariants[activeSlot];
									}
									else
									{
										slotStates[activeSlot] = 6;
									}
								}
								else
								{
									addCombo(0, 0);
								}

								// The outcome frame (states 4 to 7) lasts speed frames before the
								// slot resets.
								slotTimers[activeSlot] = speed;
							}
							else
							{
								addCombo(0, 0);
							}
						}

						// advance the cycle of every slot
						for( int slot = 0; slot < 3; slot++ )
						{
							if( slotTimers[slot] > 0 )
							{
								slotTimers[slot]--;
							}
							else
							{
								slotStates[slot]++;

								if( slotStates[slot] == 1 )
								{
									// Type 1 has a zero state-1 delay and goes straight to state
									// 2.
									if( ( slotTimers[slot] = ( slotState1Delay[slotTypes[slot]] * speed ) ) == 0 )
									{
										slotStates[slot] = 2;
									}
								}

								if( slotStates[slot] == 2 )
								{
									// Type 0 has a zero state-2 delay, so it hides and is
									// re-rolled without costing a life; type 1 stays 13 frames.
									if( ( slotTimers[slot] = ( slotState2Delay[slotTypes[slot]] * speed ) ) == 0 )
									{
										slotStates[slot] = 0;
										// The next appearance comes after 5, 18, 31 or 44 frames,
										// and the new slot type is 0 or 1 with equal odds.
										slotTimers[slot] = randomBelow( 4 ) * speed + 5;
										slotTypes[slot] = randomBelow( 2 );

										if( slotTypes[slot] == 1 )
										{
											slotVariants[slot] = pickSlotVariant();
										}
										else
										{
											slotVariants[slot] = -1;
										}
									}
								}

								// A type 1 target that was not hit in time costs a life; at 0
								// lives the round is lost and the remaining slots are not advanced
								// this frame.
								if( slotStates[slot] == 3 )
								{
									slotTimers[slot] = speed;

									remainingLives--;
									addCombo(0, 0);

									if( remainingLives <= 0 )
									{
										bonusState = 2;
										break;
									}
								}

								if( slotStates[slot] >= 4 )
								{
									slotStates[slot] = 0;
									slotTimers[slot] = randomBelow( 4 ) * speed + 5;
									slotTypes[slot] = randomBelow( 2 );

									if( slotTypes[slot] == 1 )
									{
										slotVariants[slot] = pickSlotVariant();
									}
									else
									{
										slotVariants[slot] = -1;
									}
								}
							}
						}

						// Reaching 15 hits wins the round with a 2500 point bonus.
						if( hits >= targetHits )
						{
							bonusState = 1;
							addScore( 2500 );
						}

						if( flashTimer > 0 )
						{
							flashTimer--;
						}

						pressedButton = -1;

					break;

					case 1:

						showScreen( 106, 17 );
						bonusState = 3;

					break;

					case 2:

						showScreen( 108, 17 );
						bonusState = 4;

					break;

					case 3:

						// A win returns to the same maze with its state kept (state 20); a loss
						// restarts the level's maze (state 19). Both free the shootout resources.
						pendingAction = 2;
						gameState = 20;

					break;

					case 4:

						pendingAction = 2;
						gameState = 19;

					break;
				}

				return;
			}
			if( ( gameState == 19 ) || ( gameState == 20 ) )
			{
				resumeGame( pendingAction );

				return;
			}
			if( gameState == 18 )
			{
				int actionID = pendingAction;

				// Painting first puts the transition notice on screen before the blocking loads
				// below.
				repaint();
				serviceRepaints();

				// release the resources of the previous stage
				if( actionID >= 0 && actionID <= 2 )
				{
					releaseResources( actionID );
				}

				// Ingredient count by level: 4 on levels 0 to 1, 5 on 2 to 3, 6 on 4 to 5, 7 on 6
				// to 8 and 8 on 9 to 11.
				ingredientTypes = 4;

				// more ingredient types on later levels
				switch( level )
				{
					case 2: case 3:
						ingredientTypes = 5;
						break;
					case 4: case 5:
						ingredientTypes = 6;
						break;
					case 6: case 7: case 8:
						ingredientTypes = 7;
						break;
					case 9: case 10: case 11:
						ingredientTypes = 8;
						break;
				}

				loadResourceSet( 0 );

				// This is capped at 8 because ingredientSprites and the selection keys 1..8 cover
				// only 8 ingredients.
				if( ingredientTypes > 8 )
				{
					ingredientTypes = 8;
				}

				// Starts with every bit set; each pick below clears one, leaving three cleared
				// bits for the hidden ingredients.
				usedMask = Integer.MAX_VALUE;

				// pick the 3 hidden ingredients
				for( int i = 0; i < 3; i++ )
				{
					int index = 0;
					do
					{
						// This retries until it finds an index whose bit is still set, so it needs
						// ingredientTypes >= 3 or it never ends. Here it is 4..8.
						index = randomBelow( ingredientTypes );
					}
					while( ( usedMask & ( 1 << index ) ) == 0 );

					usedMask &= ~( 1 << index );
				}

				// Clears all 16 rows so drawAlchemy and the match count start from empty.
				for( int k = 0; k < 16; k++ )
				{
					for( int i = 0; i < 3; i++ )
					{
						placedSlots[k][i] = -1;
					}

					rowMatches[k] = 0;
				}

				row = 0;
				col = 0;
				phase = 0;
				freeMask = Integer.MAX_VALUE;
				selectedSlot = -1;
				gameState = 15;

				// show introductory message on very first test
				if( ( unlockFlags & 0x10 ) != 0x10 )
				{
					unlockFlags |= 0x10;
					showScreen( 103, 15 );
				}
				else
				{
					gameState = 15;
					GameEngine.playMusic( 3 );
				}
			}
			else if( gameState == 21 )
			{
				int actionID = pendingAction;

				repaint();
				serviceRepaints();

				// release the resources of the previous stage
				if( actionID >= 0 && actionID <= 2 )
				{
					releaseResources( actionID );
				}

				int textId = 0;

				loadResourceSet( 2 );

				// Each slot starts hidden and appears after 5 to 44 frames with a random type.
				for( int i = 0; i < 3; i++ )
				{
					slotStates[i] = 0;
					slotTimers[i] = randomBelow( 4 ) * speed + 5;
					slotTypes[i] = randomBelow( 2 );

					if( slotTypes[i] == 1 )
					{
						slotVariants[i] = pickSlotVariant();
					}
					else
					{
						slotVariants[i] = -1;
					}
				}

				maxLives = DEF_MAX_LIVES;
				remainingLives = DEF_MAX_LIVES;
				pressedButton = -1;
				hits = 0;
				targetHits = 15;
				bonusState = 0;
				flashTimer = 0;
				activeSlot = 1;
				comboCount = 0;
				comboSlot = 0;
				comboTimer = 0;

				// Fixed pace of the round: the unit multiplied into every slot delay.
				speed = 13;

				gameState = 17;

				// introductory messages on levels 1, 4 and 8
				if( ( level == 0 && ( unlockFlags & ( 1 << 1 ) ) != ( 1 << 1 ) ) ||
						( level == 3 && ( unlockFlags & ( 1 << 2 ) ) != ( 1 << 2 ) ) ||
						( level == 7 && ( unlockFlags & ( 1 << 3 ) ) != ( 1 << 3 ) ) )
				{
					int flag;

					if( level == 0 )
					{
						flag = 1 << 1;
						textId = 96;
					}
					else if( level == 3 )
					{
						flag = 1 << 2;
						textId = 99;
					}
					else
					{
						flag = 1 << 3;
						textId = 101;
					}

					unlockFlags |= flag;
					showScreen( textId, 17 );
				}
				else
				{
					gameState = 17;
					GameEngine.playMusic( 2 );
				}
			}
		}
	}


	/**
	 * Cases 1 to 6 load the sprite table or image of the ingredient test, maze or shootout only
	 * when it is null; loadResourceSet clears both first so each call reloads.
	 */
	public final void prepareState( int state )
	{
		switch( state )
		{
			case 0:

				loadResourceSet( 1 );

			break;

			case 7:
				// With a game in progress the saved progress is read again and play resumes at the
				// saved level; otherwise a new game starts at level 0.
				if( gameStarted )
				{
					loadRecordStore();
					startNewGame( 1 );
				}
				else
				{
					startNewGame( 0 );
				}
			break;

			case 1:

				if( spriteData == null )
				{
					loadSpriteSheet( "/alchemy.bin", 2 );
				}

			break;

			case 2:

				if( tileImage == null )
				{
					tileImage = loadImageResource( "/alchemy.png" );
				}

			break;

			case 3:

				if( spriteData == null )
				{
					loadSpriteSheet( "/maze.bin", 2 );
				}

			break;

			case 4:

				if( tileImage == null )
				{
					tileImage = loadImageResource( "/maze.png" );
				}

			break;

			case 5:

				if( spriteData == null )
				{
					loadSpriteSheet( "/shootout.bin", 2 );
				}

			break;

			case 6:

				if( tileImage == null )
				{
					tileImage = loadImageResource( "/shootout.png" );
				}

			break;

			default:

				break;
		}
	}

	/**
	 * Returns seconds unchanged; chapter is not used.
	 */
	public static int selectSecond(int chapter, int seconds)
	{
		return seconds;
	}


	public final void stopGame()
	{
		try {
		// Clearing looping ends the run loop after its current frame.
		looping = false;
		midlet.quit();
		}
		catch(Throwable oe) {
		}
	}


	/**
	 * Only 7 acts, starting music 0; Throwables are swallowed.
	 */
	public static void onMenuAction( int param )
	{
		try {
		switch( param )
		{
			case 7:
				GameEngine.playMusic( 0 );
			break;

			case 16:
				return;
		}
		}
		catch(Throwable oe) {
		}
	}


	/**
	 * Adds the time since hideNotify to the FPS window start so the hidden period does not count;
	 * param 16 moves the engine to state 18.
	 */
	public final void handleRepaint( int param )
	{

		lastFrameTime = System.currentTimeMillis();

		addElapsed( now() - hideTime );

		switch( param )
		{
			case 4:
			case 5:
			break;

			case 16:

				GameEngine.setState( 18 );

			break;
		}
	}


	/**
	 * Paired with markTime: adds the time since markTime(18) to the FPS window start.
	 */
	public final void onActivate( int param )
	{
		if( param == 18 )
		{
			addElapsed( now() - markStart );
		}
	}


	public static void markTime( int param )
	{
		if( param == 18 )
		{
			markStart = now();
		}
	}


	private void addElapsed( long delta )
	{
		fpsWindowStart += delta;
	}


	public final void render( Graphics g )
 	{

		// Must come first: drawSprite draws through this reference.
		currentGraphics = g;

		try
		{
			switch( gameState )
			{
				case 7:

					// The box draws over a cleared screen with the interrupted stage underneath
					// it.
					g.setColor( 0x00000000 );
					g.fillRect( 0, 0, SCREEN_W, SCREEN_H );

					// the speech box is drawn over the stage it returns to
					switch( returnState )
					{
						case 15:

							drawAlchemy( g );

							break;

						case 16:

							drawMaze( g );

							break;

						case 17:

							drawShootout( g );

							break;
					}

					GameEngine.drawSpeechBoxLayer( g, 0 );
					GameEngine.drawSpeechBoxLayer( g, 1 );

				break;

				case 15:

					drawAlchemy( g );

					break;

				case 16:

					drawMaze( g );

					break;

				case 17:

					drawShootout( g );

					break;

				case 18:
				case 19:
				case 20:
				case 21:

					int fontWidth  = 0;
					int textHeight = 0;
					int startX = 0;
					int startY = 0;

					String noticeText = null;
					g.setColor( 0x00000000 );
					g.fillRect( 0, 0, SCREEN_W, SCREEN_H );

					switch( gameState )
					{
						case 18:

							noticeText = texts[91];

							break;

						case 19:

						case 20:

							noticeText = texts[91];

							break;

						case 21:

							noticeText = texts[91];

							break;
					}

					// Centres the text horizontally and puts it one line above the middle, e.g. a
					// 60 px string starts at x = 64 - 30 = 34.
					if( noticeText != null )
					{
						fontWidth = titleFont.stringWidth( noticeText );
						textHeight = titleFont.getHeight();
						startX = ( SCREEN_W >> 1 ) - ( fontWidth >> 1 );
						startY = ( SCREEN_H >> 1 ) - ( textHeight );

						titleFont.drawString( g, noticeText, startX, startY, false );
					}

				break;
			}
		}
		catch(Exception oe)
		{

		}

		Runtime.getRuntime().freeMemory();


	}

	/**
	 * Each frame runs GameEngine.tick with the time since the previous frame, then paints
	 * synchronously. A frame shorter than 76 ms waits for the rest, e.g. 30 ms of work waits 46
	 * ms; a longer one only yields. Exceptions inside a frame are swallowed.
	 */
	public final void run()
	{
		while (looping && running) {
			long start = System.currentTimeMillis();
			int deltaTime = (int)(start - lastFrameTime);
			lastFrameTime = start;

			try
			{
				// showNotify clears the flag, so the second check skips the frame only if the
				// canvas is still hidden afterwards.
				if(hidden) {
					showNotify();
				}

				if(hidden) {
					continue;
				}


				GameEngine.tick(deltaTime);
				repaint();
				serviceRepaints();
				painted = false;
			}
			catch (Exception e) {
			}

			long end = System.currentTimeMillis();

			// When more than 1000 ms have passed since the window start, the count is published
			// and a new window begins.
			if (end - fpsWindowStart > 1000)
			{
				fpsDisplay = frameCount;
				fpsWindowStart = end;
				frameCount = 0;
			}
			else
			{
				frameCount++;
			}

			long update = end - start;

			if (update < DEF_UPDATE_FREQUENCY)
			{
				synchronized(this) {
				try {
					wait(DEF_UPDATE_FREQUENCY - update);
				} catch (InterruptedException e) {
				}
				}
			}
			else
			{
				Thread.yield();
			}
		}
	}


	/**
	 * Draws the game through GameEngine.draw, then stacks the enabled debug lines from the top
	 * edge, one font line each.
	 */
	public final void paint( Graphics g )
	{
		GameEngine.draw( g );

		// cheats display
		if( this.font != null )
		{
			String str;
			int fontHeight = font.getHeight();
			int startY = 0;

			// show frames per second
			if( showFps )
			{
				str = Integer.toString( fpsDisplay );
				font.drawString( g, str, 0, startY, false );
				startY += fontHeight;
			}

			// show total and free heap
			if( showMemory )
			{
				str = Long.toString( Runtime.getRuntime().totalMemory() );
				String freeStr = Long.toString( Runtime.getRuntime().freeMemory() );
				font.drawString( g, ( "HEAP:" + str ), 0, startY, false );
				startY += fontHeight;

				font.drawString( g, ( "FREE:" + freeStr ), 0, startY, false );
				startY += fontHeight;
			}

			// show key codes
			if( showKeys )
			{
				font.drawString( g, ( "P:" + lastKeyDown ), 0, startY, false );
				startY += fontHeight;
				font.drawString( g, ( "R:" + lastKeyUp ), 0, startY, false );
				startY += fontHeight;
			}

			// show screen size
			if( showSize )
			{
				str = Integer.toString( SCREEN_W );
				font.drawString( g, ( "WIDTH:" + str ), 0, startY, false );
				startY += fontHeight;

				str = Integer.toString( SCREEN_H );
				font.drawString( g, ( "HEIGHT:" + str ), 0, startY, false );
				startY += fontHeight;
			}

			// show language
			if( showLanguage )
			{
				str = GameEngine.languageNames[0];
				font.drawString( g, str, 0, startY, false );
			}
		}
	}



	public TeamMonsterCanvas( CJCMIDlet midlet )
	{
		// false keeps the normal key events, so keyPressed and keyReleased are delivered.
		super( false );

		setFullScreenMode( true );
		TeamMonsterCanvas.midlet = midlet;

		random = new Random();

		keyQueue = new int[20];
		keyQueueState = new byte[20];

		for( int i = 0; i < 20; i++ )
		{
			keyQueueState[i] = 0;
			keyQueue[i] = 0;
		}

		keyQueueHead = 0;
		gameState = 0;
	}


	/**
	 * running must be true before the thread starts, or run exits at once.
	 */
	public final void startThread()
	{
		running = true;
		gameThread = new Thread(this);

		if( gameThread != null )
			gameThread.start();

		GameEngine.start();
	}


	/**
	 * The loop ends at its next check of running; the thread reference is dropped.
	 */
	public static void stopThread()
	{
		running = false;

		gameThread = null;

		System.gc();
	}

    /**
     * Acts once per hide: records the time for handleRepaint and stops the music.
     */
    public final void hideNotify()
    {
		if(!hidden)
		{
			hidden = true;
			hideTime = now();
			GameEngine.stopMusic();
		}
    }

    /**
     * Starts transition 8 and clears the flag; the run loop also calls it while the canvas is
     * hidden.
     */
    public final void showNotify()
    {
    	if( hidden )
    	{
		    GameEngine.startTransition( -1, 8, 0 );

		    hidden = false;
		}
    }

	/**
	 * Enables input and resets the running score. Mode 0 starts level 0: it builds the maze, marks
	 * a game as started in the unlock bits and opens introduction text 92, which returns to the
	 * maze. Any other mode resumes the saved level through state 19.
	 */
	private void startNewGame( int gameMode )
	{
		inputEnabled = true;
		scoreTotal = 0;
		returnState = -1;

		GameEngine.releaseSpeechBox();

		switch( gameMode )
		{
			case 0:

				if( level != 0 )
				{
					level = 0;
				}

				resetLevelCells( level, 2, 2, 7, false );
				unlockFlags |= 1;
				showScreen( 92, 16 );

			break;

			default:

				gameState = 19;
				resumeGame( -1 );

			break;
		}

		GameEngine.freeMemory();
	}


	/**
	 * The result is taken modulo range, so range must not be 0.
	 */
	private static int randomBelow( int range )
	{
		return Math.abs( random.nextInt() ) % range;
	}


	/**
	 * Resource folder of the current language, e.g. "/fr".
	 */
	public static String getBasePath()
	{
		return "/" + languageCode;
	}


	public static String getLanguage()
	{
		return languageCode;
	}


	/**
	 * Down keys play sound 2, up keys sound 1, keys 12, 18 and 5 sound 5; any other key is silent.
	 */
	private static void playSoundFor( int gameKey )
	{
		if( gameKey != keyCodes[15] && gameKey != keyCodes[8] )
		{
			if( gameKey != keyCodes[14] && gameKey != keyCodes[2] )
			{
				if( gameKey == keyCodes[12] || gameKey == keyCodes[18] || gameKey == keyCodes[5] )
				{
					GameEngine.playSound( 5 );
				}

				return;
			}

			GameEngine.playSound( 1 );
			return;
		}

		GameEngine.playSound( 2 );
	}


    /**
     * Opens the store without creating it; a missing store or any read error returns false and
     * leaves the current values in place. Layout of record 1: a flag byte, then if it is positive
     * a short level, an int of unlock bits and 12 int scores, 55 bytes in all.
     */
    public static boolean loadRecordStore()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore( "TeamMonsterRMS", false );

            if( rs.getNumRecords() > 0 )
            {
                byte[] data = rs.getRecord( 1 );

                /* Construct a DataInputStream for the byte array retrieved from the record. */
                DataInputStream ds;
                ds = new DataInputStream( new ByteArrayInputStream( data ) );

                byte bStored;
                bStored = ds.readByte();

                // A zero flag is what saveRecordStore writes when no game is in progress, so level
                // and scores are not read.
                if( bStored > 0 )
                {
                    gameStarted = true;
                    level = ds.readShort();
                    unlockFlags = ds.readInt();

                    // LOAD SCORES
                    for( int i = 0; i < MAX_LEVELS; i++ )
                    {
                        highScores[i] = ds.readInt();
                    }
                }
                else
                {
                    gameStarted = false;
                }

                ds.close();
            }

            rs.closeRecordStore();

            return true;

        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }


    /**
     * Writes the layout that loadRecordStore reads: one byte 0 without a game, otherwise 1, level,
     * unlock bits and the 12 scores. It replaces record 1 when the store has records and adds one
     * otherwise. Any exception returns false.
     */
    private boolean saveRecordStore()
    {
    	System.out.println("saveRecordStore() - saving record store, bGameStarted:" + gameStarted);

        RecordStore rs = null;
        boolean result = true;

        ByteArrayOutputStream bas = null;

        DataOutputStream dos = null;

        try
        {
			bas = new ByteArrayOutputStream();
			dos = new DataOutputStream( bas );

			if( gameStarted )
			{
				dos.writeByte( 1 );

				dos.writeShort( level );
				dos.writeInt( unlockFlags );

				for( int i = 0; i < MAX_LEVELS; i++ )
		        {
					dos.writeInt( highScores[i] );
		        }
			}
			else
			{
				dos.writeByte( 0 );
			}

			byte[] ab = bas.toByteArray();
			rs = RecordStore.openRecordStore( "TeamMonsterRMS", true );

			if ( rs.getNumRecords() > 0 )
			{
				rs.setRecord( 1, ab, 0, ab.length );
			}
			else
			{
				rs.addRecord( ab, 0, ab.length );
			}

			if( !this.recordSaved ) {
		          this.recordSaved = true;
			}

			dos.close();
			bas.close();
			rs.closeRecordStore();
        }

        catch ( Exception e )
        {
            result = false;
        }

        return result;
    }


	/**
	 * Returns -2 when there is no table, -1 for an index of 12 or more, otherwise the stored
	 * score.
	 */
	public static int getScore( int levelId )
	{
		int result = -2;

		if( highScores == null )
		{
			return result;
		}

		result = -1;

		if( levelId < MAX_LEVELS )
		{
			result = highScores[levelId];
		}

		return result;
	}


	/**
	 * Sums all 12 level scores, or returns -2 when there is no table.
	 */
	public static int getTotalScore()
	{
		int result = 0;

		if( highScores == null )
		{
			return -2;
		}

		for( int i = 0; i < MAX_LEVELS; i++ )
		{
			result += highScores[i];
		}

		return result;
	}


	/**
	 * Clamps at 0, e.g. 50 points minus 100 gives 0.
	 */
	private static void addScore(int score)
	{
		scoreTotal += score;
		if( scoreTotal < 0 )
		{
			scoreTotal = 0;
		}
	}



	private void resetScores()
	{
		System.out.println( "ResetScores() - m_Scores:" + highScores );

		if( highScores == null )
		{
			highScores = new int[MAX_LEVELS];
		}

		// fill the table with random scores
		for( int i = 0; i < MAX_LEVELS; i++ )
		{
			// Each score is a multiple of 100 from 0 to 3 x 10000 + 9 x 1000 + 9 x 100 = 39900.
			highScores[i] = randomBelow( 4 ) * 10000 + randomBelow( 10 ) * 1000 + randomBelow( 10 ) * 100;
		}
	}


	/**
	 * Returns to level 0 with no unlocks, optionally re-rolls the scores, and saves.
	 */
	private void resetGame( boolean startingNewGame )
	{
		// start first level
		level = 0;

		unlockFlags = 0;

		if( startingNewGame )
		{

			resetScores();
		}

		saveRecordStore();
	}



	/**
	 * Reads one writeUTF-style string from the resource and splits it into texts at each '\r',
	 * keeping '\n' inside a text. Characters after the last '\r' are dropped; a text may be at
	 * most 2048 characters and there may be at most 142 texts. Any failure, including an empty
	 * string, is rethrown unchecked.
	 */
	public final boolean loadTexts( KeyMap loader, String sTextsPath )
	{
		try
		{
			if( loader == null || sTextsPath == null )
			{
				return false;
			}

			if( this.texts == null )
			{
				this.texts = new String[142];
			}

			int i = 0;
			int t = 0;
			boolean reading = true;
			String s = "";
			InputStream in = loader.getClass().getResourceAsStream( sTextsPath );
			DataInputStream dataInputStream = new DataInputStream( in );
			char ch;
			char[] aux = new char[2048];
			int k = 0;

			s = dataInputStream.readUTF();

			// each text ends with '\r'
			while( reading )
			{
				ch = s.charAt( t++ );

				if( ch != '\r' && ch != '\n' )
				{
					aux[k++] = ch;
				}
				else if( ch == '\n' )
				{
					aux[k++] = '\n';
				}
				else if( ch == '\r' )
				{
					texts[i++] = new String( aux, 0, k );
					k = 0;
				}

				if( t >= s.length() )
				{
					reading = false;
				}
			}

			dataInputStream.close();
			return true;
		}
		catch( Throwable thrown )
		{
			throw rethrowUnchecked( thrown );
		}
	}


	/**
	 * Opens speech-box text phraseNumber and sets the stage to return to; callers change gameState
	 * only after this when they want to leave the box at once.
	 */
	private static void showScreen( int phraseNumber, int returnAction )
	{
		GameEngine.loadSpeechBox( "/speechbox.png", "/speachbox_arrows.png", "/gui_portraits.png" );
		GameEngine.setSpeechText( phraseNumber );
		returnState = returnAction;
		gameState = 7;
	}


	/**
	 * Frees the speech box, restarts the stage's music (3 ingredient test, 1 maze, 2 shootout) and
	 * goes back to the stored stage.
	 */
	public static void resumeGameFromReturn()
	{
		int screen = -1;

		GameEngine.releaseSpeechBox();

		switch( returnState )
		{
			case 15:

				screen = 3;

			break;

			case 16:

				screen = 1;

			break;

			case 17:

				screen = 2;

			break;
		}

		if( screen >= 0 )
		{
			GameEngine.playMusic( screen );
		}

		gameState = returnState;
		returnState = -1;
	}


	// alchemy test
	private void drawAlchemy( Graphics g )
	{
		// Sprite positions come from the loaded table: entries 14 to 16 are the three row slots,
		// 18 to 25 the ingredient tray and 17 the row result.
		int first = 0;
		short x = 0;
		short y = 0;
		int spriteId = 0;

		// draw the background
		drawSprite( g, 13, 0, 0, 0 );

		// only the last 4 rows are shown
		final int slotHeight = 21;
		int matchHeight = 0;

		if( row >= 4 )
		{
			// Only 4 rows fit: past rows row-3..row-1 plus the current row. For example, on row 6 it
			// shows rows 3, 4 and 5, then row 6.
			first = ( row - 4 ) + 1;
			// New rows start lower by the timer value and slide up as update shrinks it, but only
			// during play (phase 0).
			matchHeight = timer;

			if( phase != 0 )
			{
				matchHeight = 0;
			}
		}

		// Each earlier row is drawn centred on its slot positions, 21 px below the previous one.
		for( int i = first; i < row; i++ )
		{
			for( int h = 0; h < 3; h++ )
			{
				spriteId = ingredientSprites[placedSlots[i][h]];
				x = spriteData[( 14 + h ) * 6 + 4];
				y = spriteData[( 14 + h ) * 6 + 5];
				drawSprite( g, spriteId, x - ( spriteData[spriteId * 6 + 2] >> 1 ), y - ( spriteData[spriteId * 6 + 3] >> 1 ) + matchHeight, 0 );
			}

			// row evaluation
			spriteId = 5 + rowMatches[i];
			x = spriteData[106];
			y = spriteData[107];
			drawSprite( g, spriteId, x - ( spriteData[spriteId * 6 + 2] >> 1 ), y - ( spriteData[spriteId * 6 + 3] >> 1 ) + matchHeight, 0 );

			matchHeight += slotHeight;
		}

		// now draw the current row
		if( phase != 3 )
		{
			for( int h = 0; h < col; h++ )
			{
				spriteId = ingredientSprites[placedSlots[row][h]];
				x = spriteData[( 14 + h ) * 6 + 4];
				y = spriteData[( 14 + h ) * 6 + 5];
				drawSprite( g, spriteId, x - ( spriteData[spriteId * 6 + 2] >> 1 ), y - ( spriteData[spriteId * 6 + 3] >> 1 ) + matchHeight, 0 );
			}
		}

		// ingredients still available
		for( int i = 0; i < ingredientTypes; i++ )
		{
			if( ( ( freeMask & ( 1 << i ) ) != 0 ) )
			{
				spriteId = ingredientSprites[i];
				x = spriteData[( 18 + i ) * 6 + 4];
				y = spriteData[( 18 + i ) * 6 + 5];
				drawSprite( g, spriteId, x - ( spriteData[spriteId * 6 + 2] >> 1 ), y - ( spriteData[spriteId * 6 + 3] >> 1 ), 0 );
			}
		}
	}


	/**
	 * 0 is the ingredient test, 1 the maze, 2 the shootout; both fields are cleared so
	 * prepareState reloads them.
	 */
	private void loadResourceSet( int id )
	{
		switch( id )
		{
			case 0:

				tileImage = null;
				spriteData = null;
				prepareState( 1 );
				prepareState( 2 );

				break;

			case 1:

				tileImage = null;
				spriteData = null;
				prepareState( 3 );
				prepareState( 4 );

				break;

			case 2:

				tileImage = null;
				spriteData = null;
				prepareState( 5 );
				prepareState( 6 );

				break;
		}
	}


	/**
	 * Every id drops the same two fields; the id only limits which calls do anything.
	 */
	private static void releaseResources( int id )
	{
		switch( id )
		{
			case 0:

				tileImage = null;
				spriteData = null;

				break;

			case 1:

				tileImage = null;
				spriteData = null;

				break;

			case 2:

				tileImage = null;
				spriteData = null;

				break;
		}

		GameEngine.freeMemory();
	}


	// places enemy i on a free cell
	private void placeEnemy( int i, int enemies, int ghosts, int avoidX, int avoidY )
	{
		// Draws random cells until one passes every check.
		boolean found = false;

		do
		{
			found = true;

			enemyX[i] = randomBelow( mapWidth );
			enemyY[i] = randomBelow( mapHeight );
			enemyAlive[i] = 0;

			for( int c = 0; c < enemies; c++ )
			{
				// Compares against enemies 0 to enemies - 1 other than i, whether they are alive
				// or not.
				if( ( c != i ) && ( enemyX[i] == enemyX[c] ) && ( enemyY[i] == enemyY[c] ) )
				{
					found = false;
					break;
				}
			}

			// This rejects the start cell, the exit, the cell (avoidX, avoidY) and ghosts 0..ghosts-1.
			// It retries until a cell fits; maps hold at least 24 cells.
			if( ( enemyX[i] == startPositions[mapIndex * 3] ) && ( enemyY[i] == startPositions[mapIndex * 3 + 1] ) )
			{
				found = false;
			}

			if( ( enemyX[i] == exitPositions[mapIndex << 1] ) && ( enemyY[i] == exitPositions[( mapIndex << 1 ) + 1] ) )
			{
				found = false;
			}

			if( ( enemyX[i] == avoidX ) && ( enemyY[i] == avoidY ) )
			{
				found = false;
			}

			for( int c = 0; c < ghosts; c++ )
			{
				if( ( enemyX[i] == ghostX[c] ) && ( enemyY[i] == ghostY[c] ) )
				{
					found = false;
				}
			}
		}
		while( found == false );
	}


	/**
	 * Sets the maze up for map index: size, random cell styles, two enemies, two ghosts and the
	 * player at the start facing its start direction, then switches to state 16. Ghosts avoid
	 * enemies, the start, the exit and each other; enemies are placed first and avoid the start
	 * and exit.
	 */
	private void resetLevelCells( int index, int spidersToCreate, int ghostsToCreate, int roomId, boolean loadSprites )
	{
		if( loadSprites )
		{
			loadResourceSet( 1 );
		}

		mapIndex = index;
		mapCells = mapData[mapIndex];
		ruleMask = 7;

		mapWidth = mapSizes[mapIndex << 1];
		mapHeight = mapSizes[( mapIndex << 1 ) + 1];

		if( cellFlags != null )
		{
			cellFlags = null;
		}

		cellFlags = new int[mapWidth * mapHeight];

		if( cellColors != null )
		{
			cellColors = null;
		}

		cellColors = new int[mapWidth * mapHeight];

		// random cell styles
		for( int k = 0; k < ( mapWidth * mapHeight ); k++ )
		{
			// Random bits 0 to 9 hold the wall, floor, door, floor-item and colour styles decoded
			// in drawMaze.
			cellFlags[k] = randomBelow( 1024 );

			// Four cells in five lose their floor item.
			if( randomBelow( 5 ) != 0 )
			{
				cellFlags[k] &= ~0xc0;
			}

			// Each of these item bits is set with a 1 in 10 chance.
			if( randomBelow( 10 ) == 0 )
			{
				cellFlags[k] |= 0x800;
			}

			if( randomBelow( 10 ) == 0 )
			{
				cellFlags[k] |= 0x1000;
			}

			if( randomBelow( 10 ) == 0 )
			{
				cellFlags[k] |= 0x2000;
			}

			if( randomBelow( 10 ) == 0 )
			{
				cellFlags[k] |= 0x4000;
			}
		}

		for( int i = 0; i < 6; i++ )
		{
			enemyAlive[i] = -1;
		}

		for( int i = 0; i < 8; i++ )
		{
			ghostAlive[i] = -1;
		}

		// Sets the counts before placing so placeEnemy checks the two new enemies against each
		// other.
		enemyCount = 2;
		trapCount = 2;
		ghostCount = 2;

		for( int i = 0; i < 2; i++ )
		{
			placeEnemy( i, 2, 0, -1, -1 );
		}

		for( int g = 0; g < 2; g++ )
		{
			boolean available = false;

			do
			{
				available = true;

				ghostX[g] = randomBelow( mapWidth );
				ghostY[g] = randomBelow( mapHeight );
				ghostAlive[g] = 0;

				for( int c = 0; c < enemyCount; c++ )
				{
					if( ( ghostX[g] == enemyX[c] ) && ( ghostY[g] == enemyY[c] ) )
					{
						available = false;
						break;
					}
				}

				if( ( ghostX[g] == startPositions[mapIndex * 3] ) && ( ghostY[g] == startPositions[mapIndex * 3 + 1] ) )
				{
					available = false;
				}

				if( ( ghostX[g] == exitPositions[mapIndex << 1] ) && ( ghostY[g] == exitPositions[( mapIndex << 1 ) + 1] ) )
				{
					available = false;
				}

				for( int c = 0; c < g; c++ )
				{
					if( ( c != g ) && ( ghostX[g] == ghostX[c] ) && ( ghostY[g] == ghostY[c] ) )
					{
						available = false;
						break;
					}
				}
			}
			while( !available );
		}

		subState = 0;
		playerX = startPositions[mapIndex * 3];
		playerY = startPositions[mapIndex * 3 + 1];
		playerDir = startPositions[mapIndex * 3 + 2];

		moveRequest = -1;
		gameState = 16;
	}


	/**
	 * Draws the first-person view from sprites chosen by the current cell's style bits, then a
	 * minimap of 8 px cells centred on sprite 21's draw position, then overlays for the sub-state.
	 * Exceptions are printed and drawing stops.
	 */
	private void drawMaze( Graphics g )
	{
	    try {
		int playerCell = playerX + ( playerY * mapWidth );
		// A 6-cell-wide map is 48 px, so the grid starts 24 px left of the centre point.
		int startX = spriteData[130] - ( ( mapWidth << 3 ) >> 1 );
		int startY = spriteData[131] - ( ( mapHeight << 3 ) >> 1 );


		int cell = cellFlags[playerCell];
		// Style bits: 0 to 1 wall, 2 to 3 floor, 4 to 5 door, 6 to 7 floor item, 8 to 9 colour, 10
		// to 13 items by direction.
		int cellWallStyle = cell & 3;
		int cellFloorStyle = ( cell >> 2 ) & 3;
		int cellDoor = ( cell >> 4 ) & 3;
		int cellFloorItem = ( cell >> 6 ) & 3;
		int cellColor = ( cell >> 8 ) & 3;
		int cellItem = ( cell >> 10 ) & 15;


		drawSprite( g, STATUSBOARD_WALL[cellWallStyle], 0, 0, 0 );
		drawSprite( g, STATUSBOARD_FLOOR[cellFloorStyle], 0, 0, 0 );

		// Items and doors are tested ahead, to the left ((dir + 3) & 3) and to the right ((dir +
		// 1) & 3) of the facing direction.
		if( ( cellItem & ( 1 << ( playerDir & 3 ) ) ) != 0 )
		{
			drawSprite( g, STATUSBOARD_ITEM[cellColor], 0, 0, 0 );
		}

		if( ( cellItem & ( 1 << ( ( playerDir + 3 ) & 3 ) ) ) != 0 )
		{
			drawSprite( g, STATUSBOARD_ITEM_LEFT[cellColor], 0, 0, 0 );
		}

		if( ( cellItem & ( 1 << ( ( playerDir + 1 ) & 3 ) ) ) != 0 )
		{
			drawSprite( g, STATUSBOARD_ITEM_RIGHT[cellColor], 0, 0, 0 );
		}

		if( ( mapCells[playerCell] & ( 1 << ( playerDir & 3 ) ) ) != 0 )
		{
			// cell not blocked
			drawSprite( g, STATUSBOARD_DOOR[cellDoor], 0, 0, 0 );
		}

		if( ( mapCells[playerCell] & ( 1 << ( ( playerDir + 3 ) & 3 ) ) ) != 0 )
		{
			// cell not blocked
			drawSprite( g, STATUSBOARD_DOOR_LEFT[cellDoor], 0, 0, 0 );
		}

		if( ( mapCells[playerCell] & ( 1 << ( ( playerDir + 1 ) & 3 ) ) ) != 0 )
		{
			// cell not blocked
			drawSprite( g, STATUSBOARD_DOOR_RIGHT[cellDoor], 0, 0, 0 );
		}

		if( cellFloorItem != 0 )
		{
			drawSprite( g, STATUSBOARD_FLOOR_ITEM[cellFloorItem], 0, 0, 0 );
		}

		drawSprite( g, 0, 0, 0, 0 );

		String text;

		// draw maze grid
		g.setColor( 0x0000FF00 );

		for( int a = 0; a < mapHeight; a++ )
		{
			for( int b = 0; b < mapWidth; b++ )
			{
				// Each cell outlines its four edges; shared edges are drawn twice.
				g.drawLine( startX + ( b << 3 ), startY + ( a << 3 ), startX + ( ( b + 1 ) << 3 ), startY + ( a << 3 ) );
				g.drawLine( startX + ( b << 3 ), startY + ( a << 3 ), startX + ( b << 3 ), startY + ( ( a + 1 ) << 3 ) );
				g.drawLine( startX + ( ( b + 1 ) << 3 ), startY + ( ( a + 1 ) << 3 ), startX + ( ( b + 1 ) << 3 ), startY + ( a << 3 ) );
				g.drawLine( startX + ( ( b + 1 ) << 3 ), startY + ( ( a + 1 ) << 3 ), startX + ( b << 3 ), startY + ( ( a + 1 ) << 3 ) );
			}
		}


		// openings to the east and south neighbours
		g.setColor( 0x005C978D );

		for( int y = 0; y < mapHeight; y++ )
		{
			for( int x = 0; x < mapWidth; x++ )
			{
				// An opening is drawn along the shared east or south edge in another colour, inset
				// 2 px at each end, covering the wall line there.
				if( ( mapCells[x + y * mapWidth] & 1 ) != 0 )
				{
					g.drawLine( startX + ( ( x + 1 ) << 3 ), startY + ( ( y + 1 ) << 3 ) - 2, startX + ( ( x + 1 ) << 3 ), startY + ( y << 3 ) + 2 );
				}
				if( ( mapCells[x + y * mapWidth] & 2 ) != 0 )
				{
					g.drawLine( startX + ( ( x + 1 ) << 3 ) - 2, startY + ( ( y + 1 ) << 3 ), startX + ( x << 3 ) + 2, startY + ( ( y + 1 ) << 3 ) );
				}
			}
		}

		// draw start room
		g.setColor( 0x0000C0C0 );
		// Start, exit and player squares are 6 x 6, inset 1 px inside their 8 px cell.
		g.fillRect( startX + ( startPositions[mapIndex * 3] << 3 ) + 1, startY + ( startPositions[mapIndex * 3 + 1] << 3 ) + 1, 6, 6 );

		// draw exit room
		g.setColor( 0x0000E0E0 );
		g.fillRect( startX + ( exitPositions[mapIndex << 1] << 3 ) + 1, startY + ( exitPositions[( mapIndex << 1 ) + 1] << 3 ) + 1, 6, 6 );

		// draw player
		g.setColor( 0x00FF0000 );
		g.fillRect( startX + ( playerX << 3 ) + 1, startY + ( playerY << 3 ) + 1, 6, 6 );

		// draw player facing direction
		g.setColor( 0x00FF8080 );
		switch( playerDir )
		{
			case 0: // east

				// A 4 px line from the cell centre toward the facing edge.
				g.drawLine( startX + ( playerX << 3 ) + 4, startY + ( playerY << 3 ) + 4, startX + ( playerX << 3 ) + 8, startY + ( playerY << 3 ) + 4 );

			break;

			case 1: // south

				g.drawLine( startX + ( playerX << 3 ) + 4, startY + ( playerY << 3 ) + 4, startX + ( playerX << 3 ) + 4, startY + ( playerY << 3 ) + 8 );

			break;

			case 2: // west

				g.drawLine( startX + ( playerX << 3 ) + 4, startY + ( playerY << 3 ) + 4, startX + ( playerX << 3 ), startY + ( playerY << 3 ) + 4 );

			break;

			case 3: // north

				g.drawLine( startX + ( playerX << 3 ) + 4, startY + ( playerY << 3 ) + 4, startX + ( playerX << 3 ) + 4, startY + ( playerY << 3 ) );

			break;
		}

		if( subState == 0 )
		{
			// Labels the keys 2, 4, 6 and 8 at sprites 23, 22, 24 and 25 only for directions open
			// from the current cell, on a black box the width of the digit.
			int fontHeight = titleFont.getHeight();

			g.setColor( palette[cellColors[playerX + ( playerY * mapWidth )]] );

			// 2: forward
			int x1 = spriteData[142];
			int y1 = spriteData[143];

			if( ( mapCells[playerCell] & ( 1 << ( playerDir & 3 ) ) ) != 0 )
			{
				int labelWidth = titleFont.stringWidth( "2" );
				g.setColor( 0 );
				g.fillRect( x1, y1, labelWidth, fontHeight );
				titleFont.drawString( g, "2", x1, y1, false );
			}

			// 4: left
			x1 = spriteData[136];
			y1 = spriteData[137];

			if( ( mapCells[playerCell] & ( 1 << ( ( playerDir + 3 ) & 3 ) ) ) != 0 )
			{
				int labelWidth = titleFont.stringWidth( "4" );
				g.setColor( 0 );
				g.fillRect( x1, y1, labelWidth, fontHeight );
				titleFont.drawString( g, "4", x1, y1, false );
			}

			// 6: right
			x1 = spriteData[148];
			y1 = spriteData[149];

			if( ( mapCells[playerCell] & ( 1 << ( ( playerDir + 1 ) & 3 ) ) ) != 0 )
			{
				int labelWidth = titleFont.stringWidth( "6" );
				g.setColor( 0 );
				g.fillRect( x1, y1, labelWidth, fontHeight );
				titleFont.drawString( g, "6", x1, y1, false );
			}

			// 8: back
			x1 = spriteData[154];
			y1 = spriteData[155];

			if( ( mapCells[playerCell] & ( 1 << ( ( playerDir + 2 ) & 3 ) ) ) != 0 )
			{
				int labelWidth = titleFont.stringWidth( "8" );
				g.setColor( 0 );
				g.fillRect( x1, y1, labelWidth, fontHeight );
				titleFont.drawString( g, "8", x1, y1, false );
			}

			return;
		}

		if( subState == 1 )
		{
			drawSprite( g, 18, 0, 0, 0 );
			return;
		}

		if( subState == 4 )
		{
			// Each notice is centred on sprite 21's draw position, the same point the minimap
			// uses.
			text = texts[87];
			int textX = spriteData[130] - ( titleFont.stringWidth( text ) >> 1 );
			int textY = spriteData[131] - ( titleFont.getHeight() >> 1 );
			titleFont.drawString( g, text, textX, textY, false );
			drawSprite( g, 17, 0, 0, 0 );
			return;
		}

		if( subState == 2 )
		{
			text = texts[89];
			int textX = spriteData[130] - ( titleFont.stringWidth( text ) >> 1 );
			int textY = spriteData[131] - ( titleFont.getHeight() >> 1 );
			titleFont.drawString( g, text, textX, textY, false );
			return;
		}

		if( subState == 6 )
		{
			// blinking sprite
			if( ( stepTimer & 1 ) == 0 )
			{
				// Blinks by drawing the enemy sprite only on even frames of the 13-frame
				// countdown.
				drawSprite( g, 17, 0, 0, 0 );
			}

			text = texts[88];
			int textX = spriteData[130] - ( titleFont.stringWidth( text ) >> 1 );
			int textY = spriteData[131] - ( titleFont.getHeight() >> 1 );
			titleFont.drawString( g, text, textX, textY, false );
			return;
		}

		if( subState == 7 )
		{
			text = texts[90];
			int textX = spriteData[130] - ( titleFont.stringWidth( text ) >> 1 );
			int textY = spriteData[131] - ( titleFont.getHeight() >> 1 );
			titleFont.drawString( g, text, textX, textY, false );
		}
	    }
	     catch(Exception ex) {
	        ex.printStackTrace();
	     }
	}


	/**
	 * Paints the transition notice, frees the previous stage, then enters the maze. State 19
	 * rebuilds the level's maze and opens its introduction text 114 + 2 x level (e.g. 124 on level
	 * 5); state 20 keeps the maze as it was and reloads only its resources.
	 */
	private void resumeGame( int taskId )
	{
		repaint();
		serviceRepaints();

		// release the resources of the previous stage
		if( taskId >= 0 && taskId <= 2 )
		{
			releaseResources( taskId );
		}


		if( gameState == 19 )
		{
			// intro message of the current level
			taskId = -1;

			switch( level )
			{
				case 0:
					taskId = 114;
					break;
				case 1:
					taskId = 116;
					break;
				case 2:
					taskId = 118;
					break;
				case 3:
					taskId = 120;
					break;
				case 4:
					taskId = 122;
					break;
				case 5:
					taskId = 124;
					break;
				case 6:
					taskId = 126;
					break;
				case 7:
					taskId = 128;
					break;
				case 8:
					taskId = 130;
					break;
				case 9:
					taskId = 132;
					break;
				case 10:
					taskId = 134;
					break;
				case 11:
					taskId = 136;
					break;
			}

			// Also loads the maze resources and sets gameState 16, which showScreen then replaces
			// with the speech box.
			resetLevelCells( level, 2, 2, 7, true );

			if( taskId < 0 )
			{
				gameState = 16;
				GameEngine.playMusic( 1 );
			}
			else
			{
				showScreen( taskId, 16 );
			}
		}
		else
		{
			System.out.println( "ResumeDungeonGame() - starting..." );

			loadResourceSet( 1 );
			subState = 0;
			moveRequest = -1;
			gameState = 16;
			GameEngine.playMusic( 1 );
		}
	}


	/**
	 * Levels 0 to 2 give 0, level 3 gives 1, 4 to 6 give 0 or 1, 7 gives 2, 8 gives 0 or 2, 9
	 * gives 1 or 2, and 10 to 11 any of 0 to 2.
	 */
	private int pickSlotVariant()
	{
		int result = 0;

		// variants allowed on each level
		switch( level )
		{
			// Variants allowed per level. drawShootout labels key rows from the same table, so
			// change both together.
			case 3:

				result = 1;

			break;

			case 4: case 5: case 6:

				result = randomBelow( 2 );

			break;

			case 7:

				result = 2;

			break;

			case 8:

				if( randomBelow( 2 ) == 0 )
				{
					result = 0;
				}
				else
				{
					result = 2;
				}

			break;

			case 9:

				if( randomBelow( 2 ) == 0 )
				{
					result = 1;
				}
				else
				{
					result = 2;
				}

			break;

			case 10: case 11:

				result = randomBelow( 3 );

			break;
		}

		return result;
	}


	/**
	 * Any positive score adds to the streak and restarts its 13-frame display over slot; zero
	 * clears the streak.
	 */
	private void addCombo(int score, int slot)
	{
		if(score > 0)
		{
			comboCount += score;
			comboSlot = slot;
			comboTimer = 13;
		}
		else
		{
			comboCount = 0;
			comboSlot = 0;
			comboTimer = 0;
		}
	}


	// shootout
	private void drawShootout( Graphics g )
	{
		// bit mask of the key rows shown under each slot
		int keyRowMask = 1;

		switch( level )
		{
			case 3:

				keyRowMask = 2;

			break;

			case 4: case 5: case 6:

				keyRowMask = 3;

			break;

			case 7:

				keyRowMask = 4;

			break;

			case 8:

				keyRowMask = 5;

			break;

			case 9:

				keyRowMask = 6;

			break;

			case 10: case 11:

				keyRowMask = 7;

			break;
		}

		int x = 0, y = 0;

		// draw the background
		drawSprite( g, 0, 0, 0, 0 );

		drawSprite( g, 14, 0, 0, 0 );
		drawSprite( g, 15, 0, 0, 0 );

		// hit counter
		String text;
		text = Integer.toString( hits ) + "/" + Integer.toString( targetHits );
		// Centres the hit counter on sprite 15, using its width and height (entries 92, 93) and
		// draw position (94, 95).
		int hits_x = spriteData[94] + ( spriteData[92] >> 1 );
		int hits_y = spriteData[95] + ( spriteData[93] >> 1 );
		int textX = hits_x - ( titleFont.stringWidth( text ) >> 1 );
		int textY = hits_y - ( titleFont.getHeight() >> 1 );
		titleFont.drawString( g, text, textX, textY, false );


		// life bar
		final int maxWidth = SCREEN_W - ( SCREEN_W - spriteData[94] ) - 8;
		final int barHeight = 12;
		int lifeWidth = maxWidth << 8;
		lifeWidth = lifeWidth / maxLives * remainingLives;
		lifeWidth = lifeWidth >> 8;
		int barTop = hits_y - ( barHeight >> 1 );
		g.setColor( 0x00000000 );
		g.fillRect( 4, barTop, maxWidth, barHeight );
		g.setColor( 0xFFFF0000 );
		g.fillRect( 4, barTop, lifeWidth, barHeight );
		g.setColor( 0xFFFFFFFF );
		g.drawRect( 4, barTop, maxWidth, barHeight );

		for( int i = 0; i < 3; i++ )
		{
			int spriteA = -1;
			int spriteB = -1;
			int spriteC = -1;
			int spriteD = -1;

			// Picks up to four layered sprites per slot: the base, the label and, for outcomes,
			// overlays chosen by the variant.
			switch( slotStates[i] )
			{
				case 0:

					spriteA = 1;

				break;

				case 1:

					spriteA = 2;
					spriteB = labelFrames1[slotTypes[i]];

				break;

				case 2:
				case 3:

					spriteA = 2;
					spriteB = labelFrames2[slotTypes[i]];

				break;

				case 4:

					spriteA = 2;
					spriteB = labelFrames3[slotTypes[i]];
					spriteC = 4;
					spriteD = 12;

				break;

				case 5:

					spriteA = 2;
					spriteB = labelFrames3[slotTypes[i]];
					spriteC = 4;

					switch( slotVariants[i] )
					{
						case 1:
						case 2:

							spriteC = 4 + slotVariants[i];

						break;
					}

				break;

				case 6:

					spriteA = 2;
					spriteB = labelFrames3[slotTypes[i]];
					spriteC = 4;
					spriteD = 7;

					switch( slotVariants[i] )
					{
						case 1:
						case 2:

							spriteC = 4 + slotVariants[i];

						break;
					}

				break;

				case 7:

					spriteA = 2;
					spriteB = labelFrames3[slotTypes[i]];
					spriteC = 8;
					spriteD = 11;

					switch( slotVariants[i] )
					{
						case 1:
						case 2:

							spriteC = 8 + slotVariants[i];

						break;
					}

				break;
			}

			if( spriteA != -1 )
			{
				// Subtracts the sprite's own draw x, which drawSprite adds back, so the sprite is
				// centred on the slot's x from sprite 24 + i.
				x = spriteData[( 24 + i ) * 6 + 4] - ( spriteData[spriteA * 6 + 2] >> 1 );
				drawSprite( g, spriteA, x - spriteData[spriteA * 6 + 4], 0, 0 );
			}

			if( spriteB != -1 )
			{
				if( slotTypes[i] == 1 )
				{
					switch( slotVariants[i] )
					{
						case 1:
						case 2:

							// Label sprites for variants 1 and 2 sit 2 and 4 ids after the variant
							// 0 one.
							spriteB += 2 * slotVariants[i];

						break;
					}
				}

				x = spriteData[( 24 + i ) * 6 + 4] - ( spriteData[spriteB * 6 + 2] >> 1 );
				drawSprite( g, spriteB, x - spriteData[spriteB * 6 + 4], 0, 0 );
			}

			if( spriteC != -1 )
			{
				x = spriteData[( 24 + i ) * 6 + 4] - ( spriteData[spriteC * 6 + 2] >> 1 );
				drawSprite( g, spriteC, x - spriteData[spriteC * 6 + 4], 0, 0 );
			}

			if( spriteD != -1 )
			{
				x = spriteData[( 24 + i ) * 6 + 4] - ( spriteData[spriteD * 6 + 2] >> 1 );
				drawSprite( g, spriteD, x - spriteData[spriteD * 6 + 4], 0, 0 );
			}
		}

		// flash effect for pressed button
		if( flashTimer > 0 )
		{
			// Centres flash sprite 17 (width at entry 104, draw x at 106) over the active slot.
			x = spriteData[( 24 + activeSlot ) * 6 + 4] - ( spriteData[104] >> 1 );
			drawSprite( g, 17, x - spriteData[106], 0, 0 );
		}

		// The cursor, sprite 16, always marks the last pressed slot.
		x = spriteData[( 24 + activeSlot ) * 6 + 4] - ( spriteData[98] >> 1 );
		drawSprite( g, 16, x - spriteData[100], 0, 0 );

		for( int i = 0; i < 3; i++ )
		{
			if( slotStates[i] == 3 )
			{
				drawSprite( g, 3, 0, 0, 0 );
			}

			x = spriteData[( 24 + i ) * 6 + 4];
			y = spriteData[( 24 + i ) * 6 + 5];

			// Prints the key digits under each slot for the allowed rows: slot i in row r shows i
			// + 1 + 3r.
			if( ( keyRowMask & 1 ) == 1 )
			{
				titleFont.drawString( g, Integer.toString( i + 1 ), x, y, false );
				y += titleFont.getHeight();
			}

			if( ( keyRowMask & 2 ) == 2 )
			{
				titleFont.drawString( g, Integer.toString( i + 4 ), x, y, false );
				y += titleFont.getHeight();
			}

			if( ( keyRowMask & 4 ) == 4 )
			{
				titleFont.drawString( g, Integer.toString( i + 7 ), x, y, false );
			}
		}

		// show consecutive hits
		if( comboTimer > 0 && comboCount > 1 )
		{
			// The streak appears only from 2 hits on and blinks on even frames; each paint uses up
			// one frame of the display time.
			if( ( comboTimer & 1 ) == 0 )
			{
				text = "X" + comboCount;
				x = spriteData[( 24 + comboSlot ) * 6 + 4] - ( titleFont.stringWidth( text ) >> 1 );
				y = spriteData[149] - ( titleFont.getHeight() << 1 );
				titleFont.drawString( g, text, x, y, false );
			}

			comboTimer--;
		}
	}


	/**
	 * Returns null when the resource cannot be read as an image.
	 */
	private static Image loadImageResource( String imgPath )
	{
		try
		{
			return Image.createImage( imgPath );
		}
		catch( IOException ioe )
		{
			return null;
		}
	}


	// each sprite has 6 shorts: source x, source y, width, height, draw x, draw y
	private int loadSpriteSheet( String strFileName, int type )
	{
		try
		{
			InputStream input = getClass().getResourceAsStream( strFileName );
			reader = new DataInputStream( input );
			// Header: a big-endian 16-bit sprite count and two skipped bytes, then count x 6
			// big-endian shorts.
			int count = ( reader.read() << 8 ) | reader.read();
			reader.read();
			reader.read();
			int size = count * 6;
			short[] table = new short[ size ];

			for( int i = 0; i < size; i += 6 )
			{
				table[i] = ( short ) ( ( reader.read() << 8 ) | reader.read() );
				table[i + 1] = ( short ) ( ( reader.read() << 8 ) | reader.read() );
				table[i + 2] = ( short ) ( ( reader.read() << 8 ) | reader.read() );
				table[i + 3] = ( short ) ( ( reader.read() << 8 ) | reader.read() );
				table[i + 4] = ( short ) ( ( reader.read() << 8 ) | reader.read() );
				table[i + 5] = ( short ) ( ( reader.read() << 8 ) | reader.read() );
			}

			reader.close();
			spriteData = table;
			// On an IOException spriteData keeps its previous value, which may be null.
			return count;
		}
		catch( IOException ioe )
		{
			// we are unable to read this file, so just ignore
			return 0;
		}

	}


	/**
	 * Clips g to the screen but draws through currentGraphics at the sprite's draw position plus
	 * the offset. Negative ids draw nothing, and a sprite lying wholly off screen is skipped, e.g.
	 * one at x = -20 that is 16 px wide. Exceptions are printed.
	 */
	private static void drawSprite( Graphics g, int spriteId, int screenOffsetX, int screenOffsetY, int drawType )
	{
	    try {
		g.setClip( 0, 0, SCREEN_W, SCREEN_H );

		if( spriteId >= 0 )
		{
			final int offset = spriteId * 6;

			final short iW = spriteData[offset + 2];
			final short iH = spriteData[offset + 3];

			final int imageX = screenOffsetX + spriteData[offset + 4];
			final int imageY = screenOffsetY + spriteData[offset + 5];

			if( ( imageX < SCREEN_W ) && ( imageY < SCREEN_H ) && ( ( imageX + iW ) >= 0 ) && ( ( imageY + iH ) >= 0 ) )
			{
				currentGraphics.drawRegion( tileImage, spriteData[offset], spriteData[offset + 1], iW, iH, 0, imageX, imageY, Graphics.TOP | Graphics.LEFT );
			}
		}
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	}


	// rethrows a checked exception without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
	{
		// The cast to T is erased at run time, so the original Throwable is thrown unwrapped; the
		// RuntimeException return type lets callers write "throw".
		throw ( T ) thrown;
	}
}
