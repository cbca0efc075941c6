/*
 * Drives the game's stages and the menu screens around them on a device canvas. Most screens
 * follow the same pattern: a load method called with rising step numbers, a key handler, an update
 * method that returns a result code to the caller, a draw method and an unload method. Every
 * update shares one frame clock, accumulate, which turns elapsed ticks into steps of 50 or 333 ms.
 * They also share one pop-up TextPanel, which showPanel opens and a later update releases through
 * the dirty flag. Progress lives in the SaveData records registered in the constructor and is
 * changed by writing into the arrays that get returns. Board stages run on a PlayScreen, other
 * stages on the dial ring and then a puzzle screen, and public static helpers cover trigonometry,
 * random numbers, frames, gradients and digit sprites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the stages of the game and the screens around them: the level map,
 * the score table, the trophies, the variant choice, the statistics and the intro.
 */
public final class GameScreen {

	public static int defaultSpeed = 10;

	/**
	 * Set by attach from FontManager; smallFont and font both refer to the main font, so text
	 * drawn with either looks the same.
	 */
	public static BitmapFont smallFont;
	public static BitmapFont font;
	public static BitmapFont listFont;
	public static BitmapFont tinyFont;

	// The MIDlet.
	private GameMidlet midlet;

	// The game's state.
	private int state;

	// The state to enter on the next update.
	private int nextState;

	// Screen's dimensions.
	private int screenWidth;
	private int screenHeight;

	/**
	 * A soft key command from keyEvent, kept until the next update; -1 means none. Only command 9
	 * acts there, opening the pause menu, while refresh and updateLevel discard it.
	 */
	private int pendingKey = -1;

	/**
	 * Milliseconds collected by accumulate that have not yet been spent on a frame step.
	 */
	private int frameAccumulator;
	/**
	 * Length of the last accepted frame step, 50 or 333 ms, passed on to panels, stages and
	 * animations.
	 */
	private int frameStep;
	/**
	 * A frame is processed only once 50 ms have gathered; a single call reporting more than 333 ms
	 * advances by 333 instead of 50, limiting how far one step can move anything.
	 */
	private static final int
		MIN_FRAME_DELAY = 50,
		MAX_FRAME_DELAY = 333;

	/**
	 * The selected stage, 0 to 14, indexing screenTypes, menuRows, stageToIndex and the per-stage
	 * records; during the path walk on the level map it holds negative values for which 51 +
	 * stageIndex names a path cell.
	 */
	public int stageIndex;
	/**
	 * Which of the two game variants is active, 0 or 1; it picks the record column in saveData,
	 * the label tables and several images.
	 */
	public int variant;

	// When set, locked levels may be chosen too.
	public static boolean exitRequested;

	/**
	 * The open pop-up; it is non-null only between showPanel and exitPanel.
	 */
	private TextPanel panel;
	private int panelX, panelY;
	private int panelWidth, panelHeight;
	/**
	 * Decides what closing the panel does in the key handlers and which soft keys updateSoftKeys
	 * sets, e.g. kind 2 gets the skip command and kinds 21 and 22 unlock rewards on the level map.
	 */
	private int panelKind;
	/**
	 * Layout of the panel: 0 is a box placed above the portrait with cursorImage below it, any
	 * other value a centred box over a dimmed screen.
	 */
	private int panelStyle;
	private String panelTitle;
	private boolean showCursorImage;
	/**
	 * Static, so it is loaded once by the first showPanel together with the eight frame parts in
	 * cursorFrames and the height in cursorHeight, and shared by every later panel.
	 */
	private static Sprite cursorImage;
	private static Sprite[] cursorFrames;
	private static int cursorHeight;
	private static Sprite selectionImage;
	private Sprite overlayImage;
	/**
	 * Resource ids of the eight panel frame parts, in the part order drawFrame expects.
	 */
	private static int[] frameIds = {2818113, 2818111, 2818112, 2818116, 2818117, 2818115, 2818114, 2818118};
	/**
	 * The record store; each get(record, column) returns an int array that this class reads and
	 * changes in place.
	 */
	public static SaveData saveData;
	/**
	 * Language whose soft key texts were last defined; -100 from the constructor makes
	 * setEntryMode define them on its first call.
	 */
	private static int lastLanguage;

	// The running stage screens.
	private PlayScreen boardScreen = null;
	private DialPuzzleScreen puzzleScreen = null;
	/**
	 * True while a panel is open; update, paint and the key handlers then hand work to the panel
	 * instead of the screen behind it.
	 */
	public boolean visible;
	/**
	 * Set by a key handler once the panel was closed; the next update method calls exitPanel, so
	 * the panel is released outside key handling.
	 */
	private boolean dirty;
	private ParticleEffect effects;
	/**
	 * Makes paint clear the screen to white even while a panel is open; set by refresh and when
	 * the statistics layout changes under an open panel.
	 */
	private boolean forceRedraw;
	/**
	 * Asks update to rebuild the soft keys on its next call; set after a panel closes, on refresh
	 * and when a stage is entered.
	 */
	public boolean refreshPending;

	// The type of each stage; 3 is played on the board screen, the others on a puzzle screen.
	public final static int[] screenTypes = {3, 3, 3, 3, 0, 3, 3, 3, 2, 3, 3, 3, 1, 3, 3};

	// The board set of each stage.
	private static int[] menuRows = {0, 0, 0, 0, -1, 1, 1, 1, -1, 1, 1, 2, -1, 2, 2};

	// The board number of each stage.
	private static int[] stageToIndex = {0, 1, 2, 3, -1, 4, 5, 6, -1, 7, 8, 9, -1, 10, 11};

	// The way the menu screen is entered (0, 1 or 2).
	public int entryMode;

	public int quizCategory;
	public int quizTopic;
	public int currentPlayer;
	public int player1Score;
	public int player2Score;
	public boolean scoreSubmitPending;

	// The points added by an unlocked reward.
	public int pointsBonus;

	public int score;

	/**
	 * How the stage was last seen: update sets 1 when the board is finished, 3 on a restart
	 * request and 2 while still in play; loadLevelStep resets it to 1 and closing panel kind 22
	 * sets 0.
	 */
	public int menuResult;

	/**
	 * Sum of every tick passed to update, counted before the frame gate.
	 */
	public static int elapsedTicks;

	// Set when records changed that the front end must save.
	public static boolean saveDirty;

	// -------- Level map --------

	private Sprite[] images;
	/**
	 * For each map cell, the index into images to draw: cells 0 to 15 are scenery, 16 to 50 path
	 * cells, 51 to 65 the fifteen stage slots, 66 the pin, 67 to 73 flowers and 74 to 77 the
	 * backdrop and clouds.
	 */
	private int[] spriteTypes;
	/**
	 * Map positions of the cells in pixels, read from the map image's frame data; the cloud cells
	 * 76 and 77 keep 10 fraction bits.
	 */
	private int[] spriteX;
	private int[] spriteY;
	/**
	 * Layout numbers of whichever menu screen is loaded; each screen's load step gives the entries
	 * its own meaning, so a value is valid only for the screen that wrote it.
	 */
	private int[] layout;

	// The input state.
	private boolean softKeysDirty;
	/**
	 * Makes the next update of the current screen return 5, leaving it.
	 */
	private boolean exitPending;
	/**
	 * Makes the next update return the screen's pick result: 4 on the level map, 8 on the variant
	 * and statistics screens.
	 */
	private boolean pickDone;

	/**
	 * The eight frame parts used by drawFrame for the boxes on the score, trophy and statistics
	 * screens.
	 */
	private Sprite[] boxSprites;
	private TextPanel menuPanel;
	private static final int[] boxFrameIds = {2818089, 2818087, 2818088, 2818091, 2818090, 2818092, 2818094, 2818095};

	/**
	 * Camera offset with 10 fraction bits, eased toward targetXFine and targetYFine while a stage
	 * is chosen or the path is walked.
	 */
	private int cameraXFine;
	private int cameraYFine;
	private int targetXFine;
	private int targetYFine;
	/**
	 * Whole-pixel camera offset added to every map position when drawing; it is the negative of
	 * the viewed map point plus half the screen height.
	 */
	private int cameraX;
	private int cameraY;

	// The stage that gets unlocked and the one unlocked together with it.
	private int unlockIndex;
	private int partnerIndex;

	/**
	 * Bottom bar metrics from layoutLevel: a row is the bar icon height plus a quarter, and the
	 * bar adds the soft key height below it.
	 */
	private int rowHeight;
	private int bottomBarHeight;
	private int leftArrowX;
	private int rightArrowX;
	private int barCenterY;
	private int arrowGap;
	private int labelIconX;
	private int labelTextX;
	private int valueX;
	private int labelWidth;

	/**
	 * Horizontal position of each stage's entry in the bottom bar, one screen width apart, with 10
	 * fraction bits; the chosen stage's entry slides toward 0.
	 */
	private int[] slotX;
	private boolean scrollDown;

	/**
	 * Text id per stage for variant 0 (A) and variant 1 (B); stages 4, 8 and 12 use the same ids
	 * in both tables.
	 */
	public static final int[] labelIdsA = {983151, 983122, 983123, 983124, 1048630, 983125, 983126, 983127, 1048632, 983128,
		983129, 983130, 1048631, 983131, 983132};
	public static final int[] labelIdsB = {983151, 983133, 983134, 983135, 1048630, 983136, 983137, 983138, 1048632, 983139,
		983140, 983141, 1048631, 983142, 983143};
	public static final int[] stageNameIdsA = {983122, 983123, 983124, 983125, 983126, 983127, 983128, 983129, 983130, 983131,
		983132};
	public static final int[] stageNameIdsB = {983133, 983134, 983135, 983136, 983137, 983138, 983139, 983140, 983141, 983142,
		983143};

	/**
	 * Stage names, percent strings and the text shown for a locked stage in the bottom bar.
	 */
	private String[] labels;
	private String[] values;
	private String emptyLabel;

	// The number of stars gathered in each level.
	private int[] stars;

	// The animation state.
	private int subState;
	/**
	 * End points of the camera pans in map pixels; a pan interpolates from start to end as timer
	 * runs down.
	 */
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	/**
	 * Where the pin stood when the final pan began; subState 6 moves it away from here.
	 */
	private int pinX;
	private int pinY;
	/**
	 * Milliseconds left in the current level map sub-state; updateLevel chooses the next one when
	 * it reaches 0.
	 */
	private int timer;
	/**
	 * bonusUnlocked and fullUnlock mirror record 7 of the variant, which becomes 1 with the first
	 * reward and 2 with the second.
	 */
	private boolean bonusUnlocked;
	private boolean bonusPending;
	private boolean fullUnlock;

	// -------- Scores --------

	private int[] labelIds;
	/**
	 * The eleven score table values; labelIds holds their text ids and both are sorted together,
	 * highest first.
	 */
	private int[] sortValues;
	private String[] labelsA;
	private String[] valuesA;
	private String[] headers;
	/**
	 * Per header a scroll state in the layout advanceScroll uses: [0] the usable width, [1] the
	 * header width, [3] the drawing offset.
	 */
	private int[][] rowCells;
	/**
	 * The sorted table is split into four groups: entries 0-1, 2-3 and 4-5 go to the three headed
	 * boxes, 6 to 10 to the last box.
	 */
	private static final int[] rowStart = {0, 2, 4, 6};
	private static final int[] rowSize = {2, 2, 2, 5};
	/**
	 * Scroll direction while an arrow key is held: 1 for up, -1 for down, 0 at rest; scrollOffset
	 * is in fine units of 1/1024 px.
	 */
	private int scrollDir;
	private int scrollOffset;
	private boolean canScrollUp;
	private boolean canScrollDown;

	// -------- Trophies --------

	public static final int[] trophyImageIds = {2818073, 2818074, 2818075, 2818076, 2818077, 2818078, 2818079, 2818080, 2818081,
		2818082, 2818083};
	/**
	 * Image index of each trophy cell, one row per variant; drawTrophies looks it up by page and
	 * by cell n % 3 * 3 + k.
	 */
	public static final int[][] trophyIcons = {{9, 0, 7, 6, 3, 1, 2, 4, 5}, {8, 0, 7, 6, 3, 1, 2, 4, 10}};
	private static final int[][] trophyLockedTextIds = {{983081, 983082, 983083, 983084, 983085, 983086, 983087, 983088, 983089},
		{983090, 983091, 983092, 983093, 983094, 983095, 983096, 983097, 983098}};
	public static final int[] trophyNameIds = {983072, 983073, 983074, 983075, 983076, 983077, 983078, 983079, 983080};
	private static final int[] trophyDescIds = {983099, 983100, 983101, 983102, 983103, 983104, 983105, 983106, 983107};
	/**
	 * Cursor cell in the 3 by 3 trophy grid; row and column each stay within 0 to 2.
	 */
	private int gridRow;
	private int gridColumn;
	/**
	 * Page scroll with 10 fraction bits: 0 shows variant A's trophies, one page width (box width
	 * plus two margins) shows B's.
	 */
	private int pageOffset;
	private int pageTarget;
	private int gridScroll;
	private int gridScrollTarget;
	private String trophiesTitle;
	private String variantNameA;
	private String variantNameB;
	private int[] trophiesA;
	private int[] trophiesB;

	// -------- Variant choice --------

	private int selectorX;
	private int selectorTarget;
	private String variantTitle;
	private String variantTitleA;
	private String variantTitleB;

	// -------- Paper --------

	private Sprite[] paperSprites;
	private int[] paperX;
	private int[] paperY;
	/**
	 * Ruled line spacing and placement in pixels, set by layoutPaper and read by drawPaper and by
	 * the star gap on the statistics screen.
	 */
	public int lineSpacing;
	public int lineX;
	public int firstLineY;
	public int lineWidth;

	// -------- Statistics --------

	private String statsTitle;
	private String[] statsHeaders;
	private String[][] statsNames;
	private boolean statsCanUp;
	private boolean statsCanDown;
	private int statsDir;
	private int statsOffset;
	private int starGap;
	/**
	 * Star records (record 20) of both variants; drawStats lists a stage only when its value is 0
	 * or more.
	 */
	private int[][] statsStars;
	/**
	 * Whether the statistics screen came from the menu: then back leaves it, otherwise command
	 * 66670 or key 5 continues.
	 */
	private boolean fromMenu;
	public static boolean optionsOpen;

	// -------- Intro --------

	private static int[] iconIndex = {4, 5, 6, 7};
	private static int[] iconY = {6, 7, 5, 6};
	private static int[] cueTextIds = {983111, 983112, 983113, 983114};
	/**
	 * Milliseconds left before the next intro panel; introPhase 0 starts the timer, 1 counts it
	 * down and 2 ends the intro.
	 */
	private int introTimer;
	private int introPhase;
	private int introStep;
	private int horizonY;
	private int heroX;
	private int heroY;

	// -------- Rewards --------

	public static final int[] rewardIds = {22121, 22122, 22123, 22124, 22125};

	/**
	 * The index of the last unlocked reward.
	 */
	public int chosenIndex = -1;

	/**
	 * Flag indicating that a reward has been unlocked.
	 */
	public boolean unlocked = false;

	/**
	 * State of the 48-bit generator in randomInt; 0 makes the next call seed it from the clock.
	 */
	private static long seed;
	/**
	 * Quarter-turn tables of 64 entries, read from a data resource by loadTables; sin and cos
	 * mirror them over a full turn.
	 */
	private static short[] sinTable;
	public static short[] cosTable;
	private static short[] slopeTable;

	// -------- Portraits --------

	private static int[][] portraitIds = {{2686978, 2686994, 2686981, 2687009}, {2621473, 2686984, 2687012},
		{2686978, 2686993, 2686982}, {2621473, 2686996, 2686979, 2687008}, {2686978, 2686992, 2686980, 2687006},
		{2621473, 2686995, 2686985}, {2621473, 2686997, 2686979, 2687012}, {2686978, 2686994, 2686983, 2687007},
		{2621473, 2686997, 2686985, 2687010}, {2686978, 2686992, 2686981},
		{2686978, 2686993, 2686980, 2687009, 2687007}, {2621473, 2686996, 2686984, 2687012, 2687010},
		{2686976, 2686998, 2686986, 2687011}, {2686977, 2687003, 2686991},
		{2686976, 2687002, 2686990, 2687004, 2687013}, {2686977, 2687000, 2686991, 2686989},
		{2686976, 2686987, 2687014, 2687004}, {2686977, 2686999, 2686988}, {2686976, 2687001, 2686986},
		{2686977, 2687014, 2686991, 2687005}, {2686976, 2686998, 2687013, 2686987},
		{2686976, 2687001, 2686990, 2687004}, {2686977, 2686988, 2687005}, {2686976, 2687002, 2686987}};
	/**
	 * Layers of the current portrait, drawn over each other; layer 0 holds the animated frames and
	 * the anchor data.
	 */
	private Sprite[] portraitSprites;
	public int frameWidth;
	public int frameHeight;
	public int frameAnchorX;
	public int frameAnchorY;
	/**
	 * Frame of layer 0 drawn next; updateBlink switches it between 0 and 3.
	 */
	public int portraitFrame;
	private int blinkTimer;

	// -------- Animated text --------

	private char[] chars;
	/**
	 * Per-character offsets from the resting place, changed by the text effects and added when
	 * drawing.
	 */
	private int[] charOffsetX;
	private int[] charOffsetY;
	private BitmapFont textFont;
	private int textHeight;
	private int textWidth;
	private int textElapsed;
	/**
	 * Length of a drop or explosion in ms; textSpeed turns ticks into accumulator units, so
	 * effects run faster or slower.
	 */
	private int textDuration;
	/**
	 * Scaled time gathered until it reaches 80, which is one effect step.
	 */
	private int textAccumulator;
	private int textSpeed;
	private int waveHeight;
	private int[] charDirection;
	private int dropDistance;
	/**
	 * Active text effect: 0 none, 1 wave, 2 drop, 3 explode.
	 */
	private int textEffect;

	// -------- Particles --------

	private static int particleCount = 4;
	/**
	 * Particle positions relative to the point passed to drawParticles; createParticles must run
	 * before the other particle methods.
	 */
	private static int[] particleX;
	private static int[] particleY;

	// Scrolling text state: width, text width, direction, offset, pause, fine offset.
	static int[] scrollState;
	/**
	 * One row of a fill color reused by fadeScreen, kept at least as wide as the screen.
	 */
	private static int[] scanlineBuffer;
	/**
	 * Digits of the number being drawn, most significant first, room for ten.
	 */
	private static int[] digitBuffer = new int[10];
	/**
	 * Filled with angles in degrees by initStarAngles.
	 */
	private static int[] starAngles = new int[5];

	/**
	 * Registers every record with its size, loads them, loads the trigonometry tables and hands
	 * this instance to DialPuzzleScreen.
	 */
	public GameScreen() {
		lastLanguage = -100;
		optionsOpen = false;
		saveData = SaveData.getInstance();
		// Records and their element counts: record 1 keeps a progress value per stage (-1 while
		// locked), record 20 stars per stage and record 23 one flag per reward, matching the
		// fifteen stages and five rewards.
		saveData.addRecord(1, 15);
		saveData.addRecord(2, 3);
		saveData.addRecord(3, 1);
		saveData.addRecord(4, 1);
		saveData.addRecord(5, 1);
		saveData.addRecord(6, 1);
		saveData.addRecord(7, 1);
		saveData.addRecord(8, 1);
		saveData.addRecord(9, 1);
		saveData.addRecord(10, 1);
		saveData.addRecord(11, 1);
		saveData.addRecord(12, 1);
		saveData.addRecord(13, 1);
		saveData.addRecord(14, 1);
		saveData.addRecord(15, 1);
		saveData.addRecord(16, 1);
		saveData.addRecord(17, 1);
		saveData.addRecord(18, 1);
		saveData.addRecord(19, 1);
		saveData.addRecord(20, 15);
		saveData.addRecord(21, 1);
		saveData.addRecord(22, 1);
		saveData.addRecord(23, 5);
		// Fills the records just registered with the stored values.
		saveData.load();

		// The tables are static, so they must exist before any sin or cos call, and each new
		// instance reloads them.
		loadTables();
		this.screenWidth = Engine.getScreenWidth();
		this.screenHeight = Engine.getScreenHeight();
		this.variant = 0;
		this.visible = false;
		this.dirty = false;
		// Static back-reference that lets DialPuzzleScreen reach this screen.
		DialPuzzleScreen.game = this;
	}

	// Choose the frame step based on the delay.
	private int accumulate(int ticks) {
		// Adds the ticks and accepts at most one frame per call. With 30 ms per call, the first
		// call holds 30 and returns -1, the second reaches 60, steps 50 and keeps 10; one 400 ms
		// call steps 333 and keeps 67 for later.
		this.frameAccumulator += ticks;
		if (this.frameAccumulator < MIN_FRAME_DELAY) return -1;
		frameStep = (ticks > MAX_FRAME_DELAY) ? MAX_FRAME_DELAY : MIN_FRAME_DELAY;
		frameAccumulator -= frameStep;
		return 0;
	}

	/**
	 * The core routine of the game.
	 *
	 * Results:
	 * 0 - continue looping.
	 * 1 - leave the game after key 9 was released.
	 * 2 - the current stage has been solved.
	 * 6 - the board has been solved in entry mode 1.
	 * 7 - restart was requested on the board.
	 * @param ticks the time elapsed.
	 */
	public final int update(int ticks) {
		// A panel closed by a key is released here, before the state change below rebuilds the
		// soft keys without it.
		if (this.dirty) {
			exitPanel();
		}
		// setEntryMode leaves state 0 and nextState 1, so play starts on the first update after
		// it.
		if (nextState != -1) {
			state = nextState;
			nextState = -1;
			updateSoftKeys();
		}

		if (refreshPending) {
			updateSoftKeys();
			refreshPending = false;
		}

		// Only soft key commands reach pendingKey; command 9 stops sounds, opens the pause menu
		// and returns 1 at once, skipping the frame.
		if (pendingKey != -1) {
			int key = pendingKey;
			pendingKey = -1;
			if (key == 9) {
				Engine.stopSounds();
				Engine.openPauseMenu();
				return 1;
			}
		}

		elapsedTicks += ticks;

		// Record 11 of the variant counts play time in ticks during normal play (entry mode 0),
		// before the frame gate so no time is lost.
		if (state == 1 && entryMode == 0) {
			saveData.get(11, variant)[0] += ticks;
		}

		// No frame yet: nothing moves until 50 ms have gathered.
		if (accumulate(ticks) < 0) {
			return 0;
		}

		int step = frameStep;
		// An open panel freezes the stage; only the panel animates.
		if (visible) {
			panel.update(step);
			return 0;
		}

		if (state == 1) {
			if (screenTypes[stageIndex] == 3) {
				boardScreen.update(step);
				if (boardScreen.finished) {
					if (entryMode == 1) {
						return 6;
					}
					menuResult = 1;
					return 2;
				}
				if (boardScreen.quitRequested) {
					// Track the result as 'restart' and clear the request.
					menuResult = 3;
					boardScreen.quitRequested = false;
					return 7;
				}
				// Reached only while the board is neither finished nor asked to restart.
				menuResult = 2;
			}
			else if (DialPuzzleScreen.ringFinished == 0) {
				// Puzzle stages first run the dial ring; when it finishes, the target index picks
				// the puzzle screen type and the target level is passed to it.
				DialPuzzleScreen.advanceRing(step);
				if (DialPuzzleScreen.ringFinished == 1) {
					switch (DialPuzzleScreen.targetIndex) {
						case 0:
							puzzleScreen = new ScrollPanel(DialPuzzleScreen.targetLevel);
							break;
						case 1:
							puzzleScreen = new SlidePanel(DialPuzzleScreen.targetLevel);
							break;
						default:
							puzzleScreen = new FadePanel(DialPuzzleScreen.targetLevel);
							break;
					}
				}
			}
			else {
				// The puzzle screen runs until finished; unlike the board it has no restart or
				// entry mode 1 result.
				puzzleScreen.tick(step);
				if (puzzleScreen.finished) {
					return 2;
				}
			}
		}

		return 0;
	}

	/**
	 * Draw the running stage and the panel above it.
	 * @param g the device.
	 */
	public final void paint(Graphics g) {
		// Clears to white unless a panel is open, or always once refresh has set forceRedraw.
		if (forceRedraw || !visible) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		}

		// The same three-way choice as update: board, dial ring, then the puzzle screen once it
		// exists.
		if (screenTypes[stageIndex] == 3) {
			boardScreen.paint(g);
		}
		else if (DialPuzzleScreen.ringFinished == 0) {
			DialPuzzleScreen.paintRing(g);
		}
		else if (puzzleScreen != null) {
			puzzleScreen.paint(g);
		}

		if (visible) {
			drawPanelFrame(g, panelX, panelY);
		}
	}

	// -------- Panels --------

	public final void showPanel(int kind, int mode, String text, Sprite image) {
		// Opens a one-item text panel of the given kind and style; image, if any, becomes the
		// badge at the bottom right and is released with the panel. The cursor parts are loaded
		// only once, on the first call.
		panelStyle = mode;
		panelTitle = text;
		panelKind = kind;
		panelStyle = mode;
		panel = new TextPanel();
		panel.init(1, 1, 3);
		overlayImage = image;
		if (cursorImage == null) {
			cursorImage = loadImage(2818119);
			cursorHeight = cursorImage.getHeight();
			cursorFrames = new Sprite[8];
			for (int i = 0; i < 8; i++) {
				cursorFrames[i] = loadImage(frameIds[i]);
			}
		}
		panel.setStyle(2);
		panel.setItem(0, 1, text, null, 0);
		layoutPanel();
		// selectionImage is chosen by variant only when empty; unloadVariant clears it so a
		// changed variant gets its own image, and the intro sets it directly.
		if (selectionImage == null) {
			selectionImage = loadImage(variant == 0 ? 2687053 : 2687066);
		}
		// Soft keys depend on panel and panelKind, so they are set only after both exist.
		updateSoftKeys();
		panel.open();
		// dirty is cleared so a close left from an earlier panel does not shut this one on the
		// next update.
		visible = true;
		dirty = false;
	}

	private void layoutPanel() {
		// Sizes the panel for its style. On a 240 by 320 screen with 20 px soft keys, style 1
		// gives a 216 by 224 box at x 12 and y (320 - 224 - 20) / 2 = 38; kind 14 uses 60% of the
		// height instead.
		showCursorImage = false;
		if (panelStyle == 0) {
			// Style 0: 16/20 of the width, at least 30% of the height or six list lines, 5% from
			// the left and stacked above the portrait frame and cursorImage.
			panelWidth = (screenWidth << 4) / 20;
			panelHeight = Math.max(screenHeight * 3 / 10, listFont.getHeight() * 6);
			panelX = screenWidth / 20;
			panelY = screenHeight - frameHeight - panelHeight - cursorHeight;
		}
		else {
			panelWidth = screenWidth * 9 / 10;
			panelHeight = screenHeight * 7 / 10;
			if (panelKind == 14) {
				panelHeight = screenHeight * 6 / 10;
			}
			panelX = (screenWidth - panelWidth) >> 1;
			panelY = (screenHeight - panelHeight - Engine.getSoftKeyHeight()) >> 1;
			showCursorImage = true;
		}
		// The box never starts above the screen and never runs into the soft key area; a box that
		// is too tall is shrunk and recentred.
		panelY = Math.max(panelY, 0);
		if (panelY + panelHeight > screenHeight - Engine.getSoftKeyHeight() - 2) {
			panelHeight = Math.min(screenHeight - Engine.getSoftKeyHeight() - 2, panelHeight);
			panelY = (screenHeight - panelHeight - Engine.getSoftKeyHeight()) >> 1;
		}
		// If a style 0 box still reaches into the portrait, it moves right of 80% of the portrait
		// width and narrows.
		if (panelStyle == 0 && panelY + panelHeight > screenHeight - frameHeight) {
			panelX = (frameWidth << 3) / 10;
			panelWidth = screenWidth - frameWidth * 9 / 10;
		}

		panel.setSize(panelWidth, panelHeight, false);
	}

	private void exitPanel() {
		// Does nothing when no panel is open. Otherwise it releases the panel and its badge;
		// refreshPending makes the next update restore the screen's own soft keys.
		if (visible) {
			visible = false;
			panel.release();
			panel = null;
			if (overlayImage != null) {
				overlayImage.release();
				overlayImage = null;
			}

			refreshPending = true;

			dirty = false;
		}
	}

	private void drawPanelFrame(Graphics g, int x, int y) {
		// The selection image is used only for centred styles, where layoutPanel sets
		// showCursorImage; a null panel draws nothing.
		Sprite cursor = showCursorImage ? selectionImage : null;
		Sprite overlay = null;
		if (panel == null) return;
		if (panelStyle != 0) {
			// Centred panels dim the whole screen with black at alpha 0x77 first.
			fadeScreen(g, 0x77000000, 0, 0, screenWidth, screenHeight);
		}

		// Kind 14 shows the puzzle bonus sprite as badge unless the panel brought its own image.
		if (panelKind == 14) {
			overlay = DialPuzzleScreen.bonusSprite;
		}

		if (overlayImage != null) {
			overlay = overlayImage;
		}
		int pw = panelWidth;
		int ph = panelHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (cursor != null && cursor.getWidth() > 0) {

			// With a selection image the box grows by half the image height and the text moves
			// down by the same amount; the image sits in its own small frame straddling the top
			// edge, padded by a quarter of its width on each side.
			int border = cursor.getWidth() >> 2;
			int cw = cursor.getWidth();
			int ch = cursor.getHeight();
			int cx = x + (cw >> 1);
			int cy = panelY - (ch >> 1);
			int half = ch / 2;

			drawFrame(g, cursorFrames, x, y, pw, ph + half, 0xffffff, false);
			g.setClip(0, 0, screenWidth, screenHeight);
			panel.paintAt(g, panelX, panelY + half);
			drawFrame(g, cursorFrames, cx - border, cy - border, cw + (border << 1), ch + (border << 1), 0xffffff, false);
			cursor.draw(g, cx + cursor.getRefX(), cy + cursor.getRefY());

			// The badge is framed the same way, centred on the bottom edge with its right side
			// half its width in from the box's right edge.
			if (overlay != null) {

				int ow = overlay.getWidth();
				int oh = overlay.getHeight();
				int ox = x + pw - ow - (ow >> 1);
				int oy = panelY + ph + half - (oh >> 1);
				drawFrame(g, cursorFrames, ox - border, oy - border, ow + (border << 1), oh + (border << 1) + 1, 0xffffff, false);
				g.setClip(0, 0, screenWidth, screenHeight);
				overlay.draw(g, ox + overlay.getRefX(), oy + overlay.getRefY());
			}

		}
		else {
			// Without a selection image: a plain frame, and for style 0 cursorImage at a fifth of
			// the width on the bottom edge.
			drawFrame(g, cursorFrames, x, y, pw, ph, 0xffffff, false);
			if (panelStyle == 0) {
				if (cursorImage == null) {
					cursorImage = loadImage(2818119);
				}
				cursorImage.draw(g, x + pw / 5, y + ph);
			}
			panel.paintAt(g, panelX, panelY);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void keyEvent(int keyCode, int state) {
		// Game actions are looked up only for presses (state 0). State 3 carries a soft key
		// command in keyCode, and command 1 closes a panel like fire.
		int key = (state == 0 ? Engine.getGameAction(keyCode) : 0);
		// exit is true for key 5 or close command 1; either one, or any soft key command, closes
		// an open panel below.
		boolean exit = (key == Canvas.KEY_NUM5 || (state == 3 && keyCode == 1));
		if (visible) {
			panel.keyEvent(keyCode, state);
			// Closing hands the key on to the screen behind the panel. Kind 23 is in both lists,
			// so it reaches the puzzle screen only when there is no board screen. On kind 2,
			// command 66669 skips the bonus question.
			if (state == 3 || exit) {
				if (panelKind == 2) {
					if (keyCode == 66669) {
						boardScreen.skipQuestion();
					}
				}
				else if ((panelKind == 3
					|| panelKind == 6
					|| panelKind == 7
					|| panelKind == 15
					|| panelKind == 16
					|| panelKind == 17
					|| panelKind == 23)
					&& boardScreen != null) {
					boardScreen.keyEvent(keyCode, state);
				}
				else if (panelKind == 10
					|| panelKind == 11
					|| panelKind == 12
					|| panelKind == 13
					|| panelKind == 14
					|| panelKind == 23) {
					puzzleScreen.keyEvent(keyCode, state);
				}
				dirty = true;
			}
			return;
		}
		// Soft key commands are also kept for update, which checks for the pause command.
		if (state == 3) {
			this.pendingKey = keyCode;
		}

		// Keys reach the stage only during play (state 1), and the dial ring gets them until it
		// has finished.
		if (this.state == 1) {
			if (screenTypes[stageIndex] == 3) {
				boardScreen.keyEvent(keyCode, state);
			}
			else if (DialPuzzleScreen.ringFinished == 0) {
				DialPuzzleScreen.checkStart(keyCode, state);
			}
			else {
				puzzleScreen.keyEvent(keyCode, state);
			}
		}
	}

	public final int getMusicId(int c) {
		// -1 means no music while the puzzle intro ring is shown.
		if (screenTypes[stageIndex] == 3 && boardScreen != null) {
			return boardScreen.getMusicId(c);
		}
		if (DialPuzzleScreen.ringFinished == 0) {
			return -1;
		}
		return puzzleScreen.getMusicId();
	}

	public static void requestExit() {
		exitRequested = true;
	}

	public final void refresh() {
		// Drops a waiting soft key command and marks the soft keys and the whole screen for
		// rebuilding; a running puzzle also replays the sound of its state.
		pendingKey = -1;
		refreshPending = true;
		forceRedraw = true;
		// DialPuzzleScreen.ringFinished stays set after a puzzle stage, so a board stage is tested first.
		if (screenTypes[stageIndex] != 3 && DialPuzzleScreen.ringFinished != 0) {
			puzzleScreen.playStateSound();
		}
	}

	public final void setEntryMode(int command) {
		// Reset the soft key labels if the language has changed.
		int language = Engine.getLanguage();
		// The six game commands get their texts again only when the language changed since the
		// last call.
		if (lastLanguage != language) {
			Engine.defineCommand(66666, 1048598, null, 0);
			Engine.defineCommand(66667, 524350, null, 0);
			Engine.defineCommand(66668, 524334, null, 0);
			Engine.defineCommand(66669, 524337, null, 0);
			Engine.defineCommand(66670, 917566, null, 0);
			Engine.defineCommand(66671, 917568, null, 0);
			lastLanguage = language;
		}
		refreshPending = true;

		exitPanel();

		state = 0;
		nextState = 1;

		// The negative and the small command codes map to the same entry mode; any other code
		// keeps the previous mode.
		if (command == -256 || command == 6) {
			entryMode = 0;
		}
		else if (command == -257 || command == 7) {
			entryMode = 1;
		}
		else if (command == -258 || command == 8) {
			entryMode = 2;
			currentPlayer = 0;
		}
	}

	private void updateSoftKeys() {
		// Rebuilds the soft keys from scratch: panel commands if a panel is open, otherwise those
		// of the board, the dial ring or the puzzle screen.
		Engine.clearSoftKeys();
		if (panel != null) {
			// Kind 2 gets two commands; 66669 skips the bonus question in keyEvent.
			if (panelKind == 2) {
				panel.softKeys[0] = 66668;
				panel.softKeys[1] = 66669;
				Engine.setSoftKey(66668, 0);
				Engine.setSoftKey(66669, 0);
				return;
			}
			// Over a board, before a puzzle screen exists, or unless the puzzle screen is in mode
			// 8, the panel gets the single command 1 that closes it. Every other case falls
			// through to puzzleScreen.playStateSound().
			if (screenTypes[stageIndex] == 3
				|| puzzleScreen == null
				|| puzzleScreen.state != 8) {
				panel.softKeys[0] = 1;
				Engine.setSoftKey(1, 0);
				return;
			}
		}
		else {
			if (screenTypes[stageIndex] == 3) {
				boardScreen.updateSoftKeys();
				return;
			}
			if (DialPuzzleScreen.ringFinished == 0) {
				DialPuzzleScreen.restorePhase();
				return;
			}
		}
		puzzleScreen.playStateSound();
	}

	/**
	 * Reference to the fonts holder.
	 */
	public FontManager fonts;

	/**
	 * Keep the MIDlet and the fonts holder and take the fonts from it.
	 * @param midlet the MIDlet.
	 * @param fonts the fonts holder.
	 */
	public final void attach(GameMidlet midlet, FontManager fonts) {
		this.midlet = midlet;
		this.fonts = fonts;
		// The fonts are static and overwritten on each attach, so the fonts of the last attached
		// FontManager are used everywhere.
		smallFont = FontManager.mainFont;
		font = FontManager.mainFont;
		listFont = FontManager.listFont;
		tinyFont = FontManager.tinyFont;
	}

	/**
	 * Prepare the stage screen step by step.
	 * @param code the step.
	 */
	public final void enterState(int code) {

		// Don't enter while the stage is being played.
		if (this.state != 1) {

			// Called with rising step codes while loading; step 0 builds the board, every step is
			// passed to the board's load, and step 9 schedules the switch into play.
			if (code == 9) {
				nextState = 1;
			}

			if (screenTypes[stageIndex] == 3) {
				if (code == 0) {
					boardScreen = null;
					// Stages 4, 8 and 12 have board number -1, being puzzle stages. Entry mode 1
					// and stage 0 always load board 0, and only stage 0 in entry mode 0 passes
					// true.
					int targetStage = stageToIndex[stageIndex];

					if (entryMode == 1 || stageIndex == 0) targetStage = 0;

					boardScreen = new PlayScreen(this, menuRows[stageIndex], targetStage, stageIndex == 0 && entryMode == 0);
				}

				// Every step code, 0 included, goes to the board, so step 0 must come first to
				// build it.
				boardScreen.load(code);
				return;
			}
			// Puzzle stages load the ring sprites and reset the ring on each step code.
			DialPuzzleScreen.loadSprites();
			DialPuzzleScreen.initRing();
		}
	}

	/**
	 * Stop the stage and free up the memory.
	 */
	public final void stop() {

		// Leaves play and frees stage resources: the board object is kept but unloaded, while the
		// puzzle screen is dropped.
		this.state = 0;
		if (boardScreen != null) {
			boardScreen.unload();
		}
		if (puzzleScreen != null) {
			DialPuzzleScreen.releaseSprites();
			puzzleScreen = null;
		}
		if (panel != null) {
			exitPanel();
		}
	}

	private void createMenuPanel() {
		// The background of the menu screens, painted by drawMenuBackground and released by each
		// screen's unload method.
		menuPanel = new TextPanel();
		menuPanel.init(5, 0, 1);
		menuPanel.setStyle(11);
	}

	// -------- Level map --------

	/**
	 * Make preparations for the level map step by step.
	 * @param index the step.
	 */
	public final void loadLevelStep(int index) {
		// Steps must run in order 0 to 9: later steps use the images and arrays made by earlier
		// ones, and step 0 resets the map state.
		if (index == 0) {
			menuResult = 1;
			state = 2;
			pendingKey = -1;
			images = new Sprite[63];
			spriteTypes = new int[78];
			spriteX = new int[78];
			spriteY = new int[78];
			labels = new String[15];
			values = new String[15];
			slotX = new int[15];
			stars = new int[15];
			softKeysDirty = true;
			exitPending = false;
			pickDone = false;
			// Record 9 holds the stage being unlocked; record 4 the stage last chosen, where the
			// map reopens.
			unlockIndex = saveData.get(9, variant)[0];
			partnerIndex = 0;
			// Entry mode 2 starts on stage 1 and its unlock index is 0.
			if (entryMode == 2) {
				stageIndex = 1;
				unlockIndex = 0;
				currentPlayer = 0;
			}
			else {
				stageIndex = saveData.get(4, variant)[0];
			}
			// Unlocking stage 3, 6 or 9 also plays the unlock animation on stage 4, 8 or 12.
			switch (unlockIndex) {
				case 3:
					partnerIndex = 4;
					break;
				case 6:
					partnerIndex = 8;
					break;
				case 9:
					partnerIndex = 12;
					break;
				default:
					break;
			}
			return;
		}
		if (index == 1) {
			bonusUnlocked = saveData.get(7, variant)[0] >= 1;
			fullUnlock = saveData.get(7, variant)[0] == 2;
			// Record 6 receives a copy of record 5 each time the map loads.
			saveData.get(6, variant)[0] = saveData.get(5, variant)[0];
			int[] playerProgress = saveData.get(1, variant);
			int[] twoLabels = variant == 0 ? labelIdsA : labelIdsB;
			for (int i = 0; i < 15; ++i) {
				labels[i] = Engine.getText(twoLabels[i]);
				if (menuRows[i] >= 0) {
					// Percent of the stage's third threshold reached, with negatives counted as 0:
					// progress 150 against a threshold of 300 shows 50%. Stages with menuRows -1
					// get no value.
					values[i] = new StringBuffer().append("").append(Math.max(0, playerProgress[i]) * 100 / PlayScreen.starThresholds[menuRows[i]][2]).append("%").toString();
				}
			}
			emptyLabel = Engine.getText(917587);
			return;
		}
		if (index == 2) {
			// Image slots are fixed: e.g. 19 is the map whose frame data holds the cell positions,
			// 30 the animation on a slot being unlocked, 31 and 32 the arrows, 33 to 49 the bar
			// icons.
			images[2] = loadImage(2687031);
			images[11] = loadImage(2687040);
			images[19] = loadImage(2687042);
			images[18] = loadImage(2687024);
			images[56] = loadImage(2687043);
			images[57] = loadImage(2687044);
			images[58] = loadImage(2687045);
			images[59] = loadImage(2687046);
			images[60] = loadImage(2687047);
			images[61] = loadImage(2687048);
			return;
		}
		if (index == 3) {
			images[1] = loadImage(2687029);
			images[0] = loadImage(2687030);
			images[3] = loadImage(2687032);
			images[5] = loadImage(2687034);
			images[6] = loadImage(2687035);
			images[10] = loadImage(2687039);
			images[7] = loadImage(2687036);
			return;
		}
		if (index == 4) {
			images[4] = loadImage(2687033);
			images[8] = loadImage(2687037);
			images[9] = loadImage(2687038);
			images[12] = loadImage(2687016);
			images[13] = loadImage(2687015);
			images[14] = loadImage(2687026);
			images[15] = loadImage(2687027);
			images[16] = loadImage(2687017);
			images[17] = loadImage(2687028);
			return;
		}
		if (index == 5) {
			images[20] = loadImage(2687018);
			images[21] = loadImage(2687019);
			images[22] = loadImage(2687021);
			images[23] = loadImage(2687020);
			images[50] = loadImage(2687079);
			images[51] = loadImage(2752512);
			images[52] = loadImage(2752513);
			images[53] = loadImage(2752514);
			images[54] = loadImage(2752515);
			images[62] = loadImage(2687025);
			return;
		}
		if (index == 6) {
			images[24] = loadImage(2687078);
			images[25] = loadImage(2818102);
			images[26] = loadImage(2818103);
			images[27] = loadImage(2818104);
			images[28] = loadImage(2687051);
			images[29] = loadImage(2687023);
			images[30] = loadImage(2687023);
			images[31] = loadImage(2687050);
			images[32] = loadImage(2687049);
			// Variant-specific bar icons; icon j + 35 belongs to stage j.
			if (variant == 0) {
				images[33] = loadImage(2687052);
				images[35] = loadImage(2687053);
				images[36] = loadImage(2687054);
				images[37] = loadImage(2687055);
				images[38] = loadImage(2687056);
				images[40] = loadImage(2687057);
				images[41] = loadImage(2687058);
				images[42] = loadImage(2687059);
				images[44] = loadImage(2687060);
				images[45] = loadImage(2687061);
				images[46] = loadImage(2687062);
				images[48] = loadImage(2687063);
				images[49] = loadImage(2687064);
			}
			else {
				images[33] = loadImage(2687065);
				images[35] = loadImage(2687066);
				images[36] = loadImage(2687067);
				images[37] = loadImage(2687068);
				images[38] = loadImage(2687069);
				images[40] = loadImage(2687070);
				images[41] = loadImage(2687071);
				images[42] = loadImage(2687072);
				images[44] = loadImage(2687073);
				images[45] = loadImage(2687074);
				images[46] = loadImage(2687075);
				images[48] = loadImage(2687076);
				images[49] = loadImage(2687077);
			}
			images[34] = loadImage(2687022);
			images[39] = loadImage(2752515);
			images[43] = loadImage(2752514);
			images[47] = loadImage(2752513);
			return;
		}
		if (index == 7) {
			// Scenery cells: 0 to 2 use images 0 to 2, 3 to 7 all use image 3, and 8 to 15 use
			// images 4 to 11 (j - 4).
			int i = 0;
			for (int j = 0; j <= 15; ++j) {
				if (j >= 3 && j <= 7) i = 3;
				else if (j > 7) i = j - 4;
				spriteTypes[j] = i;
				++i;
			}
			// Path and slot cells depend on the stored progress, so they are set from the records.
			fillCellKinds();
			// Flowers
			spriteTypes[67] = 19;
			spriteTypes[66] = 18;
			for (int j = 68; j <= 73; ++j) {
				spriteTypes[j] = 56 + (j - 68);
			}
			// Clouds
			for (int j = 74; j <= 77; ++j) {
				spriteTypes[j] = 20 + (j - 74);
			}
		}
		else if (index == 8) {
			// The sprite positions are stored in the frame data of the map image.
			short[] v = images[19].getFrameData();
			// Frame data starts with a count, then five shorts per entry: cell index, x, y and two
			// values skipped here.
			int ref = images[19].getFrameDataStart();
			short k = v[ref++];
			for (int iter = 0; iter < k; ++iter) {
				short i = v[ref++];
				spriteX[i] = v[ref++];
				spriteY[i] = v[ref++];
				ref += 2;
			}
			// Stored stars 1 to 3 become 0 to 2, the offset of the star image from image 25; 0 or
			// less becomes -1, meaning no stars yet.
			int[] playerStars = saveData.get(20, variant);
			for (int iter = 0; iter < 15; ++iter) {
				stars[iter] = playerStars[iter] <= 0 ? -1 : playerStars[iter] - 1;
			}
			// The particle effect is updated and drawn only in subState 5.
			effects = new ParticleEffect();
			effects.start(randomInt(4), pinX, pinY - (screenHeight / 5));
			return;
		}
		else if (index == 9) {
			// Picks the opening sequence: first-visit pan, finale when every board has three
			// stars, first reward, path walk to a newly unlocked stage, or free choice.
			layoutLevel();
			int[] levelsScores = saveData.get(1, variant);
			// Record 3 marks the first visit and is set at once, so the pan plays only once.
			boolean firstVisit = (saveData.get(3, variant)[0] == 0);
			if (firstVisit && entryMode == 0) {
				startX = spriteX[66];
				startY = spriteY[66] - ((screenHeight * 3) / 10);
				endX = spriteX[51];
				endY = spriteY[51];
				cameraX = startX;
				cameraY = startY;
				cameraX = -cameraX + (screenHeight >> 1);
				cameraY = -cameraY + (screenHeight >> 1);
				timer = 2500;
				subState = 0;
				saveData.get(3, variant)[0] = 1;
				return;
			}
			// Then check if all levels are completed with 3 stars.
			if (!fullUnlock && allStarred() && entryMode == 0) {
				// The finale pans from the pin toward the point at 116% and 93% of its position,
				// starting after 5000 ms, with music.
				startX = spriteX[66];
				startY = spriteY[66];
				endX = (startX * 116) / 100;
				endY = (startY * 93) / 100;
				pinX = spriteX[66];
				pinY = spriteY[66];
				cameraX = startX;
				cameraY = startY;
				cameraX = -cameraX + (screenHeight >> 1);
				cameraY = -cameraY + (screenHeight >> 1);
				timer = 5000;
				subState = 5;
				Engine.playMusic(1376256, -1);
				softKeysDirty = true;
				return;
			}
			// A stored star count of at least 2 on stage 14 grants the first reward; the panel
			// opens on the next update through bonusPending.
			if (!bonusUnlocked && entryMode == 0 && saveData.get(20, variant)[14] >= 2) {
				startX = (spriteX[66] * 116) / 100;
				startY = (spriteY[66] * 93) / 100;
				cameraX = startX;
				cameraY = startY;
				cameraX = -cameraX + (screenHeight >> 1);
				cameraY = -cameraY + (screenHeight >> 1);
				subState = 4;
				bonusPending = true;
				return;
			}
			// A still locked unlock target starts the walk along the path after 1000 ms.
			if (levelsScores[unlockIndex] < 0) {
				subState = 8;
				timer = 1000;
				return;
			}
			subState = 4;
		}
	}

	/**
	 * Calculate the slot positions.
	 */
	private void layoutLevel() {
		// Depends on images and cell positions from load steps 2 to 8, and puts the camera on the
		// current stage without easing.
		screenWidth = Engine.getScreenWidth();
		screenHeight = Engine.getScreenHeight();

		// Backdrop cells 74 and 75 are placed from the map's reference point; the two cloud cells
		// keep 10 fraction bits so they can drift smoothly.
		spriteX[74] = -((images[18].getRefX() * 11) >> 1) - images[20].getRefX();
		spriteY[74] = -((images[18].getRefY() * 3) / 5);
		spriteX[75] = spriteX[74];
		spriteY[75] = spriteY[74];
		spriteX[76] = spriteX[74] << 10;
		spriteY[76] = ((-(images[20].getHeight() << 1)) + spriteY[74]) << 10;
		spriteX[77] = spriteX[74] << 10;
		spriteY[77] = ((-(images[20].getHeight() << 1)) + spriteY[74] + images[23].getHeight() + images[23].getRefY()) << 10;

		// The pin starts on scenery cell 15.
		spriteX[66] = spriteX[15];
		spriteY[66] = spriteY[15];

		rowHeight = images[33].getHeight() + (images[33].getHeight() >> 2);
		bottomBarHeight = Engine.getSoftKeyHeight() + rowHeight;
		leftArrowX = images[31].getRefX();
		rightArrowX = screenWidth - (images[32].getWidth() - images[32].getRefX());
		barCenterY = screenHeight - bottomBarHeight + (rowHeight >> 1) + 1;
		arrowGap = screenWidth / 25;
		labelIconX = leftArrowX + images[33].getRefX() + arrowGap;
		labelTextX = labelIconX + images[33].getRefX() + arrowGap;
		// The percent value starts at 3/5 of the width plus two gaps; the name may use the room up
		// to it.
		valueX = (screenWidth * 3) / 5 + (arrowGap << 1);
		labelWidth = valueX - labelTextX - (arrowGap << 1);

		scrollDown = false;
		for (int i = 0; i < 15; ++i) {
			// With a 240 px screen on stage 3, stage 5's entry starts 480 px to the right (480 <<
			// 10).
			slotX[i] = (screenWidth * (i - stageIndex)) << 10;
		}
		// Stages 0, 4, 8 and 12 show no percent, so their names may run up to the right arrow.
		switch (stageIndex) {
			case 0:
			case 4:
			case 8:
			case 12:
				labelWidth = rightArrowX - labelTextX - (arrowGap << 1);
				break;
			default:
				labelWidth = valueX - labelTextX - (arrowGap << 1);
				break;
		}
		// The name scrolls only if wider than its room; pauseScroll holds it still for 1400 ms
		// first.
		setScroll(labelWidth, font.stringWidth(labels[stageIndex]));
		pauseScroll();
		if (stageIndex == -1) {
			targetXFine = (-spriteX[66] + (screenWidth / 4)) << 10;
			targetYFine = (-spriteY[66] + ((screenHeight * 3) / 5)) << 10;
			timer = 1250;
		}
		else {
			targetXFine = (-spriteX[51 + stageIndex] + (screenWidth / 2)) << 10;
			targetYFine = (-spriteY[51 + stageIndex] + (screenHeight / 2)) << 10;
			timer = 0;
		}
		// The camera starts on its target, so no pan happens when the map opens.
		cameraXFine = targetXFine;
		cameraYFine = targetYFine;
		cameraX = cameraXFine >> 10;
		cameraY = cameraYFine >> 10;
	}

	private void fillCellKinds() {
		// Each path cell becomes image 13 at the first range test that holds and stays 12
		// otherwise; e.g. cell 17 turns 13 when stage 1 is open.
		int[] levelsScores = saveData.get(1, variant);
		for (int j = 16; j <= 50; ++j) {
			// The path cells.
			int i = 12;
			if (j <= 18 && levelsScores[1] >= 0) i = 13;
			else if (j <= 21 && levelsScores[2] >= 0) i = 13;
			else if (j <= 23 && levelsScores[3] >= 0) i = 13;
			else if (j <= 27 && levelsScores[4] >= 0) i = 13;
			else if (j <= 31 && levelsScores[5] >= 0) i = 13;
			else if (j <= 35 && levelsScores[6] >= 0) i = 13;
			else if (j <= 36 && levelsScores[7] >= 0) i = 13;
			else if (j <= 38 && levelsScores[8] >= 0) i = 13;
			else if (j <= 41 && levelsScores[10] >= 0) i = 13;
			else if (j <= 43 && levelsScores[11] >= 0) i = 13;
			else if (j <= 45 && levelsScores[12] >= 0) i = 13;
			else if (j <= 47 && levelsScores[13] >= 0) i = 13;
			else if (j <= 50 && levelsScores[14] >= 0) i = 13;
			spriteTypes[j] = i;
		}
		for (int j = 51; j <= 65; ++j) {
			// The level slots.
			int i = 15;
			// Slot images: stage 0 is always 15; other board stages use 14 while locked and 15
			// open; stages 4, 8 and 12 use 16 locked and 17 open.
			switch (j - 51) {
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				case 13:
				case 14:
					if (levelsScores[j - 51] < 0) {
						i = 14;
					}
					break;
				case 4:
				case 8:
				case 12:
					if (levelsScores[j - 51] < 0) {
						i = 16;
						break;
					}
					i = 17;
					break;
				default:
					break;
			}
			spriteTypes[j] = i;
		}
	}

	/**
	 * Remove the level map from the memory.
	 */
	public final void unloadLevel() {
		// Frees the map; the shared scroll state is dropped too, so the next screen gets a fresh
		// one from setScroll.
		unloadImages(images);
		scrollState = null;
		stars = null;
		slotX = null;
		if (effects != null) {
			effects.release();
			effects = null;
		}
		spriteTypes = null;
		spriteX = null;
		spriteY = null;
		labels = null;
		values = null;
	}

	private boolean allStarred() {
		// Stage 0 is skipped; every other board stage needs star index 2, three stored stars.
		for (int i = 1; i < stars.length; ++i) {
			if (screenTypes[i] == 3 && stars[i] < 2) return false;
		}
		return true;
	}

	public final void onKey(int keyCode, int state) {

		// Map keys are ignored once a stage was picked or exit requested, until the next update
		// returns.
		int key = (state == 0 ? Engine.getGameAction(keyCode) : 0);

		if (pickDone || exitPending) {
			return;
		}
		// Closing kind 1, the first-visit panel, hands over to free choice with the camera held;
		// kind 21 unlocks reward 1; kind 22 unlocks reward 2, stores record 7 = 2 and leaves the
		// map.
		if (visible) {
			panel.keyEvent(keyCode, state);
			if (key == Canvas.KEY_NUM5 || state == 3) {

				if (panelKind == 1) {
					cameraXFine = cameraX << 10;
					cameraYFine = cameraY << 10;
					subState = 4;
				}
				else if (panelKind == 21) {
					unlockReward(1);
				}
				else if (panelKind == 22) {
					exitPending = true;
					unlockReward(2);
					exitPanel();
					menuResult = 0;

					fullUnlock = true;
					bonusUnlocked = true;

					saveData.get(7, variant)[0] = 2;

					return;
				}

				dirty = true;

				softKeysDirty = true;
			}
			return;
		}
		// Key releases (state 1) do nothing on the map.
		if (state == 1) return;
		boolean exit = false;
		// Soft key 0 or key 5 picks, soft key 13 leaves.
		if (subState == 4) {
			if (state == 3) {
				if (keyCode == 0) exit = true;
				else if (keyCode == 13) exitPending = true;
			}
			if (key == Canvas.KEY_NUM5) exit = true;

			int prevStage = stageIndex;
			// In entry mode 2 only board stages other than the first may be chosen.
			do {
				if (key == Canvas.KEY_NUM4) {
					stageIndex--;
					scrollDown = true;
					if (stageIndex < 0) stageIndex = 0;
					if (entryMode == 2 && stageIndex == 0) stageIndex = 1;
				}
				else if (key == Canvas.KEY_NUM6) {
					stageIndex++;
					scrollDown = false;
					if (stageIndex == 15) stageIndex = 14;
					if (entryMode == 2 && stageIndex == 0) stageIndex = 1;
				}
			} while (entryMode == 2 && (screenTypes[stageIndex] != 3 || stageIndex == 0));

			if (exit) {
				// A locked stage cannot be picked unless requestExit was called; a hint panel
				// opens instead and the pick is cancelled.
				if (!exitRequested && saveData.get(1, variant)[stageIndex] == -1) {
					if (entryMode == 2) {
						showPanel(4, 1, Engine.getText(983056), null);
					}
					else {
						switch (stageIndex) {
							case 1:
								showPanel(4, 1, Engine.getText(983147), null);
								break;
							case 4:
							case 8:
							case 12:
								showPanel(4, 1, Engine.getText(983150), null);
								break;
							case 5:
							case 9:
							case 13:
								showPanel(4, 1, Engine.getText(983149), null);
								break;
							default:
							{
								String tip;
								// Board stages put their goal from PlayScreen.levelGoals into the
								// hint; a negative goal uses the plain hint.
								int goal = PlayScreen.levelGoals[stageIndex];
								if (goal < 0) {
									tip = Engine.getText(983147);
								}
								else {
									tip = Engine.getText(983148);
									tip = Engine.formatText(tip, new String[] {("" + goal)});
								}
								panelStyle = 1;
								showPanel(4, 1, tip, null);
								break;
							}
						}
					}
					exit = false;
				}
				pickDone = exit;
			}

			// Moving to another stage resets the label scroll for the new name, or for the locked
			// text.
			if (prevStage != stageIndex) {
				int minWidth = font.stringWidth(labels[stageIndex]);
				if (saveData.get(1, variant)[stageIndex] == -1) {
					minWidth = font.stringWidth(emptyLabel);
					labelWidth = rightArrowX - labelTextX - (arrowGap << 1);
				}
				else {
					switch (stageIndex) {
						case 0:
						case 4:
						case 8:
						case 12:
							labelWidth = rightArrowX - labelTextX - (arrowGap << 1);
							break;
						default:
							labelWidth = valueX - labelTextX - (arrowGap << 1);
							break;
					}
				}
				setScroll(labelWidth, minWidth);
				pauseScroll();
			}
		}
		else if ((subState < 3 || subState == 5 || subState == 6) && (key == Canvas.KEY_NUM5 || state == 3)) {
			// Skip the camera pan.
			cameraX = endX;
			// Key 5 or any soft key skips a running pan: the camera jumps to its end point.
			cameraY = endY;
			cameraX = -cameraX + (screenHeight >> 1);
			cameraY = -cameraY + (screenHeight >> 1);
			cameraXFine = endX;
			cameraYFine = endY;
			timer = 0;

			if (subState < 3) {
				showPanel(1, 1, Engine.getText(variant == 0 ? 983120 : 983121), null);
				subState = 3;
			}
			else {
				// Skipping the finale also puts the pin at its final place, four times the camera
				// travel away.
				spriteX[66] = pinX + ((endX - pinX) << 2);
				spriteY[66] = pinY + ((endY - pinY) << 2);
				showPanel(22, 1, Engine.getText(1048652), null);
				subState = 7;
			}
		}
	}

	/**
	 * Advance the level map.
	 * @param ticks the time elapsed.
	 * @return 4 when a level was picked, 5 on exit, else 0.
	 */
	public final int updateLevel(int ticks) {
		// Map sub-states: 0 waits 2500 ms, 1 pans 5000 ms, 2 holds 1500 ms and 3 shows the welcome
		// panel; 4 is free choice; 5 holds the finale, 6 pans 10000 ms and 7 shows its panel; 8
		// walks the path and 9 plays the unlock.
		pendingKey = -1;

		if (dirty) {
			exitPanel();
		}

		// Free choice offers pick (0) and back (13); the walk offers nothing; other sub-states the
		// skip command.
		if (softKeysDirty) {
			Engine.clearSoftKeys();
			if (subState == 4) {
				Engine.setSoftKey(0, 1);
				Engine.setSoftKey(13, 3);
			}
			else if (subState != 8) {
				Engine.setSoftKey(66667, 0);
			}
			softKeysDirty = false;
		}

		if (entryMode == 0)
			saveData.get(11, variant)[0] += ticks;

		if (accumulate(ticks) < 0) {
			return 0;
		}

		int step = frameStep;

		// The pick and exit results are returned only after a frame has passed the gate above.
		if (subState == 4 && pickDone) {
			return 4;
		}
		if (exitPending) {
			return 5;
		}

		if (visible) {
			panel.update(step);
		}

		timer -= step;
		// While the unlock animation runs the timer is held at 100, so subState 9 ends only after
		// the animation.
		if (subState == 9) {
			images[30].animate(step);
			if (images[30].isAnimationDone()) {
				timer = 0;
			} else {
				timer = 100;
			}
		}

		// The reward panel opens here rather than during loading, and record 7 becomes 1 right
		// away.
		if (bonusPending) {
			bonusPending = false;
			showPanel(21, 1, Engine.getText(1048653), null);
			bonusUnlocked = true;
			saveData.get(7, variant)[0] = 1;
		}

		if (timer <= 0) {
			timer = 0;
			switch (subState) {
				// Each case sets the next sub-state and its length; sub-states 3, 4 and 7 wait for
				// keys instead of time.
				case 0:
					subState = 1;
					timer = 5000;
					break;
				case 1:
					subState = 2;
					timer = 1500;
					break;
				case 2:
					showPanel(1, 1, Engine.getText(variant == 0 ? 983120 : 983121), null);
					subState = 3;
					break;
				case 5:
					subState = 6;
					timer = 10000;
					break;
				case 6:
					showPanel(22, 1, Engine.getText(1048652), null);
					subState = 7;
					break;
				case 8:
					// Walk the path cell by cell until the unlocked stage is reached.
					if (stageIndex != unlockIndex) {
						// One cell every 400 ms: the cell being left is drawn open, then
						// stageIndex moves on along the path.
						timer = 400;
						// A negative stageIndex names a path cell, since 51 + stageIndex then
						// falls in 16 to 50.
						int i = stageIndex + 51;
						if (i >= 16 && i <= 50) {
							spriteTypes[i] = 13;
						}
						else {
							switch (stageIndex) {
								case 4:
								case 8:
								case 12:
									spriteTypes[i] = 17;
									break;
								default:
									spriteTypes[i] = 15;
									break;
							}
						}

						// The table chains stages and path cells: from stage 3 it goes -27, -26,
						// -25, -24 (cells 24 to 27) and then stage 4, while stage 8 leads straight
						// to 9. The camera follows because its target is cell 51 + stageIndex.
						switch (stageIndex) {
							case -33: stageIndex = 1; break;
							case -30: stageIndex = 2; break;
							case -28: stageIndex = 3; break;
							case -24: stageIndex = 4; break;
							case -20: stageIndex = 5; break;
							case -16: stageIndex = 6; break;
							case -15: stageIndex = 7; break;
							case -13: stageIndex = 8; break;
							case -10: stageIndex = 10; break;
							case -8: stageIndex = 11; break;
							case -6: stageIndex = 12; break;
							case -4: stageIndex = 13; break;
							case -1: stageIndex = 14; break;
							case 0: stageIndex = -35; break;
							case 1: stageIndex = -32; break;
							case 2: stageIndex = -29; break;
							case 3: stageIndex = -27; break;
							case 4: stageIndex = -23; break;
							case 5: stageIndex = -19; break;
							case 6: stageIndex = -15; break;
							case 7: stageIndex = -14; break;
							case 8: stageIndex = 9; break;
							case 9: stageIndex = -12; break;
							case 10: stageIndex = -9; break;
							case 11: stageIndex = -7; break;
							case 12: stageIndex = -5; break;
							case 13: stageIndex = -3; break;
							default: ++stageIndex; break;
						}
						break;
					}
					// Target reached: the unlock animation plays for at least 1000 ms.
					timer = 1000;
					subState = 9;
					images[30].setAnimation(0, 1, true);
					break;
				case 9:
				{
					int[] levelsScores = saveData.get(1, variant);
					int i = 51 + stageIndex;
					// Score 0 marks the stage open; outside entry mode 2 it also becomes the
					// remembered stage.
					levelsScores[unlockIndex] = 0;
					int minWidth = font.stringWidth(labels[stageIndex]);
					if (saveData.get(1, variant)[stageIndex] == -1) {
						minWidth = font.stringWidth(emptyLabel);
					}
					switch (unlockIndex) {
						case 4:
						case 8:
						case 12:
							spriteTypes[i] = 17;
							labelWidth = rightArrowX - labelTextX - (arrowGap << 1);
							break;
						default:
							spriteTypes[i] = 15;
							labelWidth = valueX - labelTextX - (arrowGap << 1);
							break;
					}
					if (entryMode != 2) {
						saveData.get(4, variant)[0] = stageIndex;
					}
					softKeysDirty = true;
					subState = 4;
					setScroll(labelWidth, minWidth);
					pauseScroll();
					break;
				}
				default:
					break;
			}
		}

		// Linear pan: with timer 2500 of 5000 the camera views the midpoint of start and end.
		if (subState == 1) {
			cameraX = (endX + (((startX - endX) * timer) / 5000));
			cameraY = (endY + (((startY - endY) * timer) / 5000));
			cameraX = -cameraX + (screenHeight >> 1);
			cameraY = -cameraY + (screenHeight >> 1);
		}
		else if (subState == 6) {
			cameraX = (endX + (((startX - endX) * timer) / 10000));
			cameraY = (endY + (((startY - endY) * timer) / 10000));
			// The pin travels four times as far as the camera over the same 10000 ms; at 5000 ms
			// it is halfway along that longer line.
			int timeDiff = 10000 - timer;
			int distX = (endX - pinX) << 2;
			int distY = (endY - pinY) << 2;
			spriteX[66] = pinX + ((distX * timeDiff) / 10000);
			spriteY[66] = pinY + ((distY * timeDiff) / 10000);
			cameraX = -cameraX + (screenHeight >> 1);
			cameraY = -cameraY + (screenHeight >> 1);
		}
		else if ((subState == 4 && timer <= 0) || subState == 8) {
			// Easing toward the slot: each step moves (distance / 16) * step / 40, about 7.8% of
			// the way at 50 ms. A 10 px gap gives 800 fine units, under a pixel, so the camera
			// moves 1024 instead, or snaps when within a pixel.
			targetXFine = (-spriteX[51 + stageIndex] + (screenWidth / 2)) << 10;
			if (cameraXFine != targetXFine) {
				// Move at least one pixel per step.
				int offset = ((targetXFine - cameraXFine) >> 4) * step / 40;
				if ((offset >> 10) == 0) {
					if (Math.abs(targetXFine - cameraXFine) <= 1024) {
						cameraXFine = targetXFine;
					}
					else if (cameraXFine < targetXFine) {
						cameraXFine += 1024;
					}
					else if (cameraXFine > targetXFine) {
						cameraXFine -= 1024;
					}
				}
				else {
					cameraXFine += offset;
				}
			}
			targetYFine = (-spriteY[51 + stageIndex] + (screenHeight / 2)) << 10;
			if (cameraYFine != targetYFine) {
				int offset = ((targetYFine - cameraYFine) >> 4) * step / 40;
				if ((offset >> 10) == 0) {
					if (Math.abs(targetYFine - cameraYFine) <= 1024) {
						cameraYFine = targetYFine;
					}
					else if (cameraYFine < targetYFine) {
						cameraYFine += 1024;
					}
					else if (cameraYFine > targetYFine) {
						cameraYFine -= 1024;
					}
				}
				else {
					cameraYFine += offset;
				}
			}
			cameraX = cameraXFine >> 10;
			cameraY = cameraYFine >> 10;

			images[31].animate(step);
			images[32].animate(step);

			if (subState == 4) {
				if (slotX[stageIndex] != 0) {
					// All bar entries slide by the same amount until the chosen stage's entry
					// reaches 0.
					int offset = ((0 - slotX[stageIndex]) >> 4) * step / 10;
					if ((scrollDown && (offset >> 10) <= 5) || (!scrollDown && (offset >> 10) >= 5)) offset = 0 - slotX[stageIndex];
					for (int i = 0; i < 15; ++i)
						slotX[i] += offset;
				}
				advanceScroll(step, scrollState, false);
			}
		}

		// Animate the world.
		images[24].animate(step);
		images[2].animate(step);
		images[1].animate(step);
		images[0].animate(step);
		images[21].animate(step);
		images[25].animate(step);
		images[26].animate(step);
		images[27].animate(step);
		images[62].animate(step);
		images[51].animate(step);
		images[50].animate(step);
		images[52].animate(step);
		images[53].animate(step);
		images[54].animate(step);
		images[56].animate(step);
		images[57].animate(step);
		images[58].animate(step);
		images[59].animate(step);
		images[60].animate(step);
		images[61].animate(step);

		if (subState == 5) {
			effects.update(step);
		}

		// Move the clouds and wrap them around.
		int d = (images[19].getWidth() + (images[22].getWidth() >> 1)) << 10;
		// Clouds move 25 and 30 fine units per ms, about 1.2 and 1.5 px per 50 ms step, and wrap
		// to the left once past the map width plus half a cloud.
		spriteX[76] += step * 25;
		if (spriteX[76] > d) spriteX[76] = -d;
		spriteX[77] += step * 30;
		if (spriteX[77] > d) spriteX[77] = -d;

		return 0;
	}

	/**
	 * Draw the level map.
	 * @param g the device.
	 */
	public final void drawLevel(Graphics g) {
		// offset is the horizon on screen: sky gradient above it, then the backdrop and a ground
		// gradient.
		int offset = cameraY - ((images[18].getRefY() << 1) / 3);
		int[] levelsScores = saveData.get(1, variant);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(2870453);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (offset > 1) {
			fillGradient(g, 0, 0, screenWidth, offset, 2929885, 3984620, 4);
		}

		int posX = spriteX[74] + cameraX;
		int posY = spriteY[74] + cameraY - 35;
		int tempSpriteCode = spriteTypes[74];
		if ((posX < screenWidth && posX + images[tempSpriteCode].getWidth() > 0)
			|| (posY < screenHeight && posY + images[tempSpriteCode].getHeight() > 0)) {
			images[tempSpriteCode].draw(g, posX, posY);
		}
		fillGradient(g, 0, offset, screenWidth, screenHeight / 3, 1998278, 2870453, 4);
		g.setClip(0, offset, screenWidth, screenHeight);
		posX = spriteX[75] + cameraX;
		posY = spriteY[75] + cameraY + 20;
		tempSpriteCode = spriteTypes[75];
		if ((posX < screenWidth && posX + images[tempSpriteCode].getWidth() > 0)
			|| (posY < screenHeight && posY + images[tempSpriteCode].getHeight() > 0)) {
			images[tempSpriteCode].draw(g, posX, posY);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Clouds are stored with 10 fraction bits.
		for (int i = 76; i <= 77; ++i) {
			posX = cameraX + (spriteX[i] >> 10);
			posY = cameraY + (spriteY[i] >> 10);
			if ((posX < screenWidth && posX + images[spriteTypes[i]].getWidth() > 0)
				|| (posY < screenHeight && posY + images[spriteTypes[i]].getHeight() > 0)) {
				images[spriteTypes[i]].draw(g, posX, posY);
			}
		}

		posX = cameraX + spriteX[66];
		posY = cameraY + spriteY[66];
		if ((posX < screenWidth && posX + images[62].getWidth() > 0)
			|| (posY < screenHeight && posY + images[62].getHeight() > 0)) {
			images[62].draw(g, posX, posY);
		}
		for (int i = 66; i <= 73; ++i) {
			posX = spriteX[i] + cameraX;
			posY = spriteY[i] + cameraY;
			if ((posX < screenWidth && posX + images[spriteTypes[i]].getWidth() > 0)
				|| (posY < screenHeight && posY + images[spriteTypes[i]].getHeight() > 0)) {
				images[spriteTypes[i]].draw(g, posX, posY);
			}
		}
		// Cell 15, where the pin starts, is skipped during sub-states 5 to 7.
		for (int i = 0; i <= 65; ++i) {
			if ((i != 15 || subState < 5 || subState > 7) && images[spriteTypes[i]] != null) {
				posX = cameraX + spriteX[i];
				posY = cameraY + spriteY[i];
				if ((posX < screenWidth && posX + images[spriteTypes[i]].getWidth() > 0)
					|| (posY < screenHeight && posY + images[spriteTypes[i]].getHeight() > 0)) {
					int label = i - 51;
					// In entry mode 2, slots 0, 4, 8 and 12 show only a path image, 12 when locked
					// and 13 when open, with no lock or stars.
					if (entryMode == 2) {
						switch (label) {
							case 0:
							case 4:
							case 8:
							case 12:
								if (levelsScores[label] < 0) {
									images[12].draw(g, posX, posY);
									continue;
								}
								images[13].draw(g, posX, posY);
								continue;
							default:
								break;
						}
					}
					// Draw the slots.
					images[spriteTypes[i]].draw(g, posX, posY);
					// Draw the locks and stars.
					if (i >= 51 && i <= 65) {
						// Locked slots show the lock, or the unlock animation on the target and
						// its partner during subState 9; open slots without stars show a marker
						// chosen by stage, others their star image.
						if (levelsScores[label] < 0) {
							if (subState == 9 && (label == unlockIndex || label == partnerIndex)) {
								images[30].draw(g, posX, posY);
							}
							else {
								images[29].draw(g, posX, posY);
							}
						}
						else if (stars[label] == -1) {
							switch (label) {
								case 0:
									images[51].draw(g, posX, posY);
									break;
								case 4:
									images[54].draw(g, posX, posY - images[54].getRefY());
									break;
								case 8:
									images[53].draw(g, posX, posY - images[54].getRefY());
									break;
								case 12:
									images[52].draw(g, posX, posY - images[54].getRefY());
									break;
								default:
									images[50].draw(g, posX, posY);
									break;
							}
						}
						else if (stars[label] >= 0) {
							images[25 + stars[label]].draw(g, posX, posY);
						}
					}
				}
			}
		}
		if (subState == 5) {
			effects.paint(g);
		}
		// During choice, walk and unlock the marker image sits on the current cell and the bottom
		// bar is drawn.
		int i = 51 + stageIndex;
		// Draw the status line for the level.
		if (subState == 4 || subState == 8 || subState == 9) {
			posX = cameraX + spriteX[i];
			posY = cameraY + spriteY[i];
			images[24].draw(g, posX, posY);

			barCenterY = screenHeight - bottomBarHeight + (rowHeight >> 1) + 1;
			g.setColor(16626432);
			g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
			g.setColor(14641444);
			g.fillRect(0, screenHeight - bottomBarHeight - (images[33].getHeight() >> 2) - 1, screenWidth, images[33].getHeight() >> 1);
			g.setColor(9454611);
			g.fillRect(0, screenHeight - bottomBarHeight - 1 + (images[33].getHeight() >> 2), screenWidth, 1);
			for (int j = 0; j < 15; ++j) {
				boolean showValue = true;
				int nextSlot = slotX[j] >> 10;
				if (nextSlot < screenWidth && nextSlot + screenWidth > 0) {
					// An open stage j uses icon j + 35 and a locked one 33; locked puzzle stages
					// use 34, and entry mode 2 skips puzzle stages.
					int icon = levelsScores[j] >= 0 ? j + 35 : 33;
					switch (j) {
						case 0:
							showValue = false;
							break;
						case 4:
						case 8:
						case 12:
							if (levelsScores[j] < 0) {
								icon = 34;
							}
							showValue = false;
							if (entryMode != 2) {
								break;
							}
							continue;
						default:
							break;
					}
					if (entryMode == 2) showValue = false;
					images[icon].draw(g, nextSlot + labelIconX, barCenterY);
					g.setClip(nextSlot + labelTextX, 0, labelWidth, screenHeight);
					// The name is clipped to its room and shifted by the shared scroll offset.
					font.drawString(g, (levelsScores[j] >= 0 ? labels[j] : emptyLabel), nextSlot + scrollState[3] + labelTextX, barCenterY - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
					if (showValue && levelsScores[j] >= 0) {
						font.drawString(g, values[j], nextSlot + valueX, barCenterY - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// Bar-coloured blocks cover the arrow areas, so scrolling names pass under the arrows.
			g.setColor(16626432);
			g.fillRect(0, screenHeight - bottomBarHeight, images[31].getWidth() + arrowGap, bottomBarHeight);
			g.fillRect(rightArrowX - arrowGap, screenHeight - bottomBarHeight, images[32].getWidth() + arrowGap, bottomBarHeight);
			// Arrows are hidden during walk and unlock and at either end of the choice; in entry
			// mode 2 the first stage is 1.
			if (subState != 8 && subState != 9) {
				if ((entryMode == 0 && stageIndex != 0) || (entryMode == 2 && stageIndex != 1)) {
					images[31].draw(g, leftArrowX, barCenterY);
				}
				if (stageIndex != 14) {
					images[32].draw(g, rightArrowX, barCenterY);
				}
			}
			g.setColor(14641444);
			g.fillRect(0, screenHeight - Engine.getSoftKeyHeight(), screenWidth, Engine.getSoftKeyHeight());
			g.fillRect(0, screenHeight - bottomBarHeight - (images[33].getHeight() >> 2) - 1, images[31].getWidth() + arrowGap, images[33].getHeight() >> 1);
			g.fillRect(rightArrowX - arrowGap, screenHeight - bottomBarHeight - (images[33].getHeight() >> 2) - 1, images[31].getWidth() + arrowGap,
				images[33].getHeight() >> 1);
			g.setColor(9454611);
			g.fillRect(0, screenHeight - bottomBarHeight - 1 + (images[33].getHeight() >> 2), images[31].getWidth() + arrowGap, 1);
			g.fillRect(rightArrowX - arrowGap, screenHeight - bottomBarHeight - 1 + (images[33].getHeight() >> 2), images[31].getWidth() + arrowGap, 1);
		}

		if (visible) {
			drawPanelFrame(g, panelX, panelY);
		}
	}

	// -------- Scores --------

	public final void loadScoresStep(int index) {
		// Steps 0 to 6 must run in order: step 4 measures images and frame parts from steps 1 to
		// 3, and step 6 uses the headers and layout from step 4.
		if (index == 0) {
			exitPending = false;
			softKeysDirty = true;
			scrollDir = 0;
			scrollOffset = 0;
			canScrollUp = false;
			canScrollDown = true;
			images = new Sprite[6];
			layout = new int[14];
			labelIds = new int[11];
			sortValues = new int[11];
			labelsA = new String[11];
			valuesA = new String[11];
			headers = new String[4];
			return;
		}
		if (index == 1) {
			images[0] = loadImage(2818056);
			images[1] = loadImage(2818058);
			images[2] = loadImage(2818057);
			return;
		}
		if (index == 2) {
			boxSprites = loadImages(boxFrameIds);
			return;
		}
		if (index == 3) {
			images[3] = loadImage(2818108);
			images[4] = loadImage(2818107);
			images[5] = loadImage(2818096);
			return;
		}
		if (index == 4) {
			screenWidth = Engine.getScreenWidth();
			screenHeight = Engine.getScreenHeight();
			int bottom = Engine.getSoftKeyHeight();
			// Score layout: [1] margin of 5% width, [0] title height, [3] top of the scroll area,
			// [4] box width, [5] its visible height, [6] scrolled top, [7] to [9] tops of the
			// headed boxes, [10] to [12] their heights, [13] the whole content height.
			layout[1] = screenWidth * 5 / 100;
			// Without soft keys the bottom keeps room for the down arrow and a margin.
			if (bottom == 0) {
				bottom = images[4].getHeight() + layout[1];
			}
			layout[0] = font.getHeight();
			layout[2] = layout[1];
			layout[3] = layout[0];
			layout[3] += images[3].getHeight() + layout[1];
			layout[4] = screenWidth - (layout[1] << 1);
			layout[5] = screenHeight - layout[3] - bottom;
			layout[6] = layout[3];
			// A headed box holds one font line for its header, its rows in tiny font lines, and a
			// margin.
			layout[10] = font.getHeight() + tinyFont.getHeight() * rowSize[0] + layout[1];
			layout[11] = font.getHeight() + tinyFont.getHeight() * rowSize[1] + layout[1];
			layout[12] = font.getHeight() + tinyFont.getHeight() * rowSize[2] + layout[1];
			layout[7] = layout[6];
			layout[7] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
			layout[8] = layout[7] + layout[1] + layout[10];
			layout[9] = layout[8] + layout[1] + layout[11];
			layout[13] = layout[10] + layout[1] + layout[11] + layout[1] + layout[12] + layout[1]
				+ tinyFont.getHeight() * (rowSize[3] + 1) + layout[1];
			layout[13] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
			headers[0] = Engine.getText(983059);
			headers[1] = Engine.getText(983060);
			headers[2] = Engine.getText(983061);
			headers[3] = Engine.getText(983058);
			createMenuPanel();
			return;
		}
		if (index == 5) {
			labelIds[0] = 983062;
			labelIds[1] = 983063;
			labelIds[2] = 983064;
			labelIds[3] = 983065;
			labelIds[4] = 983066;
			labelIds[5] = 983067;
			labelIds[6] = 983068;
			labelIds[7] = 983069;
			labelIds[8] = 983070;
			labelIds[9] = 983116;
			labelIds[10] = 983117;
			sortValues[0] = 1890;
			sortValues[1] = 1700;
			sortValues[2] = 1300;
			sortValues[3] = 1100;
			sortValues[4] = 950;
			sortValues[5] = 850;
			sortValues[6] = 700;
			sortValues[7] = 450;
			sortValues[8] = 250;
			// Entries 9 and 10 are the stored scores of variants 0 and 1 (record 5); the others
			// are fixed.
			sortValues[9] = saveData.get(5, 0)[0];
			sortValues[10] = saveData.get(5, 1)[0];
			// Sort the table by score, highest first.
			for (int i = 1; i < 11; i++) {
				int value = sortValues[i];
				int id = labelIds[i];
				int j;
				// Each value moves up past every value not greater than it, so a stored score ends
				// above an equal fixed one, e.g. a stored 1100 lands before the fixed 1100.
				for (j = i - 1; j >= 0 && sortValues[j] <= value; j--) {
					int swapValue = sortValues[j + 1];
					sortValues[j + 1] = sortValues[j];
					sortValues[j] = swapValue;
					int swapId = labelIds[j + 1];
					labelIds[j + 1] = labelIds[j];
					labelIds[j] = swapId;
				}
				sortValues[j + 1] = value;
				labelIds[j + 1] = id;
			}
			for (int i = 0; i < 11; i++) {
				labelsA[i] = Engine.getText(labelIds[i]);
				valuesA[i] = new StringBuffer().append("").append(sortValues[i]).toString();
			}
		}
		else if (index == 6) {
			// Headers narrower than the box are centred; advanceScroll replaces the offset and
			// scrolls those that are wider.
			rowCells = new int[headers.length][];
			for (int i = 0; i < rowCells.length; i++) {
				rowCells[i] = new int[6];
				rowCells[i][0] = layout[4] - (layout[1] << 1);
				rowCells[i][1] = font.stringWidth(headers[i]);
				rowCells[i][3] = (rowCells[i][0] - rowCells[i][1]) / 2;
			}
		}
	}

	public final void unloadScores() {
		layout = null;
		labelIds = null;
		sortValues = null;
		unloadImages(images);
		unloadImages(boxSprites);
		for (int i = 0; i < 11; i++) {
			labelsA[i] = null;
			valuesA[i] = null;
		}
		labelsA = null;
		valuesA = null;
		headers[0] = null;
		headers[1] = null;
		headers[2] = null;
		headers[3] = null;
		headers = null;
		menuPanel.release();
		menuPanel = null;
		for (int i = 0; i < rowCells.length; i++) {
			rowCells[i] = null;
		}
		rowCells = null;
	}

	public final void scoresKeyEvent(int keyCode, int state) {
		// Up (2) moves the content down and down (8) moves it up while held; the release in
		// state 1 stops it.
		int key = state != 0 && state != 1 ? 0 : Engine.getGameAction(keyCode);
		// Back command 5 leaves the table.
		if (state == 3 && keyCode == 5) {
			exitPending = true;
		}
		if (key == Canvas.KEY_NUM2) {
			scrollDir = 1;
			if (state == 1) {
				scrollDir = 0;
				return;
			}
		}
		else if (key == Canvas.KEY_NUM8) {
			scrollDir = -1;
			if (state == 1) {
				scrollDir = 0;
			}
		}
	}

	public final int updateScores(int ticks) {
		if (softKeysDirty) {
			Engine.clearSoftKeys();
			Engine.setSoftKey(5, 3);
		}
		if (exitPending) {
			return 5;
		}
		if (accumulate(ticks) < 0) {
			return 0;
		}
		int step = frameStep;
		// 102400 fine units per second: a 50 ms step moves 5120, which is 5 px.
		scrollOffset += scrollDir * 102400 * step / 1000;
		if (scrollOffset >= 0) {
			scrollOffset = 0;
			canScrollUp = false;
		}
		else {
			canScrollUp = true;
		}
		// The offset runs from 0 down to (visible height - content height) << 10; with 200 px
		// visible and 300 px content the limit is -100 px. The flags drive the arrow images.
		int limit = (layout[5] - layout[13]) << 10;
		if (scrollOffset <= limit) {
			scrollOffset = limit;
			canScrollDown = false;
		}
		else {
			canScrollDown = true;
		}
		// Box tops follow the scroll offset; the last box's top is derived in drawScores.
		layout[6] = layout[3] + (scrollOffset >> 10);
		layout[7] = layout[6];
		layout[7] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
		layout[8] = layout[7] + layout[1] + layout[10];
		layout[9] = layout[8] + layout[1] + layout[11];
		images[3].animate(step);
		images[4].animate(step);
		for (int i = 0; i < rowCells.length; i++) {
			advanceScroll(step, rowCells[i], true);
		}
		return 0;
	}

	public final void drawScores(Graphics g) {
		drawMenuBackground(g);
		font.drawString(g, headers[3], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		// Boxes outside the visible band are skipped, and drawing is clipped to the scroll area.
		for (int n = 0; n < 3; n++) {
			g.setClip(0, layout[3], screenWidth, layout[5]);
			int row = n + 7;
			if (layout[row] < layout[3] + layout[5] && layout[row + 3] + layout[row] > layout[3]) {
				drawFrame(g, boxSprites, layout[2], layout[row], layout[4], layout[row + 3], 9533395, false);
				images[5].draw(g, layout[2] + layout[4], layout[row]);
				g.setClip(layout[2] + layout[1], layout[3], layout[4] - (layout[1] << 1), layout[5]);
				font.drawString(g, headers[n], rowCells[n][3] + layout[2] + layout[1], layout[row], Graphics.TOP | Graphics.LEFT);
				g.setClip(0, layout[3], screenWidth, layout[5]);
				int y = layout[row] + font.getHeight();
				for (int k = rowStart[n]; k < rowStart[n] + rowSize[n]; k++) {
					tinyFont.drawString(g, labelsA[k], layout[2] + (layout[1] << 1), y, Graphics.TOP | Graphics.LEFT);
					tinyFont.drawString(g, valuesA[k], layout[2] + layout[4] - (layout[1] << 1), y, Graphics.TOP | Graphics.RIGHT);
					y += listFont.getHeight();
				}
			}
		}
		// The last box follows the third one and has no header; its five rows use tiny font
		// spacing.
		int top = layout[9] + layout[12] + layout[1];
		drawFrame(g, boxSprites, layout[2], top, layout[4], tinyFont.getHeight() * (rowSize[3] + 1) + layout[1], 9533395, false);
		images[5].draw(g, layout[2] + layout[4], top);
		int y = top + tinyFont.getHeight();
		for (int k = rowStart[3]; k < 11; k++) {
			tinyFont.drawString(g, labelsA[k], layout[2] + (layout[1] << 1), y, Graphics.TOP | Graphics.LEFT);
			tinyFont.drawString(g, valuesA[k], layout[2] + layout[4] - (layout[1] << 1), y, Graphics.TOP | Graphics.RIGHT);
			y += tinyFont.getHeight();
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (canScrollUp) {
			images[3].draw(g, screenWidth >> 1, layout[3] - layout[1]);
		}
		if (canScrollDown) {
			images[4].draw(g, screenWidth >> 1, layout[3] + layout[5] + layout[1]);
		}
		// The clip is left empty, so later drawing must set its own clip.
		g.setClip(0, 0, 0, 0);
	}

	// -------- Trophies --------

	public final void loadTrophiesStep(int index) {
		// Steps 0 to 9 must run in order; step 9 measures images 11 and 12 and the frame parts
		// loaded before.
		if (index == 0) {
			exitPending = false;
			softKeysDirty = true;
			gridRow = 0;
			gridColumn = 0;
			pageOffset = 0;
			pageTarget = 0;
			layout = new int[14];
			images = new Sprite[23];
			trophiesTitle = Engine.getText(917576);
			variantNameA = Engine.getText(983116);
			variantNameB = Engine.getText(983117);
			// Trophy flags of both variants from record 0; a value above 0 means owned.
			trophiesA = saveData.get(0, 0);
			trophiesB = saveData.get(0, 1);
			createMenuPanel();
			return;
		}
		if (index == 1) {
			images[0] = loadImage(trophyImageIds[0]);
			images[1] = loadImage(trophyImageIds[1]);
			images[2] = loadImage(trophyImageIds[2]);
			return;
		}
		if (index == 2) {
			images[3] = loadImage(trophyImageIds[3]);
			images[4] = loadImage(trophyImageIds[4]);
			images[5] = loadImage(trophyImageIds[5]);
			return;
		}
		if (index == 3) {
			images[6] = loadImage(trophyImageIds[6]);
			images[7] = loadImage(trophyImageIds[7]);
			images[8] = loadImage(trophyImageIds[8]);
			return;
		}
		if (index == 4) {
			images[9] = loadImage(trophyImageIds[9]);
			images[10] = loadImage(trophyImageIds[10]);
			images[13] = loadImage(2818085);
			images[12] = loadImage(2818084);
			images[11] = loadImage(2818086);
			return;
		}
		if (index == 5) {
			images[14] = loadImage(2818056);
			images[15] = loadImage(2818058);
			images[16] = loadImage(2818057);
			return;
		}
		if (index == 6) {
			images[17] = loadImage(2818096);
			images[18] = loadImage(2818097);
			return;
		}
		if (index == 7) {
			images[19] = loadImage(2818098);
			images[20] = loadImage(2818101);
			images[21] = loadImage(2818099);
			images[22] = loadImage(2818100);
			return;
		}
		if (index == 8) {
			boxSprites = loadImages(boxFrameIds);
			return;
		}
		if (index == 9) {
			int bottom = Engine.getSoftKeyHeight();
			screenWidth = Engine.getScreenWidth();
			screenHeight = Engine.getScreenHeight();
			pageOffset = 0;
			pageTarget = 0;
			gridScroll = 0;
			gridScrollTarget = 0;
			if (bottom == 0) {
				bottom = 2;
			}
			// Trophy layout: [1] margin, [2] top of the boxes, [3] box width, [4] visible height,
			// [5] and [6] box tops, [7] box height, [8] and [9] grid tops, [10] grid area height,
			// [11] slot size, [12] column gap, [13] row gap.
			layout[0] = font.getHeight() / 3;
			layout[1] = screenWidth * 5 / 100;
			layout[2] = font.getHeight() + layout[0];
			layout[2] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
			layout[3] = screenWidth - (layout[1] << 1);
			layout[4] = screenHeight - bottom - layout[2];
			layout[5] = layout[2];
			layout[7] = layout[4] - layout[0];
			layout[6] = layout[5];
			layout[8] = layout[5] + font.getHeight() + layout[0];
			layout[9] = layout[6] + font.getHeight() + layout[0];
			layout[10] = layout[7] - layout[2];
			layout[11] = images[11].getWidth();
			// Column gap: with a 216 px box, 12 px margins and 40 px slots it is (216 - 24 - 120)
			// / 3 = 24.
			layout[12] = (layout[3] - (layout[1] << 1) - layout[11] * 3) / 3;
			layout[13] = (layout[10] - layout[11] * 3) >> 1;
			// When three rows do not fit, the box grows and the row gap becomes 5% of the width,
			// so the grid must scroll.
			if (layout[13] < 0) {
				layout[7] -= layout[13] * 3 - (layout[11] >> 1);
				layout[13] = screenWidth * 5 / 100;
			}
		}
	}

	public final void unloadTrophies() {
		layout = null;
		trophiesTitle = null;
		variantNameA = null;
		variantNameB = null;
		unloadImages(images);
		unloadImages(boxSprites);
		menuPanel.release();
		menuPanel = null;
	}

	public final void trophiesKeyEvent(int keyCode, int state) {
		// Arrow moves count only while the page is at rest; right past column 2 on page A turns to
		// page B at column 0, and left past column 0 on B returns to A at column 2.
		int key = state == 0 ? Engine.getGameAction(keyCode) : 0;
		if (visible) {
			panel.keyEvent(keyCode, state);
			if (key == Canvas.KEY_NUM5 || (state == 3 && keyCode == 1)) {
				dirty = true;
				softKeysDirty = true;
			}
			return;
		}
		if (key != Canvas.KEY_NUM5 && state != 3) {
			if (pageOffset == pageTarget) {
				if (key == Canvas.KEY_NUM4) {
					gridColumn--;
					if (gridColumn < 0) {
						if (pageOffset != 0) {
							pageTarget = 0;
							gridColumn = 2;
						}
						else {
							gridColumn = 0;
						}
					}
				}
				else if (key == Canvas.KEY_NUM6) {
					gridColumn++;
					if (gridColumn > 2) {
						if (pageOffset == 0) {
							pageTarget = (layout[3] + (layout[1] << 1)) << 10;
							gridColumn = 0;
						}
						else {
							gridColumn = 2;
						}
					}
				}
				else if (key == Canvas.KEY_NUM2) {
					gridRow--;
					if (gridRow < 0) {
						gridRow = 0;
					}
				}
				else if (key == Canvas.KEY_NUM8) {
					gridRow++;
					if (gridRow > 2) {
						gridRow = 2;
					}
				}
			}
			// Keep the cursor row visible.
			int cursorY = -(gridScroll >> 10) + (layout[13] >> 1) + (images[12].getHeight() >> 1) + layout[8] + gridRow % 3 * (layout[11] + (layout[13] >> 1));
			// If the cursor row would fall below the visible area, the grid scrolls to show the
			// box bottom; if above it, or back on row 0, it scrolls to the top.
			if (cursorY + (layout[11] >> 1) > layout[2] + layout[4]) {
				gridScrollTarget = (layout[7] + layout[12] / 2 - layout[4]) << 10;
				return;
			}
			if (cursorY - (layout[11] >> 1) < layout[2] || (gridRow == 0 && gridScrollTarget != 0)) {
				gridScrollTarget = 0;
			}
			return;
		}
		// Back (5) leaves; key 5 or soft key 0 opens the selected trophy.
		if (keyCode == 5) {
			exitPending = true;
			return;
		}
		if (pageOffset == pageTarget && (key == Canvas.KEY_NUM5 || keyCode == 0)) {
			int[] owned = this.trophiesB;
			// The cell is row * 3 + column on the page shown.
			int cell = gridRow % 3 * 3 + gridColumn;
			int set = 1;
			if (pageTarget == 0) {
				owned = trophiesA;
				set = 0;
			}
			// Unowned trophies show the locked text for that page's variant, owned ones their name
			// and description.
			if (owned[cell] == 0) {
				showPanel(8, 1, Engine.getText(trophyLockedTextIds[set][cell]), null);
				return;
			}
			showPanel(8, 1, new StringBuffer().append(Engine.getText(trophyNameIds[cell])).append("\\n").append(Engine.getText(trophyDescIds[cell])).toString(), null);
		}
	}

	public final int updateTrophies(int ticks) {
		// Page and grid scrolls ease by ((gap * step) >> 4) / 15, about 21% at 50 ms, and snap
		// once a step would be 256 fine units (a quarter pixel) or less.
		if (dirty) {
			exitPanel();
		}
		if (softKeysDirty) {
			Engine.clearSoftKeys();
			Engine.setSoftKey(0, 1);
			Engine.setSoftKey(5, 3);
			softKeysDirty = false;
		}
		if (exitPending) {
			return 5;
		}
		if (accumulate(ticks) < 0) {
			return 0;
		}
		int step = frameStep;
		if (visible) {
			panel.update(step);
		}
		if (pageOffset != pageTarget) {
			int delta = (((pageTarget - pageOffset) * step) >> 4) / 15;
			if (Math.abs(delta) <= 256) {
				pageOffset = pageTarget;
			}
			else {
				pageOffset += delta;
			}
		}
		if (gridScroll != gridScrollTarget) {
			int delta = (((gridScrollTarget - gridScroll) * step) >> 4) / 15;
			if (Math.abs(delta) <= 256) {
				gridScroll = gridScrollTarget;
			}
			else {
				gridScroll += delta;
			}
		}
		return 0;
	}

	public final void drawTrophies(Graphics g) {
		// Both pages sit side by side, one page width apart, shifted by the page scroll; pages off
		// screen are skipped.
		int pageX = -(pageOffset >> 10);
		int scrollY = -(gridScroll >> 10);
		int columnShift = 0;
		drawMenuBackground(g);
		font.drawString(g, trophiesTitle, screenWidth >> 1, font.getHeight() >> 2, Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, layout[2], screenWidth, layout[4]);
		for (int n = 0; n < 2; n++) {
			int x = pageX + layout[1] + n * (layout[3] + (layout[1] << 1));
			if (x <= screenWidth && x + layout[3] >= 0) {
				drawFrame(g, boxSprites, x, scrollY + layout[5], layout[3], layout[7] + (layout[12] >> 1), 9533395, false);
				images[17].draw(g, x + layout[3], scrollY + layout[5]);
				font.drawString(g, n == 0 ? variantNameA : variantNameB, pageX + (screenWidth >> 1) + n * (layout[3] + (layout[1] << 1)),
					scrollY + layout[6] + (font.getHeight() >> 3), Graphics.TOP | Graphics.HCENTER);
			}
		}
		// Rows n 0 to 2 belong to page A and 3 to 5 to page B; owned cells get background 12 on A
		// or 13 on B, and their icon.
		for (int n = 0; n < 6; n++) {
			g.setColor(8151989);
			int rowIndex;
			int[] owned;
			if (n > 2) {
				rowIndex = 9;
				columnShift = layout[3] + (layout[1] << 1);
				owned = this.trophiesB;
			}
			else {
				rowIndex = 8;
				owned = trophiesA;
			}
			int y = (layout[13] >> 1) + (images[12].getHeight() >> 1) + layout[rowIndex] + n % 3 * (layout[11] + (layout[13] >> 1)) + scrollY;
			int x = pageX + (layout[1] << 1) + (layout[12] >> 1) + columnShift;
			if (x <= screenWidth && x + layout[3] >= 0) {
				int cx = x + (images[12].getWidth() >> 1);
				for (int k = 0; k < 3; k++) {
					images[11].draw(g, cx, y);
					if (owned[n % 3 * 3 + k] > 0) {
						int back = 12;
						if (n > 2) {
							back = 13;
						}
						images[back].draw(g, cx, y);
						images[trophyIcons[n / 3][n % 3 * 3 + k]].draw(g, cx, y);
					}
					cx += layout[11] + layout[12];
				}
			}
		}
		// The cursor and its direction hints appear only when the page is at rest; a hint shows
		// each possible move, including to the other page.
		if (pageOffset == pageTarget) {
			int rowIndex;
			if (gridRow > 2) {
				rowIndex = 9;
			}
			else {
				rowIndex = 8;
			}
			int y = scrollY + (layout[13] >> 1) + (images[12].getHeight() >> 1) + layout[rowIndex] + gridRow % 3 * (layout[11] + (layout[13] >> 1));
			int x = (layout[1] << 1) + (layout[12] >> 1) + (layout[11] + layout[12]) * gridColumn;
			int half = images[12].getWidth() >> 1;
			images[18].draw(g, x + half, y);
			if (gridColumn > 0 || pageOffset != 0) {
				images[21].draw(g, x + half, y);
			}
			if (gridColumn < 2 || pageOffset == 0) {
				images[22].draw(g, x + half, y);
			}
			if (gridRow > 0) {
				images[19].draw(g, x + half, y);
			}
			if (gridRow < 2) {
				images[20].draw(g, x + half, y);
			}
		}
		if (visible) {
			drawPanelFrame(g, panelX, panelY);
		}
	}

	// -------- Variant choice --------

	public final void loadVariantStep(int index) {
		// Only steps 0, 2, 4, 8 and 9 do work; other steps are accepted and ignored.
		if (index == 0) {
			exitPending = false;
			softKeysDirty = true;
			pickDone = false;
			// The selector starts under the current variant: a quarter width for 1, three quarters
			// for 0.
			if (variant == 1) {
				selectorX = (screenWidth >> 2) << 10;
			}
			else {
				selectorX = (screenWidth - (screenWidth >> 2)) << 10;
			}
			selectorTarget = selectorX;
			images = new Sprite[5];
			layout = new int[8];
			variantTitle = Engine.getText(983115);
			variantTitleA = Engine.getText(983116);
			variantTitleB = Engine.getText(983117);
			return;
		}
		if (index == 2) {
			images[0] = loadImage(2818120);
			images[1] = loadImage(2818121);
			images[2] = loadImage(2818122);
			return;
		}
		if (index == 4) {
			createMenuPanel();
			return;
		}
		if (index == 8) {
			images[3] = loadImage(2818123);
			images[4] = loadImage(2818124);
			return;
		}
		if (index == 9) {
			screenWidth = Engine.getScreenWidth();
			screenHeight = Engine.getScreenHeight();
			// [1] and [2] are the x of the two variant images around a third and two thirds of the
			// width, [3] their y above the bar, [5] the bar centre, [7] the bar height.
			layout[1] = screenWidth / 3 - (images[0].getWidth() >> 1);
			layout[2] = (screenWidth << 1) / 3 + (images[0].getWidth() >> 1);
			layout[4] = screenWidth >> 1;
			layout[6] = images[2].getHeight() >> 1;
			layout[7] = Engine.getSoftKeyHeight() + layout[6];
			layout[5] = screenHeight - layout[7] + (layout[6] >> 1) + 1;
			layout[3] = screenHeight - layout[7] - images[2].getHeight();
			setScroll(screenWidth, smallFont.stringWidth(variantTitle));
			pauseScroll();
		}
	}

	public final void unloadVariant() {
		unloadImages(images);
		// The image behind selectionImage depends on the variant, which may just have changed, so
		// it is cleared and the next showPanel loads the right one.
		selectionImage = null;
		menuPanel.release();
		boxSprites = null;
	}

	public final void variantKeyEvent(int keyCode, int state) {
		int key = state == 0 ? Engine.getGameAction(keyCode) : 0;
		if (state == 3) {
			if (keyCode == 5) {
				exitPending = true;
			}
			else if (keyCode == 0) {
				pickDone = true;
			}
		}
		// Left (4) chooses variant 1 and right (6) variant 0; record 10 stores the variant after
		// every key.
		if (key == Canvas.KEY_NUM4) {
			selectorTarget = (screenWidth >> 2) << 10;
			variant = 1;
		}
		else if (key == Canvas.KEY_NUM6) {
			selectorTarget = (screenWidth - (screenWidth >> 2)) << 10;
			variant = 0;
		}
		else if (key == Canvas.KEY_NUM5) {
			pickDone = true;
		}
		saveData.get(10, 0)[0] = variant;
	}

	public final int updateVariant(int ticks) {
		if (softKeysDirty) {
			Engine.clearSoftKeys();
			Engine.setSoftKey(0, 1);
			Engine.setSoftKey(5, 3);
			softKeysDirty = false;
		}
		if (pickDone) {
			return 8;
		}
		if (exitPending) {
			return 5;
		}
		if (accumulate(ticks) < 0) {
			return 0;
		}
		int step = frameStep;
		images[2].animate(step);
		images[3].animate(step);
		images[4].animate(step);
		// The selector eases by ((gap * step) >> 4) / 10, about 31% at 50 ms, and snaps within a
		// quarter pixel.
		if (selectorX != selectorTarget) {
			int delta = (((selectorTarget - selectorX) * step) >> 4) / 10;
			if (Math.abs(delta) <= 256) {
				selectorX = selectorTarget;
			}
			else {
				selectorX += delta;
			}
		}
		advanceScroll(step, scrollState, false);
		return 0;
	}

	public final void drawVariant(Graphics g) {
		int x = layout[1];
		// The titles form one strip moved by the selector: for variant 1 the B title sits at a
		// quarter width and A is off screen to the right; for variant 0 A is at three quarters and
		// B off to the left.
		int shift = -(selectorX >> 10);
		if (variant == 0) {
			x = layout[2];
		}
		drawMenuBackground(g);
		smallFont.drawString(g, variantTitle, (screenWidth >> 1) - 2 + scrollState[3], 0, Graphics.TOP | Graphics.HCENTER);
		// lift is 0 or negative; a negative value moves the images down just enough to clear the
		// title.
		int lift = Math.min(0, layout[3] - images[0].getRefY() - smallFont.getHeight());
		g.setColor(16626432);
		g.fillRect(0, screenHeight - layout[7], screenWidth, layout[7]);
		g.setColor(9454611);
		g.fillRect(0, screenHeight - layout[7] - 1, screenWidth, 1);
		g.setColor(14641444);
		if (lift > 0) {
			g.fillRect(0, screenHeight - layout[7] - (images[2].getHeight() >> 2) - 1, screenWidth, images[2].getHeight() >> 2);
		}
		g.fillRect(0, screenHeight - Engine.getSoftKeyHeight(), screenWidth, Engine.getSoftKeyHeight());
		images[2].draw(g, x, layout[3] - lift);
		images[0].draw(g, layout[2], layout[3] - lift);
		images[1].draw(g, layout[1], layout[3] - lift);
		if (variant == 0) {
			images[3].draw(g, screenWidth >> 1, layout[5]);
		}
		if (variant == 1) {
			images[4].draw(g, screenWidth >> 1, layout[5]);
		}
		smallFont.drawString(g, variantTitleB, layout[4] + shift, layout[5] - (smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		smallFont.drawString(g, variantTitleA, layout[4] + screenWidth + shift, layout[5] - (smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, 0, 0);
	}

	// -------- Paper --------

	public final void loadPaper() {
		// Loads the five paper parts and lays them out; they stay loaded until unloadPaper.
		paperX = new int[5];
		paperY = new int[5];
		paperSprites = new Sprite[5];
		paperSprites[0] = loadImage(2752602);
		paperSprites[1] = loadImage(2752600);
		paperSprites[2] = loadImage(2752601);
		paperSprites[3] = loadImage(2752599);
		paperSprites[4] = loadImage(2752603);
		layoutPaper();
	}

	public final void layoutPaper() {
		screenWidth = Engine.getScreenWidth();
		screenHeight = Engine.getScreenHeight();
		// Lines every 8% of the height, starting a third of a spacing above the top part's bottom
		// and spanning 70% of the width from 20%.
		lineSpacing = 8 * screenHeight / 100;
		lineX = screenWidth * 20 / 100;
		lineWidth = screenWidth * 70 / 100;
		firstLineY = paperSprites[0].getHeight() - lineSpacing / 3;
		paperX[0] = screenWidth;
		paperY[0] = 0;
		paperY[2] = screenHeight;
		paperX[4] = paperSprites[4].getRefX();
		paperY[4] = screenHeight >> 1;
	}

	public final void unloadPaper() {
		paperX = null;
		paperY = null;
		unloadImages(paperSprites);
	}

	public final void drawPaper(Graphics g) {
		int height = paperSprites[4].getHeight();
		g.setColor(14216176);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(10206160);
		// Lines stop one spacing before the bottom.
		for (int y = this.firstLineY; y < screenHeight - lineSpacing; y += lineSpacing) {
			g.fillRect(lineX, y, lineWidth, 1);
		}
		// The strip part is tiled between the top and bottom parts.
		for (int y = paperSprites[3].getHeight(); y < screenHeight - paperSprites[2].getHeight(); y += paperSprites[1].getHeight()) {
			paperSprites[1].draw(g, paperX[1], y);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		paperSprites[0].draw(g, paperX[0], paperY[0]);
		paperSprites[2].draw(g, paperX[2], paperY[2]);
		paperSprites[3].draw(g, paperX[3], paperY[3]);
		// The last part is tiled upward from mid-height and then downward, each tile one pixel
		// further left.
		int y = paperY[4];
		int shift = 0;
		while (y >= height) {
			paperSprites[4].draw(g, paperX[4] - shift, y);
			y -= height;
			shift++;
		}
		y = paperY[4] + height;
		shift = 0;
		while (y <= screenHeight - Engine.getSoftKeyHeight()) {
			paperSprites[4].draw(g, paperX[4] - shift, y);
			y += height;
			shift++;
		}
	}

	// -------- Statistics --------

	public final void loadStatsStep(int index, boolean fromMenu) {
		// Steps 0 to 9 run in order, and only 0, 2, 4, 5, 6, 8 and 9 act; step 8 reads lineWidth,
		// which comes from layoutPaper.
		if (index == 0) {
			exitPending = false;
			softKeysDirty = true;
			pickDone = false;
			optionsOpen = false;
			statsDir = 0;
			statsOffset = 0;
			statsCanUp = false;
			statsCanDown = true;
			images = new Sprite[8];
			layout = new int[14];
			statsStars = new int[2][];
			statsHeaders = new String[2];
			statsNames = new String[2][15];
			statsStars[0] = saveData.get(20, 0);
			statsStars[1] = saveData.get(20, 1);
			this.fromMenu = fromMenu;
			return;
		}
		if (index == 2) {
			images[0] = loadImage(2818056);
			images[1] = loadImage(2818058);
			images[2] = loadImage(2818057);
			return;
		}
		if (index == 4) {
			images[3] = loadImage(2818106);
			images[4] = loadImage(2818105);
			images[4].setAnimation(0, -1, true);
			return;
		}
		if (index == 5) {
			images[5] = loadImage(2818108);
			images[6] = loadImage(2818107);
			images[7] = loadImage(2818096);
			return;
		}
		if (index == 6) {
			boxSprites = loadImages(boxFrameIds);
			return;
		}
		if (index == 8) {
			statsTitle = Engine.getText(917577);
			statsHeaders[0] = Engine.getText(983116);
			statsHeaders[1] = Engine.getText(983117);
			// Gap between twelve star images spread over the line width, at least 1.
			starGap = (lineWidth - images[4].getWidth() * 12) / 13;
			if (starGap <= 0) {
				starGap = 1;
			}
			createMenuPanel();
			return;
		}
		if (index == 9) {
			int bottom = Engine.getSoftKeyHeight();
			screenWidth = Engine.getScreenWidth();
			screenHeight = Engine.getScreenHeight();
			// On a layout change an open panel is resized and the whole screen redrawn.
			if (visible) {
				layoutPanel();
				forceRedraw = true;
			}
			layout[1] = screenWidth * 5 / 100;
			if (bottom == 0) {
				bottom = images[6].getHeight() + layout[1];
			}
			layout[0] = font.getHeight();
			layout[4] = layout[0];
			layout[4] += images[5].getHeight() + layout[1];
			layout[2] = layout[1];
			layout[3] = screenWidth - (layout[1] << 1);
			layout[5] = screenHeight - layout[4] - bottom;
			layout[6] = layout[4];
			layout[7] = layout[6];
			layout[7] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
			// Statistics layout: [9] a box height for a header and eleven tiny lines, [8] the
			// second box top, [11] the scrollable content height of both boxes, [12] the name x,
			// [13] the first star x.
			layout[9] = font.getHeight() + tinyFont.getHeight() * 11 + layout[1];
			layout[8] = layout[7] + layout[9] + layout[1];
			layout[10] = layout[9];
			layout[11] = (layout[9] << 1) + layout[1];
			layout[11] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
			int nameWidth = 0;
			// Stages 0, 4, 8 and 12 get empty names; the widest name of either variant sets the
			// star column.
			for (int n = 0; n < 15; n++) {
				switch (n) {
					case 0:
					case 4:
					case 8:
					case 12:
						statsNames[0][n] = "";
						statsNames[1][n] = "";
						break;
					default:
						statsNames[0][n] = Engine.getText(labelIdsA[n]);
						statsNames[1][n] = Engine.getText(labelIdsB[n]);
						break;
				}
				int widest = Math.max(listFont.stringWidth(statsNames[0][n]), nameWidth);
				nameWidth = Math.max(listFont.stringWidth(statsNames[1][n]), widest);
			}
			int starsWidth = images[4].getWidth() * 3 + layout[1];
			// Names and stars are centred in the box: the margin is half the space left over.
			int margin = (layout[3] - (nameWidth + starsWidth + layout[1])) >> 1;
			layout[12] = layout[2] + margin;
			layout[13] = layout[12] + nameWidth + layout[1];
			layout[13] += images[4].getRefY();
		}
	}

	public final void unloadStats() {
		unloadImages(images);
		unloadImages(boxSprites);
		statsStars = null;
		statsTitle = null;
		statsHeaders[0] = null;
		statsHeaders[1] = null;
		statsHeaders = null;
		for (int i = 0; i < 15; i++) {
			statsNames[0][i] = null;
			statsNames[1][i] = null;
		}
		statsNames[0] = null;
		statsNames[1] = null;
		statsNames = null;
		menuPanel.release();
		menuPanel = null;
	}

	public final void statsKeyEvent(int keyCode, int state) {
		// Up and down scroll while held, as on the score table; soft key 66670, or key 5 when not
		// from the menu, continues with result 8, and back (5) leaves.
		int key = state != 0 && state != 1 ? 0 : Engine.getGameAction(keyCode);
		if (state == 3) {
			if (keyCode == 66670) {
				pickDone = true;
			}
			else if (keyCode == 5) {
				exitPending = true;
			}
		}
		if (!fromMenu && key == Canvas.KEY_NUM5) {
			pickDone = true;
		}
		if (key == Canvas.KEY_NUM2) {
			statsDir = 1;
			if (state == 1) {
				statsDir = 0;
				return;
			}
		}
		else if (key == Canvas.KEY_NUM8) {
			statsDir = -1;
			if (state == 1) {
				statsDir = 0;
			}
		}
	}

	public final int updateStats(int ticks) {
		if (softKeysDirty) {
			Engine.clearSoftKeys();
			if (fromMenu) {
				Engine.setSoftKey(5, 3);
			}
			else {
				Engine.setSoftKey(66670, 1);
			}
			softKeysDirty = false;
		}
		if (pickDone) {
			return 8;
		}
		if (exitPending) {
			return 5;
		}
		if (accumulate(ticks) < 0) {
			return 0;
		}
		int step = frameStep;
		// Same scrolling as updateScores, 5 px per 50 ms step, limited by the content height in
		// layout[11].
		statsOffset += statsDir * 102400 * step / 1000;
		if (statsOffset >= 0) {
			statsOffset = 0;
			statsCanUp = false;
		}
		else {
			statsCanUp = true;
		}
		int limit = (layout[5] - layout[11]) << 10;
		if (statsOffset <= limit) {
			statsOffset = limit;
			statsCanDown = false;
		}
		else {
			statsCanDown = true;
		}
		layout[6] = layout[4] + (statsOffset >> 10);
		layout[7] = layout[6];
		layout[8] = layout[6] + layout[9] + layout[1];
		layout[7] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
		layout[8] += Math.max(boxSprites[2].getRefY(), boxSprites[0].getRefY());
		images[4].animate(step);
		images[5].animate(step);
		images[6].animate(step);
		return 0;
	}

	public final void drawStats(Graphics g) {
		drawMenuBackground(g);
		font.drawString(g, statsTitle, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		for (int n = 0; n < 2; n++) {
			g.setClip(0, layout[4], screenWidth, layout[5]);
			int row = n + 7;
			// Each variant's box lists only stages with a star record of 0 or more, three star
			// images per row, filled up to the stars earned.
			if (layout[row] < layout[4] + layout[5] && layout[row + 2] + layout[row] > layout[4]) {
				drawFrame(g, boxSprites, layout[2], layout[row], layout[3], layout[row + 2], 9533395, false);
				images[7].draw(g, layout[2] + layout[3], layout[row]);
				font.drawString(g, statsHeaders[n], layout[2] + (layout[3] >> 1), layout[row], Graphics.TOP | Graphics.HCENTER);
				int y = layout[row] + font.getHeight();
				for (int k = 0; k < 15; k++) {
					if (statsStars[n][k] >= 0) {
						tinyFont.drawString(g, statsNames[n][k], layout[12], y, Graphics.TOP | Graphics.LEFT);
						for (int m = 0; m < 3; m++) {
							if (m < statsStars[n][k]) {
								images[4].draw(g, layout[13] + (images[4].getWidth() + (layout[1] >> 1)) * m,
									y + (images[4].getRefY() << 1) - 2);
							}
							else {
								images[3].draw(g, layout[13] + (images[4].getWidth() + (layout[1] >> 1)) * m,
									y + (images[4].getRefY() << 1) - 2);
							}
						}
						y += listFont.getHeight();
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (statsCanUp) {
			images[5].draw(g, screenWidth >> 1, layout[4] - layout[1]);
		}
		if (statsCanDown) {
			images[6].draw(g, screenWidth >> 1, layout[4] + layout[5] + layout[1]);
		}
		g.setClip(0, 0, 0, 0);
	}

	// -------- Intro --------

	public final void loadIntroStep(int index) {
		// Steps 0 to 9 in order; step 4 also rebuilds an open panel after a screen size change.
		if (index == 0) {
			exitPending = false;
			softKeysDirty = true;
			pickDone = false;
			images = new Sprite[8];
			return;
		}
		if (index == 1) {
			images[2] = loadImage(2687053);
			images[3] = loadImage(2687066);
			images[4] = loadImage(2687054);
			images[5] = loadImage(2687067);
			images[6] = loadImage(2687055);
			images[7] = loadImage(2687068);
			return;
		}
		if (index == 2) {
			images[0] = loadImage(2687024);
			images[1] = loadImage(2687025);
			return;
		}
		if (index == 4) {
			screenWidth = Engine.getScreenWidth();
			screenHeight = Engine.getScreenHeight();
			horizonY = screenHeight >> 1;
			heroX = screenWidth >> 1;
			// The hero stands at mid-width, a quarter of its image height below the horizon at
			// mid-height.
			heroY = horizonY + images[0].getHeight() / 4;
			if (visible) {
				// Rebuild the open panel for the new screen size.
				softKeysDirty = false;
				// The panel is rebuilt with the same kind, style, text and badge at the new size,
				// and the intro timer is set to 300 ms.
				introTimer = 300;
				System.out.println("changed");
				int kind = panelKind;
				int style = panelStyle;
				String text = new String(panelTitle);
				panel.release();
				panel = null;
				showPanel(kind, style, text, overlayImage);
			}
			return;
		}
		if (index == 6) {
			effects = new ParticleEffect();
			effects.start(randomInt(4), heroX, heroY - screenHeight / 5);
			return;
		}
		if (index == 8) {
			introStep = 0;
			introPhase = 0;
			return;
		}
		if (index == 9) {
			// Record 8 marks the intro as seen for both variants.
			saveData.get(8, 0)[0] = 1;
			saveData.get(8, 1)[0] = 1;
		}
	}

	public final void unloadIntro() {
		// effects must exist, so load step 6 must have run.
		unloadImages(images);
		effects.release();
		effects = null;
	}

	public final void introKeyEvent(int keyCode, int state) {
		int key = state == 0 ? Engine.getGameAction(keyCode) : 0;
		if (visible) {
			panel.keyEvent(keyCode, state);
			if (state == 3 || key == Canvas.KEY_NUM5) {
				// Closing an intro text (kind 0) brings the next text after 600 ms.
				if (panelKind == 0) {
					introStep++;
					introTimer = 600;
				}
				dirty = true;
			}
			return;
		}
		// Skip command 66667 or key 5 ends the wait at once; back (5) leaves with result 5.
		if (state == 3) {
			if (keyCode == 66667) {
				introTimer = 0;
			}
			else if (keyCode == 5) {
				exitPending = true;
			}
		}
		if (key == Canvas.KEY_NUM5) {
			introTimer = 0;
		}
	}

	public final int updateIntro(int ticks) {
		// The intro shows its cues for 8000 ms, then text panels 0 to 2, and returns 9 after the
		// last one.
		if (dirty) {
			exitPanel();
		}
		if (softKeysDirty) {
			Engine.clearSoftKeys();
			Engine.setSoftKey(66667, 1);
			softKeysDirty = false;
		}
		if (exitPending) {
			return 5;
		}
		if (accumulate(ticks) < 0) {
			return 0;
		}
		int step = frameStep;
		if (visible) {
			panel.update(step);
			return 0;
		}
		switch (introPhase) {
			case 0:
				// Phase 0 lasts a single frame.
				introTimer = 8000;
				introPhase = 1;
				break;
			case 1:
				introTimer -= step;
				if (introTimer <= 0) {
					// Each text comes with its own selection image, shown in the panel's top
					// badge.
					switch (introStep) {
						case 0:
							selectionImage = images[2];
							showPanel(0, 1, Engine.getText(983108), null);
							break;
						case 1:
							selectionImage = images[3];
							showPanel(0, 1, Engine.getText(983109), null);
							break;
						case 2:
							selectionImage = images[2];
							showPanel(0, 1, Engine.getText(983110), null);
							break;
						default:
							// After the last text the selection image is loaded again as the
							// variant 0 image.
							selectionImage = loadImage(2687053);
							introPhase = 2;
							break;
					}
				}
				break;
			case 2:
				return 9;
			default:
				break;
		}
		images[1].animate(step);
		effects.update(step);
		return 0;
	}

	public final void drawIntro(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int groundHeight = screenHeight - horizonY;
		int skyTop = PlayScreen.skyTopColors[3];
		int skyBottom = PlayScreen.skyBottomColors[3];
		fillGradient(g, 0, 0, screenWidth, horizonY, skyTop, skyBottom, 4);
		fillGradient(g, 0, horizonY, screenWidth, groundHeight, 2465724, 8512923, 2);
		images[1].draw(g, heroX, heroY);
		images[0].draw(g, heroX, heroY);
		// Cues run only before the first text and while the timer runs.
		if (introStep == 0 && introTimer > 0) {
			// Cues fly across the screen one after another.
			int elapsed = 8000 - introTimer;
			// Each of the four cues has 2000 ms: with 5000 ms left, elapsed 3000 gives cue 1, 1000
			// ms into it, at x = half the width.
			int cue = iconIndex.length * elapsed / 8000;
			int icon = iconIndex[cue];
			int span = 8000 / iconIndex.length;
			int part = elapsed % span;
			int x = screenWidth * part / span;
			int y = iconY[cue] * screenHeight / 10;
			Sprite sprite;
			(sprite = images[icon]).draw(g, x, y);
			int half = sprite.getHeight() >> 1;
			String cueText = Engine.getText(cueTextIds[cue]);
			int shift = 0;
			// On the left half even cues shift their text right and odd cues left, by half the
			// distance to the centre.
			int side = 1 - (cue % 2 << 1);
			if (x < screenWidth / 2) {
				shift = side * (screenWidth / 2 - x) / 2;
			}
			font.drawString(g, cueText, x + shift, y + half, Graphics.TOP | Graphics.HCENTER);
		}
		effects.paint(g);
		if (visible) {
			drawPanelFrame(g, panelX, panelY);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// -------- Rewards --------

	private static int indexOfReward(int id) {
		// Unknown ids map to index 0, so the getters always return the first reward's data for
		// them.
		for (int i = 0; i < rewardIds.length; i++) {
			if (id == rewardIds[i]) {
				return i;
			}
		}
		return 0;
	}

	public final String getRewardName(int id) {
		// Name, text and value tables follow the order of rewardIds.
		return Engine.getText((new int[]{1048618, 1048620, 1048622, 1048624, 1048626})[indexOfReward(id)]);
	}

	public final String getRewardText(int id) {
		return Engine.getText((new int[]{1048619, 1048621, 1048623, 1048625, 1048627})[indexOfReward(id)]);
	}

	public final int getRewardValue(int id) {
		return (new int[]{10, 17, 12, 19, 14})[indexOfReward(id)];
	}

	public final void unlockReward(int index) {
		// Each reward is granted once: record 23 holds a flag per reward, the achievement is
		// reported and saved through the MIDlet, and 100 bonus points are added.
		int[] flags = saveData.get(23, 0);
		if (flags[index] == 0) {
			midlet.unlockAchievement(rewardIds[index]);
			midlet.saveAchievements();
			flags[index] = 1;
			fonts.refresh();
			this.chosenIndex = index;
			pointsBonus += 100;
			unlocked = true;
		}
	}

	public static void setSeed(long value) {
		seed = value;
	}

	public static int randomInt(int bound) {
		if (bound == 0) {
			return 0;
		}
		// A zero seed takes the clock time, so setSeed(0) also leads to a clock seed.
		if (seed == 0L) {
			seed = System.currentTimeMillis();
		}
		// The 48-bit linear congruential step of java.util.Random; bits 16 to 47 are taken as an
		// int, made positive and reduced by bound.
		return Math.abs((int) ((seed = seed * 25214903917L + 11L & 0xffffffffffffL) >>> 16)) % bound;
	}

	private static void loadTables() {
		// The data holds three tables of 64 big-endian 16-bit values: sine at bytes 0 to 127,
		// cosine at 128 to 255 and the third at 256 to 383.
		byte[] data = Engine.loadData(851969);
		sinTable = new short[64];
		cosTable = new short[64];
		slopeTable = new short[64];
		for (int i = 0; i < 64; i++) {
			sinTable[i] = (short) ((data[i << 1] & 0xff) << 8 | data[(i << 1) + 1] & 0xff);
			cosTable[i] = (short) ((data[128 + (i << 1)] & 0xff) << 8 | data[(i << 1) + 129] & 0xff);
			slopeTable[i] = (short) ((data[(i << 1) + 256] & 0xff) << 8 | data[(i << 1) + 257] & 0xff);
		}
	}

	// The angle has 256 steps per turn; the tables hold a quarter turn.
	public static int sin(int angle) {
		// Angles have 256 steps per turn; bit 0x40 selects the mirrored second and fourth quarters
		// and the upper half is negated. Angle 200 reads index 63 - 8 = 55, negated.
		int a = angle & 0xff;
		int value;
		if ((a & 0x40) == 0) {
			value = sinTable[a & 0x3f];
		}
		else {
			value = sinTable[63 - (a & 0x3f)];
		}
		if (a >= 128) {
			value = -value;
		}
		return value;
	}

	static int cos(int angle) {
		// Mirrored like sin, but negative in the middle half, 64 to 191.
		int a = angle & 0xff;
		int value;
		if ((a & 0x40) == 0) {
			value = cosTable[a & 0x3f];
		}
		else {
			value = cosTable[63 - (a & 0x3f)];
		}
		if (a >= 64 && a < 192) {
			value = -value;
		}
		return value;
	}

	// -------- Portraits --------

	public final void loadPortrait(int index) {
		// Variant 1 uses the second twelve entries of portraitIds; frame data of layer 0 gives the
		// anchor at offsets 2 and 3.
		portraitFrame = 0;
		int base = variant == 0 ? 0 : 12;
		portraitSprites = loadImages(portraitIds[base + index]);
		frameWidth = portraitSprites[0].getWidth();
		frameHeight = portraitSprites[0].getHeight();
		short[] data = portraitSprites[0].getFrameData();
		int start = portraitSprites[0].getFrameDataStart();
		frameAnchorX = data[start + 2];
		frameAnchorY = data[start + 3];
	}

	public final void unloadPortrait() {
		unloadImages(portraitSprites);
	}

	public final void drawPortrait(Graphics g, int x, int y) {
		// Only layer 0 gets the frame; the other layers draw as they are.
		portraitSprites[0].setFrame(portraitFrame);
		for (int i = 0; i < portraitSprites.length; i++) {
			portraitSprites[i].draw(g, x, y);
		}
	}

	// Blink the portrait's eyes now and then.
	public final void updateBlink(int ticks) {
		// Blinks only on frames 0 and 3, so other frames set from outside stay. In the last 600 ms
		// of each 4000 ms cycle frame 3 shows while (timer * 4 / 600) % 4 is 0, i.e. at 600 and
		// below 150 ms; timer 300 gives 2 and frame 0.
		if (portraitFrame == 0 || portraitFrame == 3) {
			blinkTimer -= ticks;
			if (blinkTimer <= 0) {
				portraitFrame = 0;
				blinkTimer = 4000;
				return;
			}
			if (blinkTimer <= 600) {
				portraitFrame = (blinkTimer << 2) / 600 % 4 == 0 ? 3 : 0;
			}
		}
	}

	// -------- Animated text --------

	public final void setText(String text) {
		// Splits the text into characters with zero offsets; it must run before any start or draw
		// method.
		textFont = smallFont;
		textWidth = textFont.stringWidth(text);
		textHeight = textFont.getHeight();
		chars = text.toCharArray();
		charOffsetX = new int[chars.length];
		charOffsetY = new int[chars.length];
		charDirection = new int[chars.length];
	}

	public final void startWave(int waveHeight, int textSpeed) {
		textEffect = 1;
		// The wave starts as a slope: character i at i * waveHeight / length, all moving up (-1).
		for (int i = 0; i < chars.length; i++) {
			charOffsetY[i] = i * waveHeight / chars.length;
			charDirection[i] = -1;
		}
		this.waveHeight = waveHeight;
		textElapsed = 0;
		textAccumulator = 0;
		this.textSpeed = textSpeed;
		this.textSpeed = Math.max(this.textSpeed, 1);
	}

	public final void startDrop(int dropDistance, int textDuration) {
		textEffect = 2;
		this.dropDistance = dropDistance;
		this.textDuration = textDuration;
		textElapsed = 0;
		textAccumulator = 0;
		// Speed grows with the drop per text line and shrinks with duration: a 40 px drop, 10 px
		// text and 1000 ms give 16.
		textSpeed = dropDistance * 80 * 50 / textHeight / textDuration;
		textSpeed = Math.max(textSpeed, 1);
	}

	public final void startExplode(int dx, int dy, int textDuration, boolean spread) {
		textEffect = 3;
		int height = this.textHeight;
		// spread tilts the line of characters by dy/dx per average character width before the
		// explosion.
		if (spread) {
			int ratio = (dy << 10) / dx;
			int charWidth = textWidth / chars.length;
			int shift = charWidth * ratio >> 10;
			for (int i = 0; i < chars.length; i++) {
				charOffsetY[i] += i * shift;
			}
		}
		// Each character is pushed out by (dx, dy) plus its distance from the middle times the
		// text height.
		for (int i = 0; i < chars.length; i++) {
			int offsetX = (i - (chars.length >> 1) + charOffsetX[i]) * height;
			int offsetY = charOffsetY[i] * height;
			charOffsetX[i] += dx + offsetX;
			charOffsetY[i] += dy + offsetY;
		}
		this.textDuration = textDuration;
		textElapsed = 0;
		textAccumulator = 0;
		// Shorter explosions run faster: 2400 ms gives 2.
		textSpeed = 4800 / textDuration;
		textSpeed = Math.max(textSpeed, 1);
	}

	public final void clearText() {
		chars = null;
		charOffsetX = null;
		charOffsetY = null;
		charDirection = null;
	}

	public final void updateText(int ticks) {
		// Effect steps are taken once 80 units gather, at most four per call, and the accumulator
		// is emptied each time.
		textAccumulator += ticks * textSpeed;
		if (textAccumulator < 80) {
			return;
		}
		int steps = Math.min(textAccumulator / 80, 4);
		textElapsed += textAccumulator;
		textAccumulator = 0;
		if (textEffect == 1) {
			// Wave: each character bounces between 0 and waveHeight, one pixel per step.
			for (int i = 0; i < charOffsetY.length; i++) {
				if (charOffsetY[i] <= 0 || charOffsetY[i] >= waveHeight) {
					charDirection[i] = -charDirection[i];
				}
				charOffsetY[i] += this.charDirection[i] * steps;
			}
		}
		else if (textEffect == 2 && textElapsed > (textDuration << 2) / 10) {
			// Drop starts after 40% of the duration; characters fall 1 + 1000 / duration px per
			// step plus a random 0 or 1, and the effect stops once any falls past dropDistance.
			for (int i = 0; i < charOffsetY.length; i++) {
				int speed = 1 + 1000 / textDuration;
				charOffsetY[i] += (speed + randomInt(2)) * steps;
				if (charOffsetY[i] > dropDistance) {
					textEffect = 0;
				}
			}
		}
		else if (textEffect == 3) {
			for (int i = 0; i < charOffsetY.length; i++) {
				// Explode: offsets shrink by steps * speed * 20 percent per update, e.g. 40% at
				// speed 2; once any character is back at zero, every offset is reset and the
				// effect stops.
				int shrink = steps * textSpeed * 20;
				charOffsetX[i] = charOffsetX[i] * (100 - shrink) / 100;
				charOffsetY[i] = charOffsetY[i] * (100 - shrink) / 100;
				if (charOffsetX[i] == 0 && charOffsetY[i] == 0) {
					textEffect = 0;
					for (int k = 0; k < chars.length; k++) {
						charOffsetX[k] = 0;
						charOffsetY[k] = 0;
					}
				}
			}
		}
	}

	public final void drawText(Graphics g, int x, int y) {
		// Keeps the right end on screen, counting the one pixel added after each character.
		if (x + (textWidth >> 1) + chars.length >= screenWidth) {
			x = screenWidth - (textWidth >> 1) - chars.length - 1;
		}
		int cx = x - (textWidth >> 1);
		int cy = y - (textHeight >> 1);
		for (int i = 0; i < chars.length; i++) {
			textFont.drawChar(g, chars[i], cx + charOffsetX[i], cy + charOffsetY[i], Graphics.TOP | Graphics.LEFT);
			cx += textFont.charWidth(chars[i]) + 1;
		}
	}

	// -------- Particles --------

	public static void createParticles() {
		// The particle arrays are static and hold particleCount entries.
		particleX = new int[particleCount];
		particleY = new int[particleCount];
	}

	public static void scatterParticles(int width, int height) {
		// Random positions within the given width and height.
		for (int i = 0; i < particleCount; i++) {
			particleX[i] = randomInt(width);
			particleY[i] = randomInt(height);
		}
	}

	public static void clearParticles() {
		particleX = null;
		particleY = null;
	}

	public static void riseParticles() {
		// Each particle rises 1 or 2 px per call; nothing wraps it here.
		for (int i = 0; i < particleCount; i++) {
			particleY[i] -= randomInt(2) + 1;
		}
	}

	public final void drawParticles(Graphics g, int x, int y) {
		for (int i = 0; i < particleCount; i++) {
			int px = x + particleX[i];
			int py = y + particleY[i];
			g.setColor(13580055);
			// Each particle is seven vertical strokes whose top and bottom offsets form its
			// outline; below 200 px width they are one pixel apart, otherwise doubled in height
			// with extra strokes between them.
			int[] tops = {-2, -3, -3, -2, -3, -3, -2};
			int[] bottoms = {0, 1, 2, 3, 2, 1, 0};
			int length = tops.length;
			if (screenWidth < 200) {
				for (int k = 0; k < length; k++) {
					int lx = px - length / 2 + k;
					g.drawLine(lx, py + tops[k], lx, py + bottoms[k]);
				}
			}
			else {
				for (int k = 0; k < length; k++) {
					int lx = px - (length + k << 1);
					g.drawLine(lx, py + (tops[k] << 1), lx, py + (bottoms[k] << 1));
					if (k < length - 1) {
						g.drawLine(lx - 1, py + tops[k] + tops[k + 1], lx - 1, py + bottoms[k] + bottoms[k + 1]);
					}
				}
			}
		}
	}

	// -------- Helpers --------

	/**
	 * Scroll a text that is wider than its box back and forth.
	 * @return whether the text is scrolling.
	 */
	public static boolean advanceScroll(int ticks, int[] state, boolean center) {
		// Scrolls when the text is wider than its box: after a 1400 ms pause it moves 50 fine
		// units per ms, about 2.4 px per 50 ms, left until the end shows, pauses and returns to 0.
		// Width 100 and text 160 swing between 0 and -60.
		if (state == null) {
			return false;
		}
		if (state[0] < state[1]) {
			if (state[4] > 0) {
				state[4] -= ticks;
				return false;
			}
			if (state[2] == 0) {
				state[2] = -1;
			}
			state[5] += state[2] * ticks * 50;
			state[3] = state[5] >> 10;
			if (state[3] >= 0 && state[2] == 1) {
				state[2] = -1;
				state[4] = 1400;
			}
			else if (Math.abs(state[3]) >= state[1] - state[0] && state[2] == -1) {
				state[2] = 1;
				state[4] = 1400;
			}
			return true;
		}
		state[3] = state[5] >> 10;
		// Text that fits is placed at 0, or centred when center is set: width 200 and text 120
		// give 40.
		state[3] = center ? (state[0] - state[1]) / 2 : 0;
		return false;
	}

	public static void pauseScroll() {
		// setScroll must have created the state before this call.
		scrollState[4] = 1400;
	}

	public static void setScroll(int width, int textWidth) {
		// Clears all six entries: the text starts at offset 0 and unpaused.
		if (scrollState == null) {
			scrollState = new int[6];
		}
		for (int i = 0; i < scrollState.length; i++) {
			scrollState[i] = 0;
		}
		scrollState[0] = width;
		scrollState[1] = textWidth;
	}

	public static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to, int band) {
		// Fills bands of band rows, each coloured for its first row: from + i * (to - from) /
		// (height - 1) per channel, so with 100 rows the band at row 48 is 48/99 of the way. The
		// last band is cut to fit, and rows always start at x 0.
		if (from != to) {
			int r = from >> 16 & 0xff;
			int gr = from >> 8 & 0xff;
			int b = from & 0xff;
			int dr = (to >> 16 & 0xff) - r;
			int dg = (to >> 8 & 0xff) - gr;
			int db = (to & 0xff) - b;
			for (int i = 0; i < height; i += band) {
				if (i + band > height) {
					band = height - i;
				}
				g.setColor(r + i * dr / (height - 1), gr + i * dg / (height - 1), b + i * db / (height - 1));
				g.fillRect(0, y + i, width, band);
			}
		}
		else {
			g.setColor(from);
			g.fillRect(0, y, width, height);
		}
	}

	public final void fade(Graphics g, int value, int total, boolean invert) {
		// Alpha is value/total of 255 in the top byte; invert subtracts it from 0xFF000000, giving
		// 255 - alpha. Value 1 of 2 gives 127, inverted 128.
		int alpha = value * 255 / total << 24;
		if (invert) {
			alpha = -16777216 - alpha;
		}
		fadeScreen(g, alpha, 0, 0, screenWidth, screenHeight);
	}

	public static void fadeScreen(Graphics g, int color, int x, int y, int width, int height) {
		// One row of the color is drawn for every row; the buffer grows to the screen width, or
		// to a wider row. The row is drawn as an image, since the host's drawRGB neither blends
		// alpha nor clips.
		if (scanlineBuffer == null || scanlineBuffer.length < width) {
			scanlineBuffer = new int[Math.max(width, Engine.getScreenWidth())];
		}
		for (int i = 0; i < width; i++) {
			scanlineBuffer[i] = color;
		}
		if (width <= 0) {
			return;
		}
		// The rows are drawn one at a time from an image one row high with alpha.
		Image row = Image.createRGBImage(scanlineBuffer, width, 1, true);
		for (int i = 0; i < height; i++) {
			g.drawImage(row, x, y + i, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static Sprite loadImage(int id) {
		// Each call builds a new Sprite; release it with unloadImage.
		return new Sprite(ResourceLoader.load(id, true), true);
	}

	public static Sprite[] loadImages(int[] ids) {
		Sprite[] sprites = new Sprite[ids.length];
		for (int i = 0; i < ids.length; i++) {
			sprites[i] = loadImage(ids[i]);
		}
		return sprites;
	}

	public static void unloadImage(Sprite sprite) {
		// Null entries are skipped, so partly filled arrays can be released.
		if (sprite != null) {
			sprite.release();
		}
	}

	public static void unloadImages(Sprite[] sprites) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				unloadImage(sprites[i]);
			}
		}
	}

	/**
	 * Draw a filled box framed by eight parts: corners 0, 2, 3, 5, edges 1, 4, 6, 7.
	 */
	public static void drawFrame(Graphics g, Sprite[] parts, int x, int y, int width, int height, int color, boolean unused) {
		// Fills the inside with color, tiles the four edges and draws the corners last over the
		// joints. The final tile of each edge is aligned to the edge end, overlapping the tile
		// before, so edges always meet the corners.
		int leftWidth = parts[6].getWidth();
		int leftHeight = parts[6].getHeight();
		int leftRefX = parts[6].getRefX();
		int leftRefY = parts[6].getRefY();
		int rightHeight = parts[7].getHeight();
		int rightRefX = parts[7].getRefX();
		int rightRefY = parts[7].getRefY();
		int topWidth = parts[1].getWidth();
		int topHeight = parts[1].getHeight();
		int topRefY = parts[1].getRefY();
		int bottomWidth = parts[4].getWidth();
		int bottomRefY = parts[4].getRefY();
		// Edge lengths are the box sizes minus the corner parts beyond their reference points.
		int topStart = parts[0].getWidth() - parts[0].getRefX();
		int topLength = width - topStart - parts[2].getRefX();
		int bottomStart = parts[3].getWidth() - parts[3].getRefX();
		int bottomLength = width - bottomStart - parts[5].getRefX();
		int leftStart = parts[0].getHeight() - parts[0].getRefY();
		int leftLength = height - leftStart - parts[3].getRefY();
		int rightStart = parts[2].getHeight() - parts[2].getRefY();
		int rightLength = height - rightStart - parts[5].getRefY();
		g.setColor(color);
		g.fillRect(x + leftWidth - leftRefX, y + topHeight - topRefY, width - leftWidth + leftRefX - rightRefX, height - topHeight + topRefY - bottomRefY);
		for (int i = topStart; i < topStart + topLength - topWidth; i += topWidth) {
			parts[1].draw(g, x + i, y);
		}
		parts[1].draw(g, x + topStart + topLength - topWidth, y);
		for (int i = bottomStart; i < bottomStart + bottomLength - bottomWidth; i += bottomWidth) {
			parts[4].draw(g, x + i, y + height);
		}
		parts[4].draw(g, x + bottomStart + bottomLength - bottomWidth, y + height);
		for (int i = leftStart; i < leftStart + leftLength - leftHeight; i += leftHeight) {
			parts[6].draw(g, x, y + i + leftRefY);
		}
		parts[6].draw(g, x, y + leftStart + leftLength - leftHeight + leftRefY);
		for (int i = rightStart; i < rightStart + rightLength - rightHeight; i += rightHeight) {
			parts[7].draw(g, x + width, y + i + rightRefY);
		}
		parts[7].draw(g, x + width, y + rightStart + rightLength - rightHeight + rightRefY);
		parts[0].draw(g, x, y);
		parts[2].draw(g, x + width, y);
		parts[3].draw(g, x, y + height);
		parts[5].draw(g, x + width, y + height);
	}

	/**
	 * Draw a number with a digit sprite; a digit count of 0 uses as many digits as needed.
	 * @return the width of the number.
	 */
	public static int drawNumber(Graphics g, Sprite digits, int x, int y, int value, int digitCount, boolean draw) {
		// A digit count of 0 counts the digits, and 0 has one; a fixed count pads with leading
		// zeros, e.g. 7 with 3 gives 0, 0, 7. Digit frames are 0 to 9, and with draw false the
		// call only measures.
		if (digitCount == 0) {
			int rest = value;
			do {
				digitCount++;
			} while ((rest /= 10) > 0);
		}
		int width = 0;
		for (int i = 0; i < digitCount; i++) {
			digitBuffer[digitCount - 1 - i] = value % 10;
			value /= 10;
		}
		for (int i = 0; i < digitCount; i++) {
			digits.setFrame(digitBuffer[i]);
			if (draw) {
				digits.draw(g, x + width, y);
			}
			width += digits.getWidth();
		}
		return width;
	}

	public static int drawSeparator(Graphics g, Sprite digits, int x, int y) {
		// Frame 10 of the digit sprite is the separator; drawSuffix uses frame 11.
		digits.setFrame(10);
		digits.draw(g, x, y);
		return digits.getWidth();
	}

	public static int drawSuffix(Graphics g, Sprite digits, int x, int y, boolean draw) {
		digits.setFrame(11);
		if (draw) {
			digits.draw(g, x, y);
		}
		return digits.getWidth();
	}

	private void drawMenuBackground(Graphics g) {
		menuPanel.paint(g);
	}

	// The angles of a five-pointed star, starting at the top.
	public static void initStarAngles() {
		// Gives 90, 162, 234, 306 and 378 degrees, 72 apart.
		starAngles[0] = 90;
		for (int i = 1; i < starAngles.length; i++) {
			starAngles[i] = starAngles[i - 1] + 72;
		}
	}
}
