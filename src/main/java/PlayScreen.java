/*
 * Runs one quiz round. The constructor resets the round, the caller then steps load through stages
 * 0 to 9, and after that update, keyEvent and paint all work from one phase number that setPhase
 * moves through intro, question slide-in, question shown, answers slide in, answer choice, reveal,
 * next question, results and finish. One slide timer (remainingTime, slideOffset) drives every
 * moving piece. Outside entryMode 1, activeSlot cycles from 1 up to lastSlot, and the question at
 * lastSlot becomes a highlighted bonus question; -1 marks a skipped question. Points won in a
 * reveal wait in pendingPoints and are counted into score over several updates. A help dialog with
 * three options bounces in over the answer card, steps through its own subState values, and
 * disables each option once it is used.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Quiz play screen: question panel, answer list, help dialog, background scene and result view. */
public final class PlayScreen {

    /** Question count per difficulty. */
    private final static int[] BOARD_SIZES = { 12, 14, 16 };

    /** Bonus points per difficulty: first row for a full streak, second row for a skipped question. */
    private static int[][] bonusTable = { { 20, 20, 20 }, { 10, 10, 10 } };

    /** Score needed to obtain 1, 2 and 3 stars at each difficulty level. */
    public final static int[][] starThresholds = { { 50, 100, 150 }, { 56, 113, 170 }, { 66, 132, 200 } };

    /** Minimum score needed to unlock each level. */
    public final static int[] levelGoals = { -1, 0, 100, 100, 100, 100, 113, 113, 113, 113, 113, 113, 132, 132, 132 };

    /** Intro text ids per stage. */
    private final static int[] levelTitleIds = new int[] { 1048586, 1048587, 1048588, 1048589, 1048590, 1048591,
            1048592, 1048593, 1048594, 1048595, 1048596 };

    /** Size of a question group inside a grid row. */
    private static int cellSize = 20;

    /** Length of a grid row. */
    private static int gridStep = 60;

    /** Question text ids. */
    private static int[][] gridCodes = { { 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33, 35, 37, 39, 41,
            43, 45, 47, 49, 51, 53, 65536, 65538, 65540, 65542, 65544, 65546, 65548, 65550, 65552, 65554, 65556, 65558,
            65560, 65562, 65564, 65566, 65568, 65570, 65572, 65574, 65576, 65578, 65580, 65582, 65584, 65586, 65588,
            65590, 65592, 65594, 65596, 65598, 65600, 131072 },
            { 1048654, 1048656, 1048658, 1114112, 1114114, 1114116, 1114118, 1114120, 1114122, 1114124, 1114126,
                    1114128, 1114130, 1114132, 1114134, 1114136, 1114138, 1114140, 1114142, 1114144, 1114146, 1114148,
                    1114150, 1114152, 1114154, 1114156, 1114158, 1114160, 1114162, 1114164, 1114166, 1179648, 1179650,
                    1179652, 1179654, 1179656, 1179658, 1179660, 1179662, 1179664, 1179666, 1179668, 1179670, 1179672,
                    1179674, 1179676, 1179678, 1179680, 1179682, 1179684, 1179686, 1179688, 1179690, 1179692, 1179694,
                    1179696, 1179698, 1179700, 1179702, 1245185 },
            { 196659, 196661, 196663, 196665, 196667, 196669, 196671, 262145, 262147, 262149, 262151, 262153, 262155,
                    262157, 262159, 262161, 262163, 262165, 262167, 262169, 262171, 262173, 262175, 262177, 262179,
                    262181, 262183, 262185, 262187, 262189, 262191, 262193, 262195, 262197, 262199, 327680, 327682,
                    327684, 327686, 327688, 327690, 327692, 327694, 327696, 327698, 327700, 327702, 327704, 327706,
                    327708, 327710, 327712, 327714, 327716, 327718, 327720, 327722, 327724, 327726, 327728 },
            { 655504, 655506, 655508, 655510, 720897, 720899, 720901, 720903, 720905, 720907, 720909, 720911, 720913,
                    720915, 720917, 720919, 720921, 720923, 720925, 720927, 720929, 720931, 720933, 720935, 720937,
                    720939, 720941, 720943, 720945, 720947, 720949, 720951, 720953, 720955, 720957, 786432, 786434,
                    786436, 786438, 786440, 786442, 786444, 786446, 786448, 786450, 786452, 786454, 786456, 786458,
                    786460, 786462, 786464, 786466, 786468, 786470, 786472, 786474, 786476, 786478, 786480 },
            { 131074, 131076, 131078, 131080, 131082, 131084, 131086, 131088, 131090, 131092, 131094, 131096, 131098,
                    131100, 131102, 131104, 131106, 131108, 131110, 131112, 131114, 131116, 131118, 131120, 131122,
                    131124, 131126, 131128, 131130, 131132, 131134, 131136, 131138, 131140, 131142, 196609, 196611,
                    196613, 196615, 196617, 196619, 196621, 196623, 196625, 196627, 196629, 196631, 196633, 196635,
                    196637, 196639, 196641, 196643, 196645, 196647, 196649, 196651, 196653, 196655, 196657 } };

    /** Answer text ids, matching {@link #gridCodes}. */
    private static int[][] gridTextIds = { { 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40,
            42, 44, 46, 48, 50, 52, 54, 65537, 65539, 65541, 65543, 65545, 65547, 65549, 65551, 65553, 65555, 65557,
            65559, 65561, 65563, 65565, 65567, 65569, 65571, 65573, 65575, 65577, 65579, 65581, 65583, 65585, 65587,
            65589, 65591, 65593, 65595, 65597, 65599, 65601, 131073 },
            { 1048655, 1048657, 1048659, 1114113, 1114115, 1114117, 1114119, 1114121, 1114123, 1114125, 1114127,
                    1114129, 1114131, 1114133, 1114135, 1114137, 1114139, 1114141, 1114143, 1114145, 1114147, 1114149,
                    1114151, 1114153, 1114155, 1114157, 1114159, 1114161, 1114163, 1114165, 1114167, 1179649, 1179651,
                    1179653, 1179655, 1179657, 1179659, 1179661, 1179663, 1179665, 1179667, 1179669, 1179671, 1179673,
                    1179675, 1179677, 1179679, 1179681, 1179683, 1179685, 1179687, 1179689, 1179691, 1179693, 1179695,
                    1179697, 1179699, 1179701, 1245184, 1245186 },
            { 196660, 196662, 196664, 196666, 196668, 196670, 262144, 262146, 262148, 262150, 262152, 262154, 262156,
                    262158, 262160, 262162, 262164, 262166, 262168, 262170, 262172, 262174, 262176, 262178, 262180,
                    262182, 262184, 262186, 262188, 262190, 262192, 262194, 262196, 262198, 262200, 327681, 327683,
                    327685, 327687, 327689, 327691, 327693, 327695, 327697, 327699, 327701, 327703, 327705, 327707,
                    327709, 327711, 327713, 327715, 327717, 327719, 327721, 327723, 327725, 327727, 327729 },
            { 655505, 655507, 655509, 720896, 720898, 720900, 720902, 720904, 720906, 720908, 720910, 720912, 720914,
                    720916, 720918, 720920, 720922, 720924, 720926, 720928, 720930, 720932, 720934, 720936, 720938,
                    720940, 720942, 720944, 720946, 720948, 720950, 720952, 720954, 720956, 720958, 786433, 786435,
                    786437, 786439, 786441, 786443, 786445, 786447, 786449, 786451, 786453, 786455, 786457, 786459,
                    786461, 786463, 786465, 786467, 786469, 786471, 786473, 786475, 786477, 786479, 786481 },
            { 131075, 131077, 131079, 131081, 131083, 131085, 131087, 131089, 131091, 131093, 131095, 131097, 131099,
                    131101, 131103, 131105, 131107, 131109, 131111, 131113, 131115, 131117, 131119, 131121, 131123,
                    131125, 131127, 131129, 131131, 131133, 131135, 131137, 131139, 131141, 196608, 196610, 196612,
                    196614, 196616, 196618, 196620, 196622, 196624, 196626, 196628, 196630, 196632, 196634, 196636,
                    196638, 196640, 196642, 196644, 196646, 196648, 196650, 196652, 196654, 196656, 196658 } };

    /** Intro transition duration, ms. */
    private static final int PAUSE_TIME = 800;

    /** Intro phase. */
    private static final int INTRO_PHASE = 0;

    /** Recent use counter per question, to avoid repeating questions. */
    private static int[] cellHeat = new int[300];

    /** Praise text ids for correct answers. */
    private static final int[] randomPhraseIdsA = { 1048602, 1048603, 1048604 };

    /** Text ids for wrong answers. */
    private static final int[] randomPhraseIdsB = { 1048606, 1048607, 1048608 };

    /**
     * Static, so every PlayScreen shares it; each constructor call replaces it with its own
     * context before resetLevel reads game.variant and the save data.
     */
    private static GameScreen game;

    /**
     * Index 0 to 2. It picks the BOARD_SIZES entry, the bonusTable column and the starThresholds
     * row.
     */
    private int difficulty;
    /**
     * Set only by setPhase(10). quitRequested is set only by soft key 66671 on the result screen.
     * resetLevel clears both.
     */
    public boolean finished;
    public boolean quitRequested;
    private boolean tutorial;
    /**
     * Tutorial flag. While it is set, the next confirm during answer choice advances tutorialStep
     * and reveals, instead of showing the current step's hint panel. It starts out equal to
     * tutorial.
     */
    private boolean pendingAdvance;
    /**
     * Tutorial progress counter. update ends the tutorial with phase 10 once it passes 8.
     */
    private int tutorialStep;
    /**
     * Questions per round. It is also the index of the spare question, because the question arrays
     * hold levelCount + 1 entries.
     */
    private int levelCount;
    /**
     * Current question, -1 before the first. setPhase(7) increments it unless the spare question
     * is being shown.
     */
    private int levelIndex;
    /**
     * True while help option 1 has swapped in the spare question at index levelCount. The reveal
     * of that question clears it.
     */
    private boolean showingAlt;
    /**
     * Question text per drawn cell, filled in load stage 1 and wrapped by setPhase(7).
     */
    private String[] lineTexts;
    /**
     * Three answers per drawn cell. Answer 0 is the one counted as correct in the reveal.
     */
    private String[][] lineParts;
    /**
     * Answer index struck out by help option 0, or -1 when none is. Cursor movement never stops on
     * its row.
     */
    private int chosenIndex;
    /**
     * Flat cell numbers (row * gridStep + column) into gridCodes and gridTextIds: one per question
     * plus the spare.
     */
    private int[] candidateCells;
    /**
     * Maps a display row to an answer index. setPhase(7) reshuffles it for each question.
     */
    private int[] lineOrder = { 0, 1, 2 };
    /**
     * Display row (0 to 2) under the selection. lineOrder[cursor] is the answer judged in the
     * reveal.
     */
    private int cursor;
    /**
     * Saved best score for this stage, read in resetLevel. In entryMode 0, a higher final score
     * overwrites both this field and the save slot.
     */
    private int bestScore;
    private int score;
    /**
     * The difficulty's three-star threshold. It scales the HUD gauge and is printed after the
     * score on the result screen.
     */
    private int targetScore;
    /**
     * Position in the bonus cycle. 1 is the first question; equal to lastSlot means a bonus
     * question with its own colours and bonus points; -1 means skipped; 0 is a skipped value the
     * next advance turns into 1.
     */
    private int activeSlot;
    /**
     * Cycle length, set to 4 in resetLevel. Without skips, questions 4, 8, 12 and so on are bonus
     * questions.
     */
    private int lastSlot;
    /**
     * Right and wrong judgements this round. The entryMode 1 result view shows them along with the
     * percentage.
     */
    private int correctAnswers;
    private int wrongAnswers;
    /**
     * Points from the last reveal that are not yet in score. update moves about a tenth of them
     * per call, while setPhase(6) and applyPenalty bank whatever remains all at once.
     */
    private int pendingPoints;
    private int phase;
    /**
     * Asks the next update to call updateSoftKeys, so the soft keys follow phase and dialog
     * changes made in between.
     */
    private boolean needsSync;
    /**
     * Asks the next update to restart the music. Set on entering the intro and by the retry soft
     * key.
     */
    private boolean softkeyPending;
    /**
     * 1 or 2 while a scroll key is held in phase 2; any key release resets it to 0. Being static,
     * it is shared across instances.
     */
    public static int selection;
    /**
     * Countdown between scroll steps while a key is held, reloaded with 100 ms.
     */
    private static int holdTimer;
    /**
     * showingBanner draws the question text list and showingPanel draws the answer card; each
     * phase sets them in setPhase.
     */
    private boolean showingBanner;
    private boolean showingPanel;
    /**
     * Set by applyPenalty while its message is up. It hides the panel and list and moves the
     * portrait to the corner; phase 1 clears it again.
     */
    private boolean messageShown;
    /**
     * Distance the card slides left to park, which leaves arrowInset pixels of it on screen.
     */
    private int slideTargetX;
    /**
     * Counts down from totalTime. update turns it into slideOffset = remainingTime * slideStart /
     * totalTime; for example, a start of 100 over 600 ms gives 50 after 300 ms. It keeps counting
     * below zero, so the offset goes negative.
     */
    private int remainingTime;
    private int slideOffset;
    private int slideStart;
    private int totalTime;
    /**
     * Fade countdown, reloaded with PAUSE_TIME.
     */
    private int introTimer;
    /**
     * 0 while fading in before the next step, 2 while running (the slide timer advances only
     * here), and 1 while fading out of the intro after a key press.
     */
    private int introStep;
    private BitmapFont bodyFont;
    private BitmapFont smallFont;
    private BitmapFont hintFont;
    private int screenWidth;
    private int screenHeight;
    private int pad;
    private int innerRight;
    private int panelHeight;
    private int trackWidth;
    private int trackHeight;
    private int rowCount;
    private int scrollX;
    private int scrollY;
    private int labelX;
    private int labelWidth;
    private int lineWidth;
    private int panelX;
    private int panelY;
    private int trackX;
    private int trackY;
    private int hudY;
    private int listWidth;
    private int headerHeight;
    private int arrowWidth;
    private int arrowMidWidth;
    private int arrowRightWidth;
    private int listX;
    private int listY;
    private int rowY;
    private int rowHeight;
    private int rowTextOffset;
    private int textClipHeight;
    /**
     * HUD pieces: 0 and 1 form the score counter frame, 2 and 3 the gauge background, and 4 the
     * fill drawn through a clip.
     */
    private Sprite[] barSprites;
    /**
     * Digit sprite for HUD numbers; its width sets ticketWidth.
     */
    private Sprite meterSprite;
    private Sprite pointerSprite;
    private int skyBandHeight;
    private int horizonY;
    private int groundY;
    private int hudX;
    private int hudTopY;
    private int hudBarWidth;
    private int hudBarHeight;
    private int ticketWidth;
    private int coinX;
    private int coinY;
    private int listWidthPx;
    private int strikeWidth;
    private String progressText;
    private int counterWidth;
    /**
     * Frame pieces for GameScreen.drawFrame on the question panel and the dialog. The Lit set
     * replaces them on the panel during bonus questions.
     */
    private Sprite[] wheelSprites;
    private Sprite[] wheelSpritesLit;
    /**
     * Header tab pieces: left cap, repeated middle tile and right cap. trackSprites replaces them
     * on bonus questions.
     */
    private Sprite[] arrowSprites;
    private Sprite[] trackSprites;
    /**
     * Answer card frame pieces. The Off set is used on bonus questions.
     */
    private Sprite[] trackSpritesOn;
    private Sprite[] trackSpritesOff;
    /**
     * Corner piece of the card shadow. lampOffsetX and lampOffsetY come from its frame data and
     * set the thickness of the two shadow strips.
     */
    private Sprite lampSprite;
    private int lampOffsetX;
    private int lampOffsetY;
    /**
     * Button sprites, drawn as 0 left of the card, 1 right of the card, 2 above the list and 3
     * below it. The pressed set replaces them on bonus questions.
     */
    private Sprite[] arrowBtnSprites;
    private Sprite[] arrowBtnPressedSprites;
    /**
     * Visible part of the left card button. It sets the parking position, the slide overshoot and
     * the list inset.
     */
    private int arrowInset;
    private int scrollArrowOffset;
    private int buttonLeftX;
    private int buttonRightX;
    private int buttonY;
    private int midX;
    /**
     * Stage of this round. It selects the sky colours and sky sprite, and intro titles index their
     * tables with stageIndex - 1.
     */
    private int stageIndex;
    /**
     * Scroll state arrays advanced on the result screen. paint reads index 3 of bottomXs and topXs
     * as text offsets.
     */
    private int[] titleXs;
    private int[] bottomXs;
    private int[] topXs;
    private Sprite[] labelSprites;
    private int[] labelXs;
    private int[] labelYs;
    /**
     * Stars for the final score, fixed in setPhase(9). It chooses the result text and the soft
     * keys, and decides the rewards in phase 10.
     */
    private int starsEarned;
    private String titleText;
    private String shopTitle;
    private String bottomLine;
    private String topLabel;
    private String bottomLabel;
    /**
     * Result count-up progress from 0 to 100. meterFill reveals the title first, then endFill
     * reveals the bottom line.
     */
    private int meterFill;
    private int endFill;
    /**
     * Grows by time / 10 per update on the result screen once the count-up ends. It drives the
     * blink of the winner line.
     */
    private int tickCount;
    private int unitSize;
    private int textX;
    private int textTopY;
    private int rightEdgeX;
    private int labelClipX;
    private int labelClipY;
    private int labelClipW;
    private int labelClipH;
    /**
     * Score shown during the count-up. It climbs toward score and decides how many stars are
     * filled.
     */
    private int displayScore;
    /**
     * Text id shown by endRound, or -1.
     */
    private int pendingMessageId;
    /**
     * True while the result count-up runs; endRound clears it.
     */
    private boolean inTimedRound;
    /**
     * Index of the newest filled star, used to restart tierTimer so that star animates in.
     */
    private int lastTier;
    private int tierTimer;
    /**
     * Reveal style for the question text: 0 line by line, 1 staggered sweep, 2 fade. setPhase(7)
     * picks it at random.
     */
    private int scrollMode;
    /**
     * Stagger for mode 1: 0, 36 or 60. With 60, each line starts 15 percent of the reveal later
     * than the one above.
     */
    private int scrollDelta = 50;
    /**
     * Inputs of the last wrapLines call, kept so load stage 9 can rewrap with the final width.
     */
    private String wrapText;
    private String[] wrappedLines;
    private int textWrapWidth;
    private int lineBlockHeight;
    private int lineHeight;
    private int visibleLines;
    private int maxVisibleLines;
    private BitmapFont wrapFont;
    /**
     * Last reveal percent drawn. Scrolling and the scroll arrows work only once it reaches 100.
     */
    private int scrollPercent;
    private boolean hasMoreLines;
    /**
     * Current vertical text scroll in pixels, kept between 0 and scrollRange.
     */
    private int scrollOffset;
    private int scrollRange;

    /** Bird sprite ids. */
    private static final int[] birdIds = { 2752575, 2752576, 2752577 };
    /**
     * Sky sprite picked per stage in load stage 4, drawn at groundY.
     */
    private Sprite[] skySprites;
    private Sprite groundSprite;
    private Sprite[] birdSprites;

    /** Horizontal bird speeds. */
    private static final int[] birdSpeeds = { -2, -1, -3 };

    /** Laps to skip between bird appearances. */
    private static final int[] birdIntervals = { 4, 2, 7 };
    /**
     * Per bird: sprite width, x, y and how many times it has wrapped around the screen.
     */
    private int[] sceneWidths = new int[3];
    private int[] sceneX = new int[3];
    private int[] sceneY = new int[3];
    private int[] sceneLaps = new int[3];

    /** Sky gradient top colours per stage. */
    public final static int[] skyTopColors = { 7652088, 6396145, 6396145, 7652088, 6396145, 6396145, 7652088,
            6396145, 6396145, 7652088, 6396145, 6396145 };

    /** Sky gradient bottom colours per stage. */
    public final static int[] skyBottomColors = { 15508881, 15775111, 12447737, 15508881, 15775111, 12447737,
            15508881, 15775111, 12447737, 15508881, 15775111, 12447737 };

    /** Cloud sprite ids. */
    private final static int[] cloudIds = { 2752517, 2752518, 2752519 };
    private final static int cloudCount = cloudIds.length;
    /**
     * One sprite per cloud id. cloudState[i][0] indexes it, and -1 there marks an empty slot.
     */
    private Sprite[] cloudSprites;

    /** Per cloud: sprite index, x (fixed point), y offset, speed. */
    private int[][] cloudState;
    /**
     * Width of each cloud sprite, used to decide when a cloud has fully left the area.
     */
    private int[] cloudOffsets;
    private int cloudHeight;
    /**
     * Number of cloud slots in cloudState.
     */
    private int cloudMax = 3;

    /** Spawn chance out of 10. */
    private int cloudChance = 8;
    /**
     * Drift direction, set to 1 in initClouds. It gives the sign of each cloud's speed and the
     * side it spawns on.
     */
    private int cloudDir;
    private int areaWidth;
    private int areaHeight;

    /** Answer highlight colours used by the help dialog's third option. */
    private final static int[] highlightColors = { 65280, 16711680, 16739328, 15466707, 16757594 };
    private Sprite[] dialogSprites;
    /**
     * True from the help soft key until endDialog. While it is set, keyEvent sends all input to
     * the dialog.
     */
    private boolean dialogOpen;
    /**
     * Set by the dialog's close key. The exit animation then calls endDialog without applying an
     * option.
     */
    private boolean dialogExitRequested;
    /**
     * Dialog stage: 0 rising, 1 falling and bouncing, then growing, 2 open for input, 3 dropping
     * away, 4 applying the chosen option.
     */
    private int subState;
    /**
     * Highlighted help option, 0 to 2. It always lands on an enabled option while the dialog takes
     * input.
     */
    private int selectedButton;
    /**
     * Help option 2 runs for timerMs in total and recolours the answers whenever stepMs runs out.
     */
    private int timerMs;
    private int stepMs;
    /**
     * Per answer index, an index into highlightColors for help option 2. -1 marks a slot being
     * refilled.
     */
    private int[] randomSlots;
    /**
     * Colour steps left before option 2 gives answer 0 the first highlight colour for two steps.
     */
    private int stepsLeft;
    /**
     * Dialog centre y in fixed point with 10 fraction bits. boxVelocity and boxDecel use the same
     * scale, so 400 << 10 moves 400 px per second.
     */
    private int boxYFixed;
    private int boxVelocity;
    private int boxDecel;
    /**
     * Launch and landing line of the bounce, two thirds down the screen, in the same fixed-point
     * scale.
     */
    private int boxTopY;
    private int boxHeight;
    private int boxWidth;
    private int boxPadding;
    /**
     * Help options still available. resetLevel loads them from save slot 2, except in the tutorial
     * and in entryMode 2.
     */
    private boolean[] buttonEnabled = { false, false, false };
    /**
     * Options used on the current question, kept for the per-option statistics and cleared after
     * each reveal.
     */
    private boolean[] buttonPressed = { false, false, false };
    private String[] dialogLabels;

    public PlayScreen(final GameScreen context, int difficulty, int stageIndex, boolean tutorial) {
        // Stored before resetLevel runs, because resetLevel reads game.variant and the save data.
        game = context;

        bodyFont = GameScreen.font;
        smallFont = GameScreen.smallFont;
        hintFont = GameScreen.listFont;

        this.tutorial = tutorial;
        // A tutorial starts with pendingAdvance set, so its first confirm moves the tutorial on.
        pendingAdvance = tutorial;
        needsSync = false;
        softkeyPending = false;
        this.difficulty = difficulty;
        // For example, difficulty 2 gives 16 questions, so 17 cells are drawn including the spare.
        levelCount = BOARD_SIZES[difficulty];

        // Round timer that setPhase(9) compares against 120000 and 180000 for the fast-clear
        // flags.
        GameScreen.elapsedTicks = 0;
        this.stageIndex = stageIndex;
        if (tutorial) {
            tutorialStep = 0;
        }

        GameScreen.initStarAngles();
        // Must run before load stage 0: on first use it allocates candidateCells and the text
        // arrays that stages 0 and 1 fill.
        resetLevel();
    }

    /**
     * Runs one loading step.
     *
     * @param stage 0 picks questions, 1 loads their texts, 2-8 load sprites, 9 lays out the screen.
     */
    public final void load(int stage) {
        if (stage == 0) {
            // Draws levelCount + 1 distinct cells from lo up to lo + hi - 1. Normally that is all
            // 300 cells of the five rows of 60; entryMode 1 narrows it to one group of 20.
            int index = 0;
            int lo = 0;
            int hi = 300;
            // Three inclusive ranges excluded from normal play. The variant chooses which set
            // applies, for example 0 to 14, 60 to 80 and 120 to 180 for variant 0.
            int skipA0 = 15;
            int skipA1 = 28;
            int skipB0 = 1 * gridStep + 21;
            int skipB1 = 1 * gridStep + 41;
            int skipC0 = 3 * gridStep;
            int skipC1 = 4 * gridStep;
            if (game.variant == 0) {
                skipA0 = 0;
                skipA1 = 14;
                skipB0 = 1 * gridStep;
                skipB1 = 1 * gridStep + 20;
                skipC0 = 2 * gridStep;
                skipC1 = 3 * gridStep;
            }

            // One quiz group: for example, category 2 and topic 1 gives cells 140 to 159. Its 20
            // cells cover the 17 needed at the highest difficulty.
            if (game.entryMode == 1) {
                lo = game.quizCategory * gridStep + game.quizTopic * cellSize;
                hi = cellSize;
            }
            // Fills the slots with -1 so that contains cannot match a real cell number left over
            // from an earlier draw.
            fillNegative(candidateCells, -1);

            // Ends only once enough usable cells are found, so the allowed range must hold at
            // least levelCount + 1 of them.
            while (index < candidateCells.length) {
                int x = lo + GameScreen.randomInt(hi);
                // x / gridStep picks the row and x % gridStep the column; for example, 137 is row
                // 2, column 17. Cells coded -2 are never drawn.
                if (gridCodes[x / gridStep][x % gridStep] == -2) {
                    continue;
                }

                if (game.entryMode != 1) {
                    if (x >= skipA0 && x <= skipA1 || x >= skipB0 && x <= skipB1
                            || x >= skipC0 && x <= skipC1 || contains(candidateCells, x)) {
                        continue;
                    }
                    // Each pick adds 50 to a cell's heat, which survives between rounds because
                    // the array is static. A hot cell is refused and cools by 3 per refusal, so a
                    // fresh pick at 50 is refused 14 more times before it falls to 8 and can be
                    // taken again.
                    if (cellHeat[x] > 10) {
                        cellHeat[x] -= 3;
                        if (cellHeat[x] < 0) {
                            cellHeat[x] = 0;
                        }
                        continue;
                    }
                    candidateCells[index] = x;
                    cellHeat[x] += 50;
                    index++;
                } else if (!contains(candidateCells, x)) {
                    candidateCells[index] = x;
                    index++;
                }
            }
        } else {
            if (stage == 1) {
                // Fetches each drawn cell's question text and answer string; entry levelCount is
                // the spare question.
                for (int i = 0; i < candidateCells.length; i++) {
                    int value = candidateCells[i];
                    int row = value / gridStep;
                    int col = value % gridStep;
                    lineTexts[i] = Engine.getText(gridCodes[row][col]);
                    String question = Engine.getText(gridTextIds[row][col]);
                    // the three answers are separated by a literal backslash-n
                    for (int k = 0; k < 3; k++) {
                        if (k < 2) {
                            // The answer text needs at least two separators. Without one, indexOf
                            // returns -1 and substring throws.
                            int idx = question.indexOf("\\n");
                            lineParts[i][k] = question.substring(0, idx);
                            question = question.substring(idx + 2);
                        } else {
                            lineParts[i][k] = question;
                        }
                    }
                }
            } else if (stage == 2) {
                // HUD counter, gauge and digit sprites, plus the particle set used in correct
                // reveals.
                barSprites = GameScreen.loadImages(new int[] { 2752523, 2752578, 2752522, 2752579,
                        2752524 });

                meterSprite = GameScreen.loadImage(2752520);
                pointerSprite = GameScreen.loadImage(2752521);

                GameScreen.createParticles();
            } else if (stage == 3) {
                wheelSprites = GameScreen.loadImages(new int[] { 2752525, 2752527, 2752526, 2752533, 2752532,
                        2752531, 2752535, 2752534 });

                arrowSprites = GameScreen.loadImages(new int[] { 2752529, 2752528, 2752530 });
                wheelSpritesLit = GameScreen.loadImages(new int[] { 2752539, 2752538, 2752537, 2752544, 2752543,
                        2752542, 2752546, 2752545 });

                // Tab metrics: cap widths measured past their reference points, the middle tile
                // width, and headerHeight taken from the tile's reference y.
                arrowWidth = arrowSprites[0].getWidth() + arrowSprites[0].getRefX();
                arrowRightWidth = arrowSprites[2].getWidth() + arrowSprites[2].getRefX();
                arrowMidWidth = arrowSprites[1].getWidth();
                headerHeight = arrowSprites[1].getRefY();

                int[] spriteIds = new int[] { 2752550, 2752554, 2752556, 2752552, 2752557, 2752553, 2752555, 2752558 };

                int[] spriteIdsLit = new int[] { 2752569, 2752565, 2752562, 2752568, 2752564, 2752560, 2752570, 2752563 };

                trackSpritesOn = GameScreen.loadImages(spriteIds);
                trackSpritesOff = GameScreen.loadImages(spriteIdsLit);

                trackSprites = GameScreen.loadImages(new int[] { 2752540, 2752541, 2752536 });
                lampSprite = GameScreen.loadImage(2752571);
                // The lamp frame data holds the shadow thickness values at offsets 4 and 5 from
                // the frame start.
                short[] shorts = lampSprite.getFrameData();
                int idx = lampSprite.getFrameDataStart();

                lampOffsetX = shorts[idx + 4];
                lampOffsetY = shorts[idx + 5];

                int[] ids = new int[] { 2752551, 2752547, 2752548, 2752549 };

                int[] idsLit = new int[] { 2752566, 2752559, 2752567, 2752561 };
                arrowBtnSprites = GameScreen.loadImages(ids);

                // Starts every button animation with a count of -1 and true, for both the normal
                // and pressed sets.
                for (int i = 0; i < ids.length; i++) {
                    arrowBtnSprites[i].setAnimation(0, -1, true);
                }

                arrowBtnPressedSprites = GameScreen.loadImages(idsLit);

                for (int i = 0; i < ids.length; i++) {
                    arrowBtnPressedSprites[i].setAnimation(0, -1, true);
                }

                // arrowInset is the part of the left button right of its reference point.
                // scrollArrowOffset is the part of the up arrow below it, used to lift it clear of
                // the text.
                arrowInset = arrowBtnSprites[0].getWidth() - arrowBtnSprites[0].getRefX();
                scrollArrowOffset = arrowBtnSprites[2].getHeight() - arrowBtnSprites[2].getRefY();

                return;
            } else if (stage == 4) {
                // background scene sprites
                game.loadPortrait(stageIndex);

                // One sky sprite set per stage, so stageIndex must be below the 12 entries listed.
                int[][] indexes = new int[][] { { 2752572 }, { 2752572 }, { 2752573 }, { 2752572 }, { 2752572 }, { 2752572 },
                        { 2752573 }, { 2752573 }, { 2752572 }, { 2752573 }, { 2752572 }, { 2752573 } };

                skySprites = GameScreen.loadImages(indexes[stageIndex]);
                groundSprite = GameScreen.loadImage(2752574);
                birdSprites = GameScreen.loadImages(birdIds);

                // Gives each bird a random start x and clears its lap count.
                for (int i = 0; i < sceneWidths.length; i++) {
                    sceneWidths[i] = birdSprites[i].getWidth();
                    sceneX[i] = GameScreen.randomInt(screenWidth);
                    sceneLaps[i] = 0;
                }

                // Loads the cloud sprites and records their widths for the off-screen test.
                cloudSprites = new Sprite[cloudCount];
                cloudOffsets = new int[cloudCount];
                for (int i = 0; i < cloudCount; i++) {
                    cloudSprites[i] = GameScreen.loadImage(cloudIds[i]);
                    cloudOffsets[i] = cloudSprites[i].getWidth();
                }
                cloudHeight = cloudSprites[0].getHeight();

                // Uses screenWidth and groundY as they stand at this point; stage 9 calls
                // initClouds again once they are computed.
                initClouds(screenWidth, groundY - cloudHeight);
                return;
            } else if (stage == 5) {
                // help dialog sprites
                dialogSprites = new Sprite[9];
                // Slots 0 to 2 are the enabled option buttons, 3 to 5 their selection highlights
                // and 6 to 8 their disabled look, as drawDialog indexes them.
                dialogSprites[2] = GameScreen.loadImage(2752583);
                dialogSprites[1] = GameScreen.loadImage(2752584);
                dialogSprites[0] = GameScreen.loadImage(2752585);
                dialogSprites[5] = GameScreen.loadImage(2752582);
                dialogSprites[4] = GameScreen.loadImage(2752580);
                dialogSprites[3] = GameScreen.loadImage(2752581);
                dialogSprites[8] = GameScreen.loadImage(2752588);
                dialogSprites[7] = GameScreen.loadImage(2752587);
                dialogSprites[6] = GameScreen.loadImage(2752586);
                dialogLabels = new String[3];
                dialogLabels[0] = Engine.getText(983144);
                dialogLabels[1] = Engine.getText(983145);
                dialogLabels[2] = Engine.getText(983146);
                return;
            } else if (stage == 6) {
                // Allocates the result view arrays that stage 8 fills with sprites and stage 9
                // with positions, so it must come first.
                labelSprites = new Sprite[7];
                labelXs = new int[7];
                labelYs = new int[7];
                return;
            } else if (stage == 7) {
                game.loadPaper();
            } else if (stage == 8) {
                // result view sprites
                labelSprites[2] = GameScreen.loadImage(2752593);
                labelSprites[3] = GameScreen.loadImage(2752594);
                labelSprites[0] = GameScreen.loadImage(2752592);
                labelSprites[1] = GameScreen.loadImage(2752589);

                // The variant chooses the star pair: slot 4 is the filled star and slot 5 the
                // empty slot drawn by drawMeter.
                if (game.variant == 0) {
                    labelSprites[4] = GameScreen.loadImage(2752595);
                    labelSprites[5] = GameScreen.loadImage(2752596);
                } else {
                    labelSprites[4] = GameScreen.loadImage(2752598);
                    labelSprites[5] = GameScreen.loadImage(2752597);
                }
                labelSprites[6] = GameScreen.loadImage(2752590);
            } else {
                if (stage == 9) {
                    // Layout stage. It needs the sprites from stages 2 to 8 already loaded,
                    // because it measures them.
                    game.layoutPaper();

                    screenWidth = Engine.getScreenWidth();
                    screenHeight = Engine.getScreenHeight();

                    // One text row is one small-font height. textClipHeight, a body-font height,
                    // clips each answer row.
                    rowTextOffset = smallFont.getHeight();
                    textClipHeight = bodyFont.getHeight();
                    rowHeight = rowTextOffset;

                    // Side margin of 2.5 percent; for example, 240 px wide gives 6.
                    pad = screenWidth / 40;

                    innerRight = screenWidth - pad;

                    meterSprite.setFrame(0);
                    ticketWidth = meterSprite.getWidth();

                    // Four digit widths wide. hudBarHeight is two digit heights less 5.
                    hudBarWidth = ticketWidth * 3 + ticketWidth;
                    hudBarHeight = (meterSprite.getHeight() << 1) - 5;

                    hudX = screenWidth / 100;
                    hudTopY = screenWidth / 100;

                    // hudReserve is the HUD height reserved above the panel: the bar plus one and a half
                    // meter heights.
                    int hudReserve = hudBarHeight + (meterSprite.getHeight() * 3) / 2;

                    // text rows that fit in the question panel, at most 5
                    rowCount = Math.min(5, (screenHeight - Engine.getSoftKeyHeight() - headerHeight - (pad << 1) - 6 - hudReserve) / rowHeight);

                    // For example, 5 rows of 16 with pad 6 gives 80 + 12 + 6 = 98.
                    panelHeight = rowHeight * rowCount + (pad << 1) + 6;

                    panelX = pad;
                    // Bottom-aligns the panel above the soft key bar, leaving a gap of pad.
                    panelY = screenHeight - Engine.getSoftKeyHeight() - panelHeight - pad;

                    // Portrait x: 64 percent of the width (screenWidth << 6 is 64 times it), but
                    // no further right than the frame width allows. For example, 240 px gives 153.
                    scrollX = Math.min(screenWidth - game.frameWidth, (screenWidth << 6) / 100);

                    // Portrait base sits at the panel top, pushed down to at least one frame
                    // height so the portrait stays on screen.
                    scrollY = panelY;
                    if (scrollY - game.frameHeight < 0) {
                        scrollY = game.frameHeight;
                    }
                    // Base tab length, 1.5 times both caps together. drawPanel adds the progress
                    // text width to it.
                    listWidth = (arrowWidth + arrowRightWidth) * 15 / 10;
                    hudY = panelY - headerHeight;

                    trackWidth = innerRight;
                    trackHeight = panelHeight - rowHeight / 2;

                    // Answer card is inset by a quarter row from the panel top and is half a row
                    // shorter than the panel.
                    listX = panelX + arrowInset;
                    listY = panelY + (rowHeight << 2) / 10;

                    trackX = panelX;
                    trackY = panelY + rowHeight / 4;

                    // Centres the three answer rows in the card. The shift binds after the
                    // subtraction, so the result is (trackHeight - 3 * rowHeight) / 2, but never
                    // less than two pixels below the card top.
                    rowY = panelY + (trackHeight - 3 * rowHeight >> 1);
                    rowY = Math.max(rowY, trackY + 2);
                    slideTargetX = screenWidth - arrowInset;

                    // Buttons sit at the card's left and right edges, centred vertically.
                    buttonLeftX = trackX;
                    buttonRightX = trackX + trackWidth + 1;
                    buttonY = trackY + (trackHeight >> 1);

                    midX = screenWidth >> 1;

                    // Answer text starts 1.2 button insets into the card and ends half an inset
                    // before its right edge.
                    labelX = buttonLeftX + (arrowInset * 12) / 10;
                    labelWidth = trackX + trackWidth - labelX - (arrowInset >> 1);

                    // Question wrap width: panel inner width less the frame's right piece. Any
                    // text wrapped before this point is rewrapped.
                    listWidthPx = innerRight;
                    listWidthPx -= wheelSprites[6].getWidth();
                    if (wrapText != null) {
                        wrapLines(wrapText, wrapFont, listWidthPx, lineHeight, rowCount);
                    }

                    // Score digit position inside the HUD counter frame.
                    coinX = barSprites[0].getWidth() / 5 + (ticketWidth >> 1);
                    coinY = hudTopY + (barSprites[0].getHeight() * 42) / 100 + (meterSprite.getHeight() >> 1);

                    // Grass band 12 percent of the height. The horizon is at most halfway down and
                    // sits 70 percent of a band above the card top.
                    skyBandHeight = screenHeight * 12 / 100;
                    horizonY = Math.min(screenHeight >> 1, trackY - (skyBandHeight * 7) / 10);
                    groundY = horizonY + skyBandHeight;

                    initClouds(screenWidth, groundY - cloudHeight);

                    // Bird 0 flies on the horizon, bird 1 one bird height lower, and bird 2 two of
                    // its own heights higher.
                    for (int i = 0; i < 3; i++) {
                        sceneY[i] = horizonY;
                        if (i == 1) {
                            sceneY[1] += birdSprites[0].getHeight();
                        } else if (i == 2) {
                            sceneY[2] -= birdSprites[2].getHeight() << 1;
                        }
                    }

                    // Result view metrics come from the paper layout in the game context.
                    unitSize = game.lineSpacing;
                    textX = game.lineX;
                    textTopY = game.firstLineY;
                    rightEdgeX = game.lineWidth;
                    // Portrait frame position: twice its reference x less a fifth of it, with y
                    // raised by a quarter line.
                    labelXs[1] = (labelSprites[1].getRefX() << 1)
                                 - (labelSprites[1].getRefX() / 5);

                    labelYs[1] = labelSprites[1].getRefY() + (labelSprites[1].getRefY() >> 3) - (unitSize / 4);

                    labelXs[3] = textX + labelSprites[3].getRefX();
                    labelYs[3] = textTopY + (unitSize * 11) / 2;

                    labelXs[2] = labelXs[1] + ((labelSprites[2].getWidth() + labelSprites[1]
                            .getWidth()) >> 1);
                    labelYs[2] = textTopY + (unitSize << 1);

                    labelXs[0] = labelXs[3] + labelSprites[2].getWidth();
                    labelYs[0] = labelYs[3];

                    // Portrait clip is the frame's box shrunk by 5 px and centred on the frame's
                    // anchor.
                    labelClipW = labelSprites[1].getWidth() - 5;
                    labelClipH = labelSprites[1].getHeight() - 5;
                    labelClipX = labelXs[1] - labelSprites[1].getWidth() / 2;
                    labelClipY = labelYs[1] - labelSprites[1].getHeight() / 2;

                    labelYs[4] = textTopY + (unitSize * 7);

                    // if the stars would reach the screen bottom, move the result elements up
                    if (labelYs[4] + unitSize * 3 >= screenHeight) {
                        // Pulls the star row up one line and the score line half a line, so the
                        // three star rows stay on short screens.
                        labelYs[4] -= unitSize;
                        labelYs[0] -= unitSize / 2;
                        labelYs[3] -= unitSize / 2;
                    }

                    // Six-slot scroll arrays. Slot 0 gets an available width and slot 1 a text
                    // width, the same pairing setScroll receives for the dialog and answer labels.
                    titleXs = new int[6];
                    bottomXs = new int[6];
                    topXs = new int[6];
                    titleXs[0] = rightEdgeX - labelClipW;
                    titleXs[1] = smallFont.stringWidth(shopTitle);
                    // Layout is complete, so the round starts with the intro fade.
                    setPhase(INTRO_PHASE);
                }
            }
        }
    }

    /** Releases the screen's resources. */
    public final void unload() {
        // Drops the question data and hands every sprite set back to the GameScreen helpers. After
        // this, load must run again before paint or update.
        lineTexts = null;
        lineParts = null;

        game.unloadPaper();

        GameScreen.unloadImages(labelSprites);
        labelXs = null;
        labelYs = null;

        game.unloadPortrait();
        GameScreen.unloadImages(barSprites);
        GameScreen.unloadImage(meterSprite);
        GameScreen.unloadImage(pointerSprite);

        GameScreen.clearParticles();
        GameScreen.unloadImages(wheelSprites);
        GameScreen.unloadImages(arrowSprites);
        GameScreen.unloadImages(trackSpritesOn);
        GameScreen.unloadImages(wheelSpritesLit);
        GameScreen.unloadImages(trackSpritesOff);
        GameScreen.unloadImages(trackSprites);
        GameScreen.unloadImage(lampSprite);
        GameScreen.unloadImages(arrowBtnSprites);
        GameScreen.unloadImages(arrowBtnPressedSprites);

        GameScreen.unloadImages(skySprites);
        GameScreen.unloadImages(birdSprites);
        GameScreen.unloadImages(cloudSprites);
        GameScreen.unloadImage(groundSprite);
        cloudSprites = null;
        cloudOffsets = null;

        GameScreen.unloadImages(dialogSprites);
        dialogLabels = null;

        bottomXs = null;
        titleXs = null;
        bottomLine = null;
        topXs = null;
    }

    /**
     * Handles key and soft key input.
     *
     * @param code key code or soft key id
     * @param type 0 = key press, 1 = key release, 3 = soft key
     */
    public final void keyEvent(int code, int type) {
        // Only presses are mapped to game actions. Releases and soft keys leave key at 0, so they
        // never move a cursor.
        int key = 0;
        if (type == 0) {
            key = Engine.getGameAction(code);
        }

        // Confirm means the centre action or soft key 1, the same key the dialog installs.
        boolean ok = key == Canvas.KEY_NUM5 || type == 3 && code == 1;
        if (dialogOpen) {

            // While the dialog is open, input is consumed here, and only subState 2 acts on it.
            if (subState == 2) { // only the open dialog takes input
                int prevSelected = selectedButton;
                // Steps left or right, then keeps stepping until it reaches an enabled option. The
                // body runs once even without an arrow key, and the loop needs at least one option
                // enabled, which the help key checks before opening.
                do {
                    if (key == Canvas.KEY_NUM4) {
                        selectedButton = (selectedButton + 3 - 1) % 3;
                    } else if (key == Canvas.KEY_NUM6) {
                        selectedButton = (selectedButton + 1) % 3;
                    }
                } while (!buttonEnabled[selectedButton]);

                // A new label gets its scroll reset to the start.
                if (prevSelected != selectedButton) {
                    GameScreen.setScroll(boxWidth - (boxPadding << 1), bodyFont
                            .stringWidth(dialogLabels[selectedButton]));
                    GameScreen.pauseScroll();

                    // When scrollState[1] does not exceed scrollState[0], the label fits. Index 3 then
                    // gets half the spare room to centre it, e.g. 100 and 60 give 20.
                    if (GameScreen.scrollState[1] <= GameScreen.scrollState[0]) {
                        GameScreen.scrollState[3] = (GameScreen.scrollState[0] - GameScreen.scrollState[1]) / 2;
                    }
                }

                // Using an option disables it for the rest of the round, marks it for the
                // statistics and drops the box away (subState 3). update applies the option in
                // subState 4.
                if (ok && buttonEnabled[selectedButton]) {
                    subState = 3;

                    Engine.clearSoftKeys();
                    Engine.setSoftKey(9, 0);
                    buttonEnabled[selectedButton] = false;
                    buttonPressed[selectedButton] = true;
                    // In normal play the option is also cleared in save slot 2, so it stays used
                    // in later rounds.
                    if (game.entryMode == 0 && !tutorial) {
                        int[] hintSets = GameScreen.saveData.get(2, game.variant);
                        hintSets[selectedButton] = 0;
                    }

                    // The tutorial explains the chosen option and arms pendingAdvance.
                    if (tutorial) {
                        String text = null;
                        if (selectedButton == 0) {
                            text = Engine.getText(1048579);
                        } else if (selectedButton == 1) {
                            text = Engine.getText(1048580);
                        } else {
                            text = Engine.getText(1048581);
                        }
                        game.showPanel(20 + selectedButton, 1, text, null);
                        pendingAdvance = true;
                    }
                }

                // Close key: drops the box without using an option.
                if (type == 3 && code == 5) {
                    dialogExitRequested = true;
                    subState = 3;
                    Engine.clearSoftKeys();
                    Engine.setSoftKey(9, 0);
                }
            }
            return;
        }

        // Any release stops held scrolling in phase 2.
        if (type == 1) {
            selection = 0;
        }

        if (type == 3) {
            // Result screen soft keys: 14 skips the count-up, 23 retries, 66670 finishes and 66671
            // quits.
            if (phase == 9) {
                if (code == 14) {
                    endRound();
                } else if (code == 23) {
                    // Retry: resetLevel sets levelIndex back to -1, and phase 7 then loads
                    // question 0 before phase 1 slides it in.
                    resetLevel();
                    setPhase(7);
                    setPhase(1);
                    softkeyPending = true;
                } else if (code == 66670) {
                    setPhase(10);
                } else if (code == 66671) {
                    quitRequested = true;
                }
            } else {
                if (code == 66666 && phase == 4) {
                    // All three options used: shows a notice instead of the dialog.
                    if (!buttonEnabled[0] && !buttonEnabled[1] && !buttonEnabled[2]) {
                        game.showPanel(9, 1, Engine.getText(1048599), null);
                        return;
                    }
                    // Starts on the middle option, moving right to the next enabled one.
                    selectedButton = 1;
                    while (!buttonEnabled[selectedButton]) {
                        selectedButton = (selectedButton + 1) % 3;
                    }

                    dialogOpen = true;
                    dialogExitRequested = false;
                    // Sets up help option 2 in advance: 5 s in total, first recolour after 250 ms,
                    // and the correct answer marked after 2 to 21 steps.
                    timerMs = 5000;
                    stepMs = 250;

                    randomSlots[0] = 1;
                    randomSlots[1] = 2;
                    randomSlots[2] = 3;
                    buttonPressed[0] = false;
                    buttonPressed[1] = false;
                    buttonPressed[2] = false;

                    stepsLeft = 2 + GameScreen.randomInt(20);

                    Engine.clearSoftKeys();
                    Engine.setSoftKey(9, 0);
                    // The box is the three buttons' width plus a third; padding is a quarter of
                    // that extra. For example, buttons 90 wide give a 120 box with padding 7.
                    int popupWidth = dialogSprites[5].getWidth()
                            + dialogSprites[4].getWidth()
                            + dialogSprites[3].getWidth();
                    boxWidth = popupWidth + (popupWidth / 3);
                    boxPadding = (boxWidth - popupWidth) >> 2;
                    boxHeight = (dialogSprites[1].getHeight() * 3 >> 1) + boxPadding;

                    // Launches from two thirds down the screen, upward at 400 px per second.
                    boxTopY = screenHeight - (screenHeight / 3);
                    boxTopY <<= 10;

                    boxYFixed = boxTopY;
                    boxVelocity = 400 << 10;

                    boxDecel = 400 << 10;

                    // Label scroll for the initial option is prepared the same way as on a
                    // selection change.
                    subState = 0;

                    GameScreen.setScroll(boxWidth - (boxPadding << 1), bodyFont
                            .stringWidth(dialogLabels[selectedButton]));
                    GameScreen.pauseScroll();
                    if (GameScreen.scrollState[1] <= GameScreen.scrollState[0]) {
                        GameScreen.scrollState[3] = (GameScreen.scrollState[0] - GameScreen.scrollState[1]) / 2;
                    }
                    return;
                } else if (phase == 6 && code == 66667) {
                    // Soft key 66667 during a reveal jumps the slide to its end.
                    resetSlide();
                }
            }
        }

        // Arrow keys move the cursor round the three rows, stepping over the struck-out answer.
        // With chosenIndex at -1 the loop body runs once.
        if (phase == 4) {
            do {
                if (key == Canvas.KEY_NUM8) {
                    cursor = (cursor + 1) % 3;
                } else if (key == Canvas.KEY_NUM2) {
                    cursor = (cursor + 3 - 1) % 3;
                }
            } while (chosenIndex == lineOrder[cursor]);

            // Left action slides the card back to the question (phase 5). In tutorial step 1 this
            // counts as the step's task.
            if (key == Canvas.KEY_NUM4) {
                if (tutorial && tutorialStep == 1) {
                    pendingAdvance = true;
                }
                setPhase(5);
            } else if (ok) {
                if (tutorial) {
                    // Step 7 in the tutorial: on the bonus question, confirm also advances the
                    // tutorial; otherwise it just reveals.
                    if (tutorialStep == 7) {
                        if (activeSlot == lastSlot) {
                            pendingAdvance = true;
                        } else {
                            setPhase(6);
                        }
                    }
                    if (pendingAdvance) {
                        tutorialStep++;
                        pendingAdvance = false;
                        // Once any help option has been used, the tutorial's help steps 3 to 5 are
                        // skipped and it jumps to step 6.
                        if (tutorialStep >= 3 && tutorialStep <= 5 && !(buttonEnabled[0] && buttonEnabled[1] && buttonEnabled[2])) {
                            tutorialStep = 6;
                        }
                        setPhase(6);
                    } else {
                        // Without pendingAdvance, confirm only repeats the current step's
                        // instruction panel.
                        String text = null;
                        switch (tutorialStep) {
                        case 1:
                            text = Engine.getText(1048577);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            text = Engine.getText(1048578);
                            break;
                        }
                        if (text != null) {
                            game.showPanel(19, 1, text, null);
                        }
                    }
                } else {
                    setPhase(6);
                }
            }
            // After a cursor move, the new row's label scroll is prepared.
            if (key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM2) {
                updateCursorHint();
            }

        } else if (phase == INTRO_PHASE) {
            // Any key after the intro panel starts the fade-out and the music; update then loads
            // the first question.
            if (introStep == 2) {
                introTimer = PAUSE_TIME;
                introStep = 1;
                Engine.playMusic(524289, -1);
                return;
            }
        } else if (phase == 1) {
            // In phase 1, confirm ends the slide-in early, but only while it still runs.
            if (remainingTime <= 0) {
                return;
            }
            if (ok) {
                resetSlide();
            }
        } else if (phase == 2) {
            // Right action slides the answers in. Up and down start held scrolling, which update
            // performs.
            if (key == Canvas.KEY_NUM6) {
                setPhase(3);
            } else if (key == Canvas.KEY_NUM8) {
                selection = 1;
            } else if (key == Canvas.KEY_NUM2) {
                selection = 2;
            }
        } else if (phase == 4) {
            if (ok) {
                setPhase(6);
            }
        } else if (phase == 9) {
            // Finishing needs confirm, a completed count-up and no panel on screen.
            if (!ok || inTimedRound || game.visible) {
                return;
            }
            setPhase(10);
        }
    }

    /** Returns the music id for the current phase. */
    public final int getMusicId(int key) {
        // The key argument is not used; only the phase decides the music.
        if (phase == 9) {
            return 655360;
        }
        return 524289;
    }

    /** Resolves the current question as skipped. */
    public final void skipQuestion() {
        // A skip completes tutorial step 7.
        if (tutorial && tutorialStep == 7) {
            tutorialStep++;
        }

        // -1 makes setPhase(6) treat the question as skipped: it earns the second bonusTable row
        // and a neutral reaction.
        activeSlot = -1;
        setPhase(6);

        showingBanner = false;
    }

    /**
     * Advances the screen state.
     *
     * @param time milliseconds since the previous update
     */
    public final void update(int time) {
        // Soft keys are refreshed first, so they match a phase set during the previous update or
        // key event.
        if (needsSync) {
            updateSoftKeys();
            needsSync = false;
        }
        if (softkeyPending) {
            Engine.playMusic(524289, 1);
            softkeyPending = false;
        }
        // Tutorial finished. If stage 1 has no score yet, save slot 9 is set to 1 and slot 4 to 0.
        if (tutorial && tutorialStep > 8) {
            setPhase(10);
            int[] levelsScores = GameScreen.saveData.get(1, game.variant);

            if (levelsScores[1] < 0) {
                int[] stageRecord = GameScreen.saveData.get(9, game.variant);
                stageRecord[0] = 1;
                stageRecord = GameScreen.saveData.get(4, game.variant);
                stageRecord[0] = 0;
            }
        }

        if (dialogOpen) {
            // subState 4 applies the chosen option for as many updates as it needs, then endDialog
            // closes it.
            if (subState == 4) {
                switch (selectedButton) {
                case 0:
                    // strike out one wrong answer
                    if (strikeWidth == 0) {
                        // Runs on the first update, while strikeWidth is 0. The +1 keeps the draw
                        // off answer 0, the correct one. If the cursor sits on the struck row, it
                        // moves down one.
                        chosenIndex = GameScreen.randomInt(2) + 1;
                        if (chosenIndex == lineOrder[cursor]) {
                            cursor = (cursor + 1) % 3;
                        }
                    }
                    // The strike grows 3 px per update until it spans the answer's width; for
                    // example, 45 px takes 15 updates.
                    int lineIdx = showingAlt ? levelCount : levelIndex;
                    lineWidth = smallFont.stringWidth(lineParts[lineIdx][chosenIndex]);
                    strikeWidth += 3;

                    if (strikeWidth >= lineWidth) {
                        strikeWidth = lineWidth;
                        endDialog();
                    }
                    break;

                case 1:
                    // Help option 1: the spare question replaces the current one. setPhase(7) sees
                    // showingAlt and loads index levelCount instead of advancing.
                    endDialog();
                    showingAlt = true;
                    setPhase(7);
                    return;
                case 2:
                    timerMs -= time;
                    stepMs -= time;
                    // Help option 2: every 125 ms, refills randomSlots with distinct colour
                    // indexes from 1 to 4. When stepsLeft is 0 or -1, answer 0 takes index 0
                    // first. For example, stepsLeft 3 marks answer 0 on the fourth and fifth
                    // steps.
                    if (stepMs <= 0) {
                        int slot = 0;
                        fillNegative(randomSlots, -1);

                        if (stepsLeft <= 0 && stepsLeft >= -1) {
                            randomSlots[0] = 0;
                            slot = 1;
                        }

                        while (slot < 3) {
                            int colorIndex = 1 + GameScreen.randomInt(4);
                            if (!contains(randomSlots, colorIndex)) {
                                randomSlots[slot] = colorIndex;
                                slot++;
                            }
                        }

                        stepsLeft--;
                        stepMs = 125;
                    }

                    // After 5 s the colours disappear, because drawTrack shows them only while the
                    // dialog is open.
                    if (timerMs < 0) {
                        endDialog();
                        return;
                    }
                    break;
                default:
                    break;
                }
                return;
            }

            if (subState < 2) {
                // Bounces while boxDecel stays above 80 << 10. It is halved on each landing from
                // 400 << 10, so the third landing (51200) ends the bouncing and starts the growth.
                if (boxDecel > 81920) {
                    // bouncing entry
                    boxYFixed -= (boxVelocity * time) / 1000;
                    // Velocity drops by 40 << 10 per update call, not scaled by time, while the
                    // movement above is scaled by time.
                    boxVelocity -= 40960;
                    // The first turn from rising to falling moves the box from behind the panel to
                    // in front of it, because paint draws subState 0 before the panel.
                    if (subState == 0 && boxVelocity < 0) {
                        subState = 1;
                    }
                    // On landing, snaps back to the launch line and relaunches with the halved
                    // speed.
                    if (boxYFixed >= boxTopY) {
                        boxYFixed = screenHeight - (screenHeight / 3) << 10;
                        boxDecel -= boxDecel / 2;
                        boxVelocity = boxDecel;
                        return;
                    }
                } else {
                    // Grows by time / 15 px, e.g. 3 px for a 45 ms frame.
                    boxHeight += time / 15;

                    // If the growing box would reach the soft key bar, it moves up by as much as
                    // it grows.
                    if ((boxYFixed >> 10) + boxHeight > screenHeight - Engine.getSoftKeyHeight()) {
                        boxYFixed -= (time / 15) << 10;
                    }
                    // Full height is 1.5 button heights plus 1.5 font heights. Reaching it opens
                    // the dialog for input and installs its soft keys.
                    if (boxHeight >= (dialogSprites[1].getHeight() * 3 >> 1)
                            + bodyFont.getHeight() + (bodyFont.getHeight() >> 1)) {
                        boxHeight = (dialogSprites[1].getHeight() * 3 >> 1)
                                + bodyFont.getHeight() + (bodyFont.getHeight() >> 1);
                        subState = 2;
                        needsSync = true;
                        return;
                    }
                }

            } else {
                // While open, only the label scroll advances.
                if (subState == 2) {
                    GameScreen.advanceScroll(time, GameScreen.scrollState, true);
                    return;
                } else if (subState == 3) {
                    // Accelerates downward by 50 << 10 per update until the box is 1.5 box heights
                    // below the screen bottom.
                    boxVelocity -= 51200;

                    boxYFixed -= (boxVelocity * time) / 1000;

                    if ((boxYFixed >> 10) >= screenHeight + (boxHeight * 3) / 2) {
                        if (dialogExitRequested) {
                            endDialog();
                            return;
                        }
                        subState = 4;
                    }
                }
            }
            return;
        }

        // The slide timer runs only while introStep is 2, so slides pause during fades.
        if (introStep == 2) {
            if (totalTime > 0) {
                remainingTime -= time;
                slideOffset = (remainingTime * slideStart) / totalTime;
            }
        }

        if (phase == INTRO_PHASE) {
            introTimer -= time;
            // After the fade-in, shows the intro panel once and waits for a key (introStep 2).
            if (introStep == 0 && introTimer <= 0) {
                int popId = 3;
                introStep = 2;
                String text = null;

                // Tutorial steps 0, 2, 6 and 8 each have their own text and panel id; step 2 also
                // re-enables every help option. The step then advances.
                if (tutorial) {
                    int id = -1;
                    switch (tutorialStep) {
                    case 0:
                        id = 983152;
                        popId = 15;
                        break;
                    case 2:
                        buttonEnabled[0] = true;
                        buttonEnabled[1] = true;
                        buttonEnabled[2] = true;
                        id = 983153;
                        popId = 16;
                        break;
                    case 6:
                        id = 983154;
                        popId = 17;
                        break;
                    case 8:
                        id = 1048576;
                        popId = 18;
                        break;
                    }
                    text = Engine.getText(id);
                    tutorialStep++;
                    pendingAdvance = false;
                } else {
                    // Two-player rounds name the current player, 1 or 2.
                    if (game.entryMode == 2) {
                        if (game.currentPlayer == 0) {
                            text = Engine.getText(983054);
                            text = Engine.formatText(text, new String[] { "1" });
                            popId = 6;
                        } else {
                            text = Engine.getText(983054);
                            text = Engine.formatText(text, new String[] { "2" });
                            popId = 7;
                        }
                    } else if (game.entryMode == 1) {
                        text = Engine.getText(983046);
                    } else {
                        int[] playerStars = GameScreen.saveData.get(20, game.variant);
                        // Stages with fewer than two stars get the stage title filled with the
                        // stage name; others get a shorter text.
                        if (playerStars[game.stageIndex] < 2) {
                            int nameId = game.variant == 0 ? GameScreen.stageNameIdsA[stageIndex - 1]
                                    : GameScreen.stageNameIdsB[stageIndex - 1];
                            text = Engine.getText(levelTitleIds[stageIndex - 1]);
                            text = Engine.formatText(text, new String[] { Engine.getText(nameId) });
                        } else {
                            text = Engine.getText(1048610);
                        }
                    }
                }
                game.showPanel(popId, 0, text, null);
            }

            // After the fade-out, loads the first question (7) and slides it in (1), which starts
            // with a fresh fade-in.
            if (introStep == 1 && introTimer <= 0) {
                setPhase(7);
                setPhase(1);
                introTimer = PAUSE_TIME;
                introStep = 0;
            }
        } else if (phase == 1) {
            messageShown = false;

            // Phase 1 first waits out the fade, then starts the slide.
            if (introStep == 0) {
                introTimer -= time;
                if (introTimer <= 0) {
                    introStep = 2;
                }
            } else if (introStep == 2) {
                // At offset 0 the text is fully revealed and the card starts drawing. It slides on
                // until it peeks in by arrowInset, then the question phase begins.
                if (slideOffset <= 0) {
                    showingPanel = true;
                }
                if (slideOffset <= -arrowInset) {
                    setPhase(2);
                }
            }
        } else if (phase == 2) {
            if (selection == 1 || selection == 2) {
                // A held scroll key moves half a line every 100 ms, only after the full reveal and
                // only when the text overflows.
                if ((holdTimer -= time) <= 0) {
                    holdTimer = 100;

                    if (selection == 1) {
                        if (scrollPercent == 100 && hasMoreLines) {
                            scrollOffset += lineHeight / 2;
                            scrollOffset = Math.min(scrollRange, scrollOffset);
                        }
                    } else if (selection == 2) {
                        if (scrollPercent == 100 && hasMoreLines) {
                            scrollOffset -= lineHeight / 2;
                            scrollOffset = Math.max(0, scrollOffset);
                        }
                    }
                }
            }
        } else if (phase == 3) {
            // Phases 3 and 5 end when their slide reaches offset 0.
            if (slideOffset <= 0) {
                setPhase(4);
            }
        } else if (phase == 4) {
            // During answer choice, the label under the cursor scrolls if it is too wide.
            GameScreen.advanceScroll(time, GameScreen.scrollState, false);
        } else if (phase == 5) {
            if (slideOffset <= 0) {
                setPhase(2);
            }
        } else if (phase == 6) {
            game.updateText(time);

            // The reveal ends once its slide is done. On the last question it also waits until
            // pendingPoints is fully counted, so the result screen starts from the final score.
            if (slideOffset <= 0 && (levelIndex + 1 != levelCount || pendingPoints == 0)) {
                // A skipped question restarts the cycle: 0 advances to 1 below.
                if (activeSlot < 0) {
                    activeSlot = 0;
                }

                // Right or wrong is judged by the answer index under the cursor; answer 0 is
                // right.
                if (lineOrder[cursor] == 0) {
                    correctAnswers++;

                    // Normal-play statistics: slot 19 counts correct answers, slot 12 counts
                    // correct bonus answers, and slots 14, 15 and 13 count answers after help
                    // options 0, 1 and 2, checked in that order.
                    if (game.entryMode == 0 && !tutorial) {
                        int[] counter = GameScreen.saveData.get(19, game.variant);
                        counter[0]++;
                        if (activeSlot == lastSlot) {
                            counter = GameScreen.saveData.get(12, game.variant);
                            counter[0]++;
                        }
                        // count which help option led to the right answer
                        if (buttonPressed[0]) {
                            counter = GameScreen.saveData.get(14, game.variant);
                            counter[0]++;
                        } else if (buttonPressed[1]) {
                            counter = GameScreen.saveData.get(15, game.variant);
                            counter[0]++;
                        } else if (buttonPressed[2]) {
                            counter = GameScreen.saveData.get(13, game.variant);
                            counter[0]++;
                        }
                    }
                } else {
                    wrongAnswers++;
                }

                buttonPressed[0] = false;
                buttonPressed[1] = false;
                buttonPressed[2] = false;

                // Advances the cycle 1, 2, 3, 4, 1 and so on. Quiz mode does not, so its questions
                // never reach lastSlot.
                if (game.entryMode != 1) {
                    activeSlot++;
                    if (activeSlot > lastSlot) {
                        activeSlot = 1;
                    }
                }

                if (showingAlt) {
                    showingAlt = false;
                }

                // Tutorial steps 2, 6 and 8 replay the intro with a new instruction; other steps
                // continue to the next question.
                if (tutorial) {
                    switch (tutorialStep) {
                    case 2:
                    case 6:
                    case 8:
                        activeSlot = 1;
                        setPhase(INTRO_PHASE);
                        break;
                    default:
                        setPhase(7);
                        setPhase(1);
                        // When the next question is the bonus one, the bonus message is shown and
                        // the pending points are banked at once.
                        if (activeSlot == lastSlot && levelIndex < levelCount) {
                            applyPenalty();
                        }
                        break;
                    }
                } else if (levelIndex + 1 == levelCount) {
                    // Two players: the first score is stored, and the same questions are replayed
                    // for player 2, because resetLevel keeps the drawn texts. After player 2, the
                    // higher score becomes score.
                    if (game.entryMode == 2) {
                        if (game.currentPlayer == 0) {
                            game.player1Score = score;
                            game.currentPlayer = 1;
                            resetLevel(); // second player's round
                            setPhase(INTRO_PHASE);
                        } else {
                            game.player2Score = score;
                            score = Math.max(game.player1Score, game.player2Score);
                            setPhase(9);
                        }
                    } else {
                        setPhase(9);
                    }
                } else {
                    // Loads the next question and slides it in.
                    setPhase(7);
                    setPhase(1);

                    if (activeSlot == lastSlot && levelIndex < levelCount) {
                        applyPenalty();
                    }
                }
            }
        } else if (phase == 7) {
            // Phase 7 only prepares a question, so any update that sees it moves straight on to
            // phase 1. Phase 8 does both steps.
            setPhase(1);
        } else if (phase == 8) {
            setPhase(7);
            setPhase(1);
        } else if (phase == 9) {
            if (inTimedRound) {
                // Count-up order: meterFill grows by time / 10 to 100 and reveals the title; then
                // displayScore climbs 1 to 5 per update to score; then endFill grows to 100 and
                // endRound runs. For example, 40 ms updates add 4 to each.
                meterFill += time / 10;
                if (meterFill >= 100) {
                    meterFill = 100;

                    displayScore += Math.min(5, Math.max(1, time / 10));
                    tierTimer += time;
                    if (displayScore >= score) {
                        displayScore = score;
                        endFill += time / 10;
                        if (endFill >= 100) {
                            endRound();
                        }
                    }
                }
            } else {
                // After the count-up, the result texts scroll, and one newly unlocked trophy is
                // announced per update.
                tickCount += time / 10;
                GameScreen.advanceScroll(time, titleXs, false);
                GameScreen.advanceScroll(time, bottomXs, false);
                GameScreen.advanceScroll(time, topXs, false);

                int unlocked = GameScreen.saveData.nextUnlock(-100, game.variant);
                if (unlocked >= 0) {
                    game.showPanel(23, 1, Engine.getText(983071) + "\\n" + Engine.getText(GameScreen.trophyNameIds[unlocked]),
                            GameScreen.loadImage(GameScreen.trophyImageIds[GameScreen.trophyIcons[game.variant][unlocked]]));
                }
            }
        }

        // Scene animation stops on the result screens. Birds move a fixed number of pixels per
        // update regardless of time.
        if (phase != 9 && phase != 10) {
            for (int i = 0; i < skySprites.length; i++) {
                skySprites[i].animate(time);
            }
            updateClouds();

            groundSprite.animate(time);

            for (int i = 0; i < 3; i++) {
                birdSprites[i].animate(time);
                sceneX[i] += birdSpeeds[i];

                // A bird that leaves on the left re-enters on the right and counts one more lap.
                if (sceneX[i] < 0 - sceneWidths[i]) {
                    sceneX[i] = screenWidth + sceneWidths[i];
                    sceneLaps[i]++;
                }
            }

            // Button animations run only while the card is drawn.
            if (showingPanel) {
                for (int i = 0; i < 4; i++) {
                    arrowBtnSprites[i].animate(time);
                    arrowBtnPressedSprites[i].animate(time);
                }
            }
        }

        // count pending points into the score
        if ((phase != 6 || remainingTime <= 0) && pendingPoints > 0) {
            // Moves a tenth of the pending points per update, at least 1. For example, 20 goes in
            // as 2 and then 1 at a time, taking 19 updates. During a reveal it waits until the
            // slide has ended.
            int step = Math.max(pendingPoints / 10, 1);
            score += step;
            pendingPoints = Math.max(0, pendingPoints - step);
        }
        // The blink timer in the game context runs everywhere except on the result count-up.
        if (phase != 9) {
            game.updateBlink(time);
        }

        // A correct reveal animates the points ticket, and its particles rise in the second half
        // of the slide.
        if (phase == 6 && lineOrder[cursor] == 0) {
            pointerSprite.animate(time);
            if (remainingTime < totalTime * 5 / 10) {
                GameScreen.riseParticles();
            }
        }
    }

    /** Skips the result count-up to its final state. */
    private void endRound() {
        // Sets the count-up to its end state and swaps the skip key for the finish keys on the
        // next update.
        meterFill = 100;
        endFill = 100;
        displayScore = score;
        inTimedRound = false;
        needsSync = true;
        if (pendingMessageId >= 0) {
            game.showPanel(23, 1, Engine.getText(pendingMessageId), null);
        }
    }

    /** Shows the streak bonus message and adds the pending points. */
    private void applyPenalty() {
        // Fills the message with the second bonusTable row, then the first, for this difficulty.
        int formatArgs = bonusTable[1][difficulty];
        int bonusA = bonusTable[0][difficulty];
        String text = Engine.getText(1048597);

        String result = Engine.formatText(text, new String[] { "" + formatArgs, "" + bonusA });

        game.showPanel(2, 0, result, null);

        // Banks pendingPoints at once, so the counter is current while the message hides the
        // panel.
        messageShown = true;
        score += pendingPoints;
        pendingPoints = 0;
    }

    /** Draws the screen. */
    public final void paint(Graphics g) {
        // Each section below narrows the clip for its own drawing and resets it to the full screen
        // afterwards.
        g.setClip(0, 0, screenWidth, screenHeight);

        // The tutorial ends on the bare scene. Other rounds draw the result view in phases 9 and
        // 10.
        if (tutorial && phase == 10) {
            drawScene(g);
        } else if (!tutorial && (phase == 9 || phase == 10)) {
            game.drawPaper(g);
            // Portrait frame: its back is drawn first, then the portrait clipped to the frame
            // opening, then the frame on top.
            if (game.entryMode != 2) {
                labelSprites[6].draw(g, labelXs[1], labelYs[1]);
                g.setClip(labelClipX + 1, labelClipY + 4, labelClipW - 2, labelClipH - 8);
                game.drawPortrait(g, labelXs[1] - game.frameAnchorX, labelYs[1] - game.frameAnchorY
                        * 11 / 10);
                g.setClip(0, 0, screenWidth, screenHeight);
                labelSprites[1].draw(g, labelXs[1], labelYs[1]);
            }

            // Quiz result: the scrolling title, then the correct and wrong counts centred between
            // textX and the right edge, then the percentage.
            if (game.entryMode == 1) {
                g.setClip(labelXs[2] - (labelSprites[2].getRefX() >> 1), 0, rightEdgeX - labelXs[1] - 8, screenHeight);
                bodyFont.drawString(g, bottomLine, topXs[3] + labelXs[2]
                        - (labelSprites[2].getRefX() >> 1), textTopY, Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);

                bodyFont.drawString(g, topLabel, textX, textTopY + (unitSize << 2),
                        Graphics.BOTTOM | Graphics.LEFT);
                bodyFont.drawString(g, bottomLabel, textX, textTopY + unitSize * 6,
                        Graphics.BOTTOM | Graphics.LEFT);

                // These calls pass false and keep only the returned widths, which the centred
                // draws below use.
                int correctWidth = GameScreen.drawNumber(g, labelSprites[0], 0, 0, correctAnswers, 0, false);
                int wrongWidth = GameScreen.drawNumber(g, labelSprites[0], 0, 0, wrongAnswers, 0, false);

                GameScreen.drawNumber(g, labelSprites[0], screenWidth + textX - correctWidth >> 1, textTopY
                        + unitSize * 5 - labelSprites[0].getRefY(), correctAnswers, 0, true);
                GameScreen.drawNumber(g, labelSprites[0], screenWidth + textX - wrongWidth >> 1, textTopY
                        + unitSize * 7 - labelSprites[0].getRefY(), wrongAnswers, 0, true);

                labelSprites[3].draw(g, labelXs[3], textTopY + (unitSize << 3) + 2);
                labelSprites[2].draw(g, labelXs[3], textTopY + (unitSize << 3) + 2);
                // Share of correct answers; for example, 9 of 12 gives 75%.
                int percentY = textTopY + (unitSize << 3) + 8;
                smallFont.drawString(g, (correctAnswers * 100 / levelCount) + "%",
                        labelXs[0], percentY, Graphics.BOTTOM | Graphics.LEFT);
            } else if (game.entryMode == 2) {
                // Two-player result: each score is capped by displayScore so both count up
                // together, and the winner line blinks for 60 of every 100 ticks once counting
                // ends.
                int topLabelWidth = bodyFont.stringWidth(topLabel) + 8;
                int bottomLabelWidth = bodyFont.stringWidth(bottomLabel) + 8;
                int adj = labelSprites[0].getHeight() >> 1;
                int bottomY = textTopY + (unitSize << 2);
                int scoreY = (textTopY + bottomY) >> 1;

                int p1 = Math.min(game.player1Score, displayScore);
                int p2 = Math.min(game.player2Score, displayScore);

                bodyFont.drawString(g, topLabel, textX, textTopY, Graphics.BOTTOM | Graphics.LEFT);
                bodyFont.drawString(g, bottomLabel, textX, bottomY, Graphics.BOTTOM | Graphics.LEFT);
                GameScreen.drawNumber(g, labelSprites[0], textX + topLabelWidth, textTopY - adj, p1, 3, true);
                GameScreen.drawNumber(g, labelSprites[0], textX + bottomLabelWidth, bottomY - adj, p2, 3, true);

                // Two-player results show a single star position.
                drawMeter(g, labelYs[4]);
                if (displayScore >= score) {
                    pointerSprite.draw(g, screenWidth >> 1, scoreY + 20);
                    pointerSprite.animate(1);
                    if (tickCount % 100 < 60) {
                        bodyFont.drawString(g, bottomLine, screenWidth >> 1, scoreY,
                                Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
            } else {
                // Normal result: displayScore over targetScore, the title revealed left to right
                // by meterFill, and the bottom line by endFill.
                labelSprites[3].draw(g, labelXs[3], labelYs[3]);
                labelSprites[2].draw(g, labelXs[3], labelYs[3]);
                int sx = labelXs[0];
                int sy = labelYs[0];
                sx += GameScreen.drawNumber(g, labelSprites[0], sx, sy, displayScore, 3,
                        true);
                sx += GameScreen.drawSeparator(g, labelSprites[0], sx, sy);
                GameScreen.drawNumber(g, labelSprites[0], sx, sy, targetScore, 3, true);

                int x = labelXs[2] - (labelSprites[2].getRefX() >> 1);
                int titleWidth = smallFont.stringWidth(titleText);
                int y = textTopY;
                g.setClip(x, 0, titleWidth * meterFill / 100, screenHeight);
                smallFont.drawString(g, titleText, x, y, Graphics.BASELINE | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);

                // The bottom line starts scrolling only once endFill is complete.
                int bottomX = textX + (endFill == 100 ? bottomXs[3] : 0);
                g.setClip(textX, 0, rightEdgeX * endFill / 100, screenHeight);
                int bottomY = textTopY + (unitSize << 2);
                smallFont.drawString(g, bottomLine, bottomX, bottomY, Graphics.BASELINE | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawMeter(g, labelYs[4]);
            }

        } else {
            // Play view, back to front: scene, HUD, rising dialog, panel, question text, card,
            // dialog in front, fade.
            drawScene(g);

            if (phase != INTRO_PHASE) {

                // Quiz mode has no score HUD.
                if (game.entryMode != 1) {
                    barSprites[1].draw(g, hudX, hudTopY);
                    barSprites[0].draw(g, hudX, hudTopY);

                    int h = barSprites[2].getHeight();
                    int gx = hudX;
                    int gy = hudTopY + barSprites[0].getHeight() + (h / 4);
                    int clipx = -barSprites[4].getRefX();

                    // Gauge fill is the part of the inner width proportional to score /
                    // targetScore; for example, an inner width of 100 with 75 of 150 gives 50.
                    int gw = (barSprites[2].getWidth() - (clipx << 1)) * score
                            / targetScore;

                    barSprites[2].draw(g, gx, gy);
                    barSprites[3].draw(g, gx, gy);

                    g.setClip(gx + clipx, gy, gw, h);
                    barSprites[4].draw(g, gx, gy);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameScreen.drawNumber(g, meterSprite, coinX, coinY, score, 3, true);
                }

                // Reveal extras: the reaction text while more than 40 percent of the slide remains
                // (not for skipped or slot 0 questions), and the points ticket for right answers
                // and skips.
                if (phase == 6) {
                    if (remainingTime > totalTime * 4 / 10 && activeSlot > 0) {
                        int dx = hudX + hudBarWidth
                                + (screenWidth - (hudX + hudBarWidth) >> 1);
                        int dy = hudY - textClipHeight;
                        game.drawText(g, dx, dy);
                    }
                    // The ticket starts at the header and reaches the counter as the slide ends.
                    // With totalTime 3000, remaining 750 puts it halfway between hudY and coinY;
                    // before the halfway mark it sits below the header.
                    int timeReference = totalTime * 5 / 10;
                    int solutionTime = timeReference - remainingTime;
                    if (remainingTime >= 0) {
                        if (lineOrder[cursor] == 0 || activeSlot < 0) {
                            if (game.entryMode != 1) {
                                // points fly from the panel to the score counter
                                int ticketW = 0 + GameScreen.drawSuffix(g, meterSprite, 0, 0, false)
                                        + GameScreen.drawNumber(g, meterSprite, 0, 0, pendingPoints, 0, false);
                                int heightDelta = hudY - coinY;
                                int ticketX = coinX + ticketWidth * 3 - ticketW;
                                int ticketY = hudY - solutionTime * heightDelta / timeReference;
                                pointerSprite.draw(g, ticketX, ticketY + (pointerSprite.getHeight() / 3));
                                int dx = ticketX
                                        + GameScreen.drawSuffix(g, meterSprite, ticketX, ticketY, true);
                                GameScreen.drawNumber(g, meterSprite, dx, ticketY, pendingPoints, 0, true);
                            }
                            // Particles are drawn over the portrait in the second half of the
                            // slide.
                            if (remainingTime < totalTime * 5 / 10) {
                                game.drawParticles(g, scrollX, scrollY
                                        - game.frameHeight);
                            }
                        }
                    }
                }
            }

            // While rising, the dialog is drawn under the panel; once falling, it is drawn on top.
            if (dialogOpen && subState == 0) {
                drawDialog(g);
            }

            // applyPenalty's message hides the panel and question text while messageShown is set.
            if (phase != INTRO_PHASE && phase != 10 && !messageShown) {
                drawPanel(g);
            }
            if (showingBanner && !messageShown) {
                int revealPercent = 100;
                // In phase 1 the text reveal follows the slide: offset 100 shows nothing, offset 0
                // everything.
                if (phase == 1) {
                    revealPercent = 100 - slideOffset;
                }

                drawScrollList(g, listX, listY, revealPercent, 20);
            }

            if (showingPanel) {
                drawTrack(g);
            }

            if (dialogOpen && (subState == 1 || subState == 2 || subState == 3)) {
                drawDialog(g);
            }

            // Draws the fade while the intro timer runs in steps 0 and 1. Step 0 fades in; step 1
            // fades out.
            if (introStep != 2 && introTimer > 0) {
                game.fade(g, PAUSE_TIME - introTimer, PAUSE_TIME, introStep == 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the three star slots and the stars earned so far.
     *
     * @param targetY top of the star row
     */
    private void drawMeter(Graphics g, int targetY) {
        // Slot 5 is the empty star, drawn first; slot 4 is the filled star, drawn over it.
        Sprite star = labelSprites[5];
        int starW = star.getWidth();

        // Row width is 3.6 star widths, at most 84 percent of the screen. For example, stars 40
        // wide on a 240 screen give width 144, spacing 52, and a first centre at 48 + 28 = 76.
        int totalWidth = Math.min(starW * 3 * 12 / 10, screenWidth * 84 / 100);
        int spacing = starW + (totalWidth - starW * 3) / 2;
        int startX = ((screenWidth - totalWidth) >> 1) + (starW * 7 / 10);
        int centerY = targetY + (star.getHeight() >> 1);

        if (game.entryMode == 2) {
            star.setFrame(star.getFrameCount() - 1);
            star.draw(g, startX + spacing, centerY);
        } else {
            star.setFrame(star.getFrameCount() - 1);
            for (int i = 0; i < 3; i++) {
                star.draw(g, startX + spacing * i, centerY);
            }
        }

        // Reaching a new tier restarts tierTimer, so only the newest star animates.
        int filled = starsFor(displayScore);
        if (lastTier != filled - 1) {
            lastTier = filled - 1;
            tierTimer = 0;
        }

        Sprite starOn = labelSprites[4];
        if (game.entryMode == 2) {
            starOn.setFrame(starOn.getFrameCount() - 1);
            starOn.draw(g, startX + spacing, centerY);
            return;
        }

        for (int i = 0; i < filled; i++) {
            int frame = 3;
            // During the count-up the newest star grows through frames 0 to 3 over 600 ms of
            // tierTimer.
            if (i == filled - 1 && i == lastTier && inTimedRound) {
                frame = Math.min(3, (3 * tierTimer) / 600);
            }
            starOn.setFrame(frame);
            starOn.draw(g, startX + spacing * i, centerY);
        }
    }

    /** Sets the soft keys for the current phase. */
    public final void updateSoftKeys() {
        // Each phase installs its own keys. Soft key 9 appears in most phases and is not handled
        // in this class.
        Engine.clearSoftKeys();
        switch (phase) {
        case 1:
        case 2:
        case 7:
        case 8:
            Engine.setSoftKey(9, 0);
            return;
        case 3:
        case 5:
            Engine.setSoftKey(9, 0);
            return;
        case 4:
            if (!dialogOpen) {
                // The help key appears outside quiz mode, and in the tutorial only during its help
                // steps 3 to 5.
                if (game.entryMode != 1 && (!tutorial || tutorialStep >= 3 && tutorialStep <= 5)) {
                    Engine.setSoftKey(66666, 1);
                }
                Engine.setSoftKey(9, 0);
                return;
            } else if (subState == 2) {
                Engine.setSoftKey(5, 0);
                Engine.setSoftKey(1, 0);
                return;
            }
            break;
        case 6:
            Engine.setSoftKey(66667, 0);
            return;
        // Quiz and two-player results only offer finish. Normal results offer the skip key during
        // the count-up, then finish plus retry below two stars or quit from two stars up.
        case 9:
            if (game.entryMode == 1 || game.entryMode == 2) {
                Engine.setSoftKey(66670, 1);
                return;
            }
            if (!inTimedRound) {
                if (starsEarned < 2) {
                    Engine.setSoftKey(66670, 1);
                    Engine.setSoftKey(23, 3);
                    return;
                }
                Engine.setSoftKey(66670, 1);
                Engine.setSoftKey(66671, 3);
            } else
                Engine.setSoftKey(14, 1);
        }
    }

    /** Prepares the scrolling of the answer under the cursor. */
    private void updateCursorHint() {
        // Nothing to prepare when the cursor row is struck out.
        if (chosenIndex == lineOrder[cursor]) {
            return;
        }

        // The spare question's answers are read while showingAlt is set.
        int idx = showingAlt ? levelCount : levelIndex;
        String text = lineParts[idx][lineOrder[cursor]];
        lineWidth = hintFont.stringWidth(text);
        // Sets up scrolling of the label within the card's text width; the cursor row is drawn
        // offset by scrollState[3].
        GameScreen.setScroll(labelWidth, lineWidth);
        GameScreen.pauseScroll();
    }

    /** Draws the question panel with its header tab. */
    private void drawPanel(Graphics g) {
        // Bonus questions swap the panel colours, frame pieces and tab pieces.
        int color = activeSlot == lastSlot ? 16776175 : 15000804;
        // The tab grows with the progress text, so longer counters get a longer tab.
        int m = listWidth + counterWidth;
        Sprite[] frameParts = wheelSprites;
        Sprite[] tabParts = arrowSprites;
        if (activeSlot == lastSlot) {
            frameParts = wheelSpritesLit;
            tabParts = trackSprites;
        }

        GameScreen.drawFrame(g, frameParts, panelX, panelY, innerRight,
                panelHeight, color, false);
        for (int j = 0; j < rowCount; j++) {
            // Lines under each text row, moved down half a line when scroll arrows take the top
            // row.
            int ty = listY + j * rowHeight + rowTextOffset + (hasMoreLines ? (lineHeight / 2) - 1 : 0);
            g.setColor(activeSlot == lastSlot ? 14600828 : 13684944);
            g.drawLine(listX, ty, listX + listWidthPx, ty);
        }

        int ax = panelX;
        int ay = panelY + 2;

        tabParts[0].draw(g, ax, ay);
        int rx = ax + m - arrowRightWidth;
        // Middle tiles fill the gap between the caps; the last tile is placed against the right
        // cap so that any remainder overlaps instead of leaving a gap.
        if (m > arrowWidth + arrowRightWidth) {
            for (int tileX = ax + arrowWidth; tileX < rx - arrowMidWidth; tileX += arrowMidWidth) {
                tabParts[1].draw(g, tileX, ay);
            }
            tabParts[1].draw(g, rx - arrowMidWidth, ay);
        }
        tabParts[2].draw(g, rx, ay);

        // The progress text starts right of the left cap.
        int tx = ax + tabParts[0].getWidth() - tabParts[0].getRefX();
        int ty = ay - tabParts[0].getRefY() + 4;
        smallFont.drawString(g, progressText, tx, ty - 2, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the sliding answer card. */
    private void drawTrack(Graphics g) {
        // Card x offset per phase. Phase 1 comes in from the left until it peeks in by arrowInset.
        // Phase 2 stays parked at -slideTargetX. Phase 3 slides to 0 and phase 5 from 0 back to
        // parked. Other phases leave it in place.
        int ox = phase == 1 ? -(screenWidth - trackX) - slideOffset
                : phase == 3 ? -slideOffset
                : phase == 5 ? slideOffset - slideTargetX
                : phase == 2 ? -slideTargetX : 0;
        Sprite[] frameParts = trackSpritesOn;
        int color = 16777215;
        if (activeSlot == lastSlot) {
            frameParts = trackSpritesOff;
            color = 16777215;
        }

        GameScreen.drawFrame(g, frameParts, trackX + ox, trackY, trackWidth, trackHeight, color,
                false);

        // The card's bounds follow its slide offset.
        int cardLeft = trackX + ox;
        int cardTop = trackY;
        int cardRight = cardLeft + trackWidth;
        int cardBottom = trackY + trackHeight;
        // Shadow strips start a fourteenth of the card size in from its corner.
        int insetX = trackWidth / 14;
        int insetY = trackHeight / 14;

        // card shadow
        g.setClip(panelX, panelY, innerRight,
                panelHeight);
        // Two translucent strips along the right and bottom edges, clipped to the panel, with the
        // lamp sprite closing the corner.
        GameScreen.fadeScreen(g, -1603049641, cardRight, cardTop + insetY + 2, lampOffsetX,
                cardBottom - cardTop - insetY - 2 - lampSprite.getRefY());
        GameScreen.fadeScreen(g, -1603049641, cardLeft + insetX, cardBottom, cardRight - cardLeft - insetX
                - lampSprite.getRefX(), lampOffsetY);

        lampSprite.draw(g, cardRight, cardBottom);

        g.setClip(0, 0, screenWidth, screenHeight);

        // Four lines frame the three answer rows.
        for (int j = 0; j < 4; j++) {
            int ty = rowY + j * rowHeight;
            g.setColor(activeSlot == lastSlot ? 14600828 : 13684944);
            g.drawLine(labelX + ox, ty, labelX + ox + labelWidth, ty);
        }

        // While the card is parked (2, 5) the right button is shown to pull it in; while it is in
        // (3, 4) the left button is shown to send it back.
        boolean showSolve = phase == 3 || phase == 4;
        boolean showHint = phase == 2 || phase == 5;
        Sprite[] buttonSprites = activeSlot == lastSlot ? arrowBtnPressedSprites : arrowBtnSprites;

        if (showHint) {
            buttonSprites[1].draw(g, buttonRightX + ox, buttonY);
        }
        if (showSolve) {
            buttonSprites[0].draw(g, buttonLeftX + ox, buttonY);
        }

        // Help option 2 paints each answer row that is not struck out in its randomSlots colour,
        // looked up by answer index.
        if (dialogOpen && selectedButton == 2 && subState == 4) {
            for (int i = 0; i < 3; i++) {
                if (chosenIndex != lineOrder[i]) {
                    g.setColor(highlightColors[randomSlots[lineOrder[i]]]);
                    g.fillRect(labelX, rowY + i * rowHeight, labelWidth, rowTextOffset);
                }
            }

        } else if (!dialogOpen) {
            // Highlights the cursor row while choosing. In the reveal it blinks every 70 ms during
            // the first half, then holds; the colour tells right from wrong.
            int rowTop = rowY + cursor * rowHeight;

            if (phase == 4) {
                color = 7493509;
                g.setColor(color);
                g.fillRect(labelX, rowTop, labelWidth, rowTextOffset);
            } else if (phase == 6 && (remainingTime < totalTime / 2
                    || ((remainingTime - totalTime / 2) / 70 % 2) == 0)) {
                color = lineOrder[cursor] == 0 ? 4508740 : 14505301;
                g.setColor(color);

                g.fillRect(labelX, rowTop, labelWidth, rowTextOffset);
            }
        }

        // Answer texts are hidden while the question is shown.
        if (phase == 2 || phase == 1) {
            return;
        }

        int idxLine = showingAlt ? levelCount : levelIndex;
        int tx = labelX + ox;
        // In phase 5 the text stops half an inset short.
        int width = labelWidth - (phase == 5 ? arrowInset / 2 : 0);

        // When the card is partly off the left edge, the clip starts at 0 and keeps the same right
        // edge; for example, tx -30 with width 200 clips from 0 to 170.
        int clipX = tx;
        if (clipX < 0) {
            width += tx;
            clipX = 0;
        }

        for (int j = 0; j < 3; j++) {
            String text = lineParts[idxLine][lineOrder[j]];
            int rowTop = rowY + j * rowHeight;

            g.setClip(clipX, rowTop, width, textClipHeight);

            // Only the cursor row uses the hint font, shifted by the label scroll.
            if (phase == 4 && j == cursor && !dialogOpen) {
                hintFont.drawString(g, text, tx
                        + GameScreen.scrollState[3], rowTop, Graphics.TOP | Graphics.LEFT);
            } else {
                smallFont.drawString(g, text, tx, rowTop, Graphics.TOP | Graphics.LEFT);
            }

            // struck-out answer
            if (chosenIndex == lineOrder[j]) {
                g.setColor(0);
                g.drawLine(tx, rowTop + rowTextOffset / 2, tx + strikeWidth, rowTop
                        + rowTextOffset / 2);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /** Resets the round state and the available help options. */
    private void resetLevel() {
        // A new seed each round, taken from the current time, varies the questions, shuffles and
        // effects.
        GameScreen.setSeed(System.currentTimeMillis());

        // Help options carry over between rounds through save slot 2 (1 means available); the
        // tutorial and two-player rounds get all three.
        if (!tutorial && game.entryMode != 2) {
            int[] hintSets = GameScreen.saveData.get(2, game.variant);
            for (int n = 0; n < hintSets.length; n++) {
                buttonEnabled[n] = hintSets[n] == 1;
            }

        } else {
            buttonEnabled[0] = true;
            buttonEnabled[1] = true;
            buttonEnabled[2] = true;
        }

        finished = false;
        quitRequested = false;
        // Allocated once per screen, with one extra entry for the spare question. A second
        // resetLevel keeps the drawn questions.
        if (lineTexts == null) {
            lineTexts = new String[levelCount + 1];
            lineParts = new String[levelCount + 1][3];
            candidateCells = new int[levelCount + 1];
            titleText = Engine.getText((game.variant == 0 ? GameScreen.labelIdsA
                    : GameScreen.labelIdsB)[game.stageIndex]);
            shopTitle = Engine.getText(1048614);
            randomSlots = new int[3];
        }
        showingAlt = false;
        // -1, so the first phase 7 moves to question 0.
        levelIndex = -1;
        cursor = 0;
        score = 0;
        targetScore = starThresholds[difficulty][2];

        // The round restarts the bonus cycle at 1 with a length of 4.
        activeSlot = 1;
        lastSlot = 4;
        // Stored best for this stage, from save slot 1.
        bestScore = GameScreen.saveData.get(1, game.variant)[game.stageIndex];
        game.portraitFrame = 0;
    }

    /**
     * Switches to a new phase.
     *
     * @param state 0 intro, 1 question slides in, 2 question shown, 3 answers slide in, 4 answer selection,
     *              5 back to the question, 6 answer reveal, 7 next question, 9 result, 10 finished
     */
    private void setPhase(int state) {
        // Each case reads phase before it is overwritten at the end, so cases can depend on the
        // phase they leave.
        switch (state) {
        // Intro: hides panel and card, arms the fade-in and restarts the music on the next update.
        case INTRO_PHASE:
            showingBanner = false;
            showingPanel = false;
            softkeyPending = true;
            introTimer = PAUSE_TIME;
            introStep = 0;
            game.portraitFrame = 0;
            break;

        case 1:
            showingBanner = true;
            // Reveals the question over 600 ms per visible line; for example, 3 lines take 1800
            // ms.
            setSlide(100, 600 * visibleLines);
            break;

        case 2:
            showingBanner = true;
            break;

        case 3:
            updateCursorHint();

            showingPanel = true;
            setSlide(screenWidth - trackX, 550);

            // Coming from the parked card, the slide starts arrowInset shorter and with
            // proportionally less time, so the speed matches. For example, 234 px over 550 ms
            // loses 23 ms for a 10 px inset.
            if (phase == 2) {
                slideOffset -= arrowInset;
                remainingTime -= arrowInset * totalTime / slideStart;
            }
            break;

        case 4:
            updateCursorHint();

            showingBanner = false;
            // Tutorial step 1 shows its instruction when the answers first come in.
            if (tutorial && tutorialStep == 1 && pendingAdvance) {
                String text = Engine.getText(1048583);
                game.showPanel(19, 1, text, null);
            }
            break;

        case 5:
            showingBanner = true;

            // Going back to the question completes tutorial step 1.
            if (tutorialStep == 1) {
                pendingAdvance = true;
            }
            setSlide(slideTargetX, 550);
            break;

        case 6: {
            // Banks leftovers from the previous reveal before setting new points. A wrong answer
            // earns nothing and slides for 2400 ms.
            score += pendingPoints;
            pendingPoints = 0;
            int solveTime = 3000;

            if (lineOrder[cursor] != 0 && activeSlot >= 0) {
                solveTime = 2400; // wrong answer
            } else {
                // A right bonus answer earns the first bonusTable row and 4500 ms. A skip earns
                // the second row. Any other right answer earns 10 with 3000 ms.
                if (activeSlot == lastSlot) {
                    pendingPoints = bonusTable[0][difficulty];
                } else if (activeSlot < 0) {
                    pendingPoints = bonusTable[1][difficulty];
                } else {
                    pendingPoints = 10;
                }

                if (activeSlot == lastSlot) {
                    solveTime = 4500;
                }
            }

            // Effect time is 80 percent of the slide; for example, 3000 gives 2400.
            int solveTimeMs = (solveTime << 3) / 10;
            int pokeX = bodyFont.getHeight() * 5 / 2;
            int pokeY = (bodyFont.getHeight() << 1) / 3;
            int pokeW = screenWidth * 3 / 5;
            int pokeH = -bodyFont.getHeight();

            if (lineOrder[cursor] != 0 && activeSlot >= 0) {
                String text = Engine.getText(randomPhraseIdsB[GameScreen.randomInt(randomPhraseIdsB.length)]);
                // A reaction text wider than two thirds of the screen is replaced by a fixed
                // shorter one.
                if (bodyFont.stringWidth(text) > (screenWidth << 1) / 3) {
                    text = Engine.getText(1048609);
                }
                game.setText(text);

                // Wrong answer: a falling effect lasting 1.6 times the effect time, and portrait
                // frame 1.
                game.startDrop(pokeX, (solveTimeMs << 4) / 10);
                game.portraitFrame = 1;
            } else {
                String text;
                if (activeSlot < 0) {
                    text = Engine.getText(1048601);
                } else {
                    text = Engine.getText(randomPhraseIdsA[GameScreen.randomInt(randomPhraseIdsA.length)]);
                    if (bodyFont.stringWidth(text) > (screenWidth << 1) / 3) {
                        text = Engine.getText(1048605);
                    }
                }
                game.setText(text);

                // Right answer effects: a smaller wave for bonus questions, an explosion at slot 1
                // and a plain wave otherwise. Particles scatter except on skips.
                if (activeSlot == lastSlot) {
                    game.startWave((pokeY << 1) / 3, 3);
                } else if (activeSlot >= 0 && activeSlot == 1) {
                    game.startExplode(pokeW, pokeH, solveTimeMs, true);
                } else {
                    game.startWave(pokeY, 2);
                }
                game.portraitFrame = 2;

                if (activeSlot >= 0) {
                    GameScreen.scatterParticles(screenWidth / 3, screenHeight / 2);
                }
            }

            // The reveal uses a 100-step slide, which update and paint read as its timeline.
            setSlide(100, solveTime);
            break;
        }

        case 7: {
            // questionIndex stays levelCount for the spare question.
            int questionIndex = levelCount;
            if (!showingAlt) {
                levelIndex++;
                questionIndex = levelIndex;
            }

            game.portraitFrame = 0;
            cursor = 0;
            // questionIndex is levelCount for the spare question, otherwise the new levelIndex.
            wrapLines(lineTexts[questionIndex], smallFont, listWidthPx, rowHeight, rowCount);
            // Each question picks its own reveal style and, for style 1, its stagger.
            scrollMode = GameScreen.randomInt(3);

            if (scrollMode == 1) {
                int[] deltas = new int[] { 0, 36, 60 };
                scrollDelta = deltas[GameScreen.randomInt(deltas.length)];
            }

            // The card leaves the screen until phase 1 brings it back.
            showingPanel = false;

            // shuffle the answer order
            int i = 0;
            // Shuffle by rejection: draws until each of the three indexes appears once.
            fillNegative(lineOrder, -1);
            while (i < 3) {
                int cx = GameScreen.randomInt(3);
                if (!contains(lineOrder, cx)) {
                    lineOrder[i] = cx;
                    i++;
                }
            }

            // Clears the strike-out, which only lasts for one question.
            strikeWidth = 0;
            chosenIndex = -1;

            updateCursorHint();

            // The tutorial shows a step label with the number; other rounds show "n / count".
            progressText = "";
            if (tutorial) {
                progressText += Engine.getText(983151) + " " + (levelIndex + 1);
            } else {
                progressText += "" + (levelIndex + 1) + " / " + levelCount;
            }
            counterWidth = smallFont.stringWidth(progressText);
            break;
        }

        case 9: {
            // Results: the music starts and the count-up resets. Quiz rounds skip the count-up.
            Engine.playMusic(655360, 1);
            game.portraitFrame = 0;
            // Stars come from the final score; for example, at difficulty 1, a score of 120 gives
            // 2.
            starsEarned = starsFor(score);
            int[] levelsScores = GameScreen.saveData.get(1, game.variant);

            meterFill = 0;
            endFill = 0;
            displayScore = 0;
            lastTier = -1;
            pendingMessageId = -1;
            if (game.entryMode != 1) {
                inTimedRound = true;
            }

            // Save updates happen only in normal play.
            if (game.entryMode == 0) {
                // A new best stores the score and recomputes the total of all positive stage
                // scores from index 1 into slot 5, except on stage 0.
                if (bestScore < score) {
                    levelsScores[game.stageIndex] = score;
                    bestScore = score;

                    int sum = 0;
                    for (int j = 1; j < levelsScores.length; j++) {
                        if (levelsScores[j] > 0) {
                            sum += levelsScores[j];
                        }
                    }

                    if (stageIndex != 0) {
                        GameScreen.saveData.get(5, game.variant)[0] = sum;
                    }

                    // With at least one star, slot 22 of a variant is flagged when stage 3
                    // (variant 0) or stage 5 (other variants) ends before elapsedTicks reaches
                    // 120000 or 180000 respectively.
                    if (starsEarned > 0) {
                        if (game.variant == 0) {
                            if (GameScreen.elapsedTicks < 2 * 60 * 1000
                                    && game.stageIndex == 3) {
                                GameScreen.saveData.get(22, 0)[0] = 1;
                            }
                        } else if (GameScreen.elapsedTicks < 3 * 60 * 1000
                                && game.stageIndex == 5) {
                            GameScreen.saveData.get(22, 1)[0] = 1;
                        }
                    }
                }

                int[] playerStars = GameScreen.saveData.get(20, game.variant);

                // When the next stage has fewer than two stars and no score, a message is queued;
                // which one depends on whether this round reached two stars.
                if (game.stageIndex < 14 && playerStars[game.stageIndex + 1] < 2
                        && levelsScores[game.stageIndex + 1] < 0) {
                    if (starsEarned >= 2) {
                        pendingMessageId = 1048616;
                    } else {
                        pendingMessageId = 1048617;
                    }
                }

                // The saved stars only ever go up.
                if (starsEarned > playerStars[game.stageIndex]) {
                    playerStars[game.stageIndex] = starsEarned;
                    GameScreen.saveDirty = true;
                }

                if (stageIndex != 0) {
                    // With stage 14 scored, slot 4 just records this stage. Otherwise, reaching
                    // the next stage's levelGoals entry opens it in slot 9; for example, a score
                    // of 120 meets 113 for stage 6.
                    if (levelsScores[14] >= 0) {
                        GameScreen.saveData.get(4, game.variant)[0] = game.stageIndex;
                    } else if (game.stageIndex < 14
                            && score >= levelGoals[game.stageIndex + 1]
                            && levelsScores[game.stageIndex + 1] < 0) {
                        GameScreen.saveData.get(9, game.variant)[0] = game.stageIndex + 1;
                        GameScreen.saveData.get(4, game.variant)[0] = game.stageIndex;
                    }
                }
            }

            // Picks the result texts per mode and feeds their widths into the scroll arrays.
            if (game.entryMode == 2) {
                topLabel = Engine.getText(983052) + " " + 1;
                bottomLabel = Engine.getText(983052) + " " + 2;
                if (game.player1Score == game.player2Score) {
                    bottomLine = Engine.getText(983057);
                } else {
                    String pick = game.player1Score > game.player2Score ? "1" : "2";
                    bottomLine = Engine.getText(983055);
                    bottomLine = Engine.formatText(bottomLine, new String[] { pick });
                }
            } else if (game.entryMode == 1) {
                int rightX = rightEdgeX;
                topLabel = Engine.getText(983047);
                bottomLabel = Engine.getText(983048);

                bottomLine = Engine.getText(983043);
                // The quiz bottom line scrolls in the space left of the portrait frame.
                int x = rightX + (-labelXs[1] - 8);
                topXs[0] = x;
                topXs[1] = bodyFont.stringWidth(bottomLine);
            } else {
                // Result text chosen by stars, 0 to 3.
                int[] resultTextIds = { 1048612, 1048613, 1048610, 1048611 };
                bottomLine = Engine.getText(resultTextIds[starsEarned]);
            }
            bottomXs[0] = rightEdgeX;
            bottomXs[1] = smallFont.stringWidth(bottomLine);
            break;
        }

        case 10:
            // Marks the round finished. In normal play it queues the score when above 0, grants
            // reward 0 from two stars and reward 3 at three stars.
            showingPanel = false;
            showingBanner = false;
            finished = true;
            if (!tutorial && game.entryMode == 0) {
                if (score > 0) {
                    game.scoreSubmitPending = true;
                    game.score = score;
                }

                if (starsEarned >= 2 && !tutorial) {
                    game.unlockReward(0);
                }
                if (starsEarned == 3) {
                    game.unlockReward(3);
                }
            }
            break;

        default:
            break;
        }

        // Every change refreshes the soft keys on the next update. The intro sets them at once.
        phase = state;
        needsSync = true;
        if (phase == INTRO_PHASE) {
            updateSoftKeys();
            needsSync = false;
        }
    }

    /** Returns the stars earned for the given score. */
    private int starsFor(int value) {
        // The thresholds rise by tier, so the first one met from the top gives the count.
        if (value >= starThresholds[difficulty][2]) {
            return 3;
        }
        if (value >= starThresholds[difficulty][1]) {
            return 2;
        }
        if (value >= starThresholds[difficulty][0]) {
            return 1;
        }
        return 0;
    }

    /** Starts a slide animation. */
    private void setSlide(int offset, int duration) {
        // The offset falls from offset to 0 over duration milliseconds while introStep is 2.
        remainingTime = duration;
        this.totalTime = duration;
        slideOffset = offset;
        slideStart = offset;
    }

    /** Ends the slide animation. */
    private void resetSlide() {
        // Jumps the slide to its end. update keeps subtracting time, so the offset goes on below
        // zero, which phase 1 relies on to finish the peek-in.
        remainingTime = 0;
        slideOffset = 0;
    }

    /** Checks whether arr contains the given value. */
    private static boolean contains(int[] arr, int val) {
        // Linear scan, returning on the first match.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == val) {
                return true;
            }
        }
        return false;
    }

    /** Fills the array with -1. */
    private static void fillNegative(int[] arr, int val) {
        // Writes -1 into every slot; callers use -1 as the empty marker.
        for (int k = 0; k < arr.length; k++) {
            arr[k] = -1;
        }
    }

    /**
     * Splits a text string into wrapped lines fitting within a specified width.
     * Updates object fields with the wrapped lines, their count, and scroll state.
     */
    private void wrapLines(String text, BitmapFont font, int width, int lineHeight, int maxLines) {
        // Keeps the text and font, so load stage 9 can rewrap with the final width.
        wrapText = text;
        wrappedLines = TextPanel.wrapText(text, font, width);

        // When the text overflows, one row is kept for the scroll arrows. For example, 7 lines in
        // 5 rows gives 4 visible lines and a scroll range of 3 lines.
        hasMoreLines = wrappedLines.length > maxLines;
        int avail = maxLines;
        if (hasMoreLines) {
            avail--;
        }

        maxVisibleLines = avail;
        wrapFont = font;

        this.lineHeight = lineHeight;
        visibleLines = Math.min(maxVisibleLines, wrappedLines.length);

        textWrapWidth = width;
        // Block height is the visible line steps plus one font height, the area each line's clip
        // may cover.
        lineBlockHeight = lineHeight * (visibleLines - 1) + wrapFont.getHeight();
        scrollOffset = 0;
        scrollRange = (wrappedLines.length - maxVisibleLines) * lineHeight;
        scrollPercent = 0;
    }

    /**
     * Draws the question text revealed up to the given percent, using the current
     * reveal mode (line by line, sweep, or fade), plus the scroll arrows.
     */
    private void drawScrollList(Graphics g, int x, int y, int percent, int offsetX) {
        // Records the clamped percent, which gates the scroll keys and arrows.
        int prog = Math.max(0, Math.min(100, percent));
        scrollPercent = prog;
        String[] lines = wrappedLines;

        // Text moves down half a line when the up arrow needs room.
        int lineY = y + (hasMoreLines ? (lineHeight / 2) - 1 : 0);
        int drawY = lineY - scrollOffset;
        g.setClip(listX, listY, listWidthPx, rowHeight * rowCount);

        if (scrollMode == 0) {
            // reveal the lines one after another
            int vpos = prog * lines.length;
            int dcam = vpos / 100;
            int ppcam = vpos % 100;
            for (int i = 0; i < lines.length; i++) {
                if (i <= dcam) {
                    int width = textWrapWidth;
                    int height = lineBlockHeight;
                    if (i == dcam) {
                        height += rowHeight;
                        width = (ppcam * width) / 100;
                    }
                    g.setClip(x, lineY, width, Math.min(lineBlockHeight, height));
                    wrapFont.drawString(g, lines[i], x, drawY, Graphics.TOP
                            | Graphics.LEFT);
                }
                drawY += lineHeight;
            }
        } else if (scrollMode != 0) {
            for (int i = 0; i < lines.length; i++) {
                int width = textWrapWidth;
                if (scrollMode == 1 && prog < 100) {
                    width = listWidthPx * (prog - scrollDelta * i / 4) / (100 - scrollDelta);
                }
                g.setClip(x, lineY, width, lineBlockHeight);
                wrapFont.drawString(g, lines[i], x, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += lineHeight;
            }
            // Mode 2 draws all text and covers it with a layer in the panel colour that fades out;
            // for example, 40 percent leaves alpha 153.
            if (scrollMode == 2 && prog < 100) {
                int color = activeSlot == lastSlot ? 16776175 : 15000804;
                int alpha = 255 - prog * 255 / 100;
                GameScreen.fadeScreen(g, (alpha << 24) + color, x, lineY, listWidthPx, lines.length * lineBlockHeight);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // Scroll arrows appear only after the full reveal and only in a direction that still has
        // room.
        if (scrollPercent == 100 && hasMoreLines) {
            Sprite[] buttonSprites = (activeSlot == lastSlot) ? arrowBtnPressedSprites : arrowBtnSprites;

            if (scrollOffset < scrollRange) {
                buttonSprites[3].draw(g, midX, lineY + lineBlockHeight + 1);
            }

            if (scrollOffset > 0) {
                buttonSprites[2].draw(g, midX, lineY - scrollArrowOffset - 1);
            }
        }
    }

    /** Draws the background scene: sky, clouds, birds, ground and the character. */
    private void drawScene(Graphics g) {
        // Sky gradient colours per stage, then the fixed grass band, then the ground below it.
        int skyTop = skyTopColors[stageIndex];
        int skyBottom = skyBottomColors[stageIndex];

        GameScreen.fillGradient(g, 0, 0, screenWidth, horizonY, skyTop, skyBottom, 4);
        GameScreen.fillGradient(g, 0, horizonY, screenWidth, skyBandHeight,
                2465724, 8512923, 2);
        GameScreen.fillGradient(g, 0, groundY, screenWidth, screenHeight - groundY,
                16504707, 15111978, 4);

        int cloudBaseX = screenWidth >> 1;
        int cloudBaseY = (horizonY - cloudHeight) >> 1;

        // Clouds in use are drawn from their fixed-point positions, offset from the upper middle.
        for (int i = 0; i < cloudMax; i++) {
            if (cloudState[i][0] > -1) {
                cloudSprites[cloudState[i][0]].draw(g, cloudBaseX + cloudState[i][1] >> 10, cloudBaseY + cloudState[i][2]);
            }
        }

        // The ground sprite is clipped to the band so it cannot cover the sky or the ground
        // gradient.
        g.setClip(0, horizonY, screenWidth, skyBandHeight - 2);
        groundSprite.draw(g, screenWidth / 2, horizonY);

        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 3; i++) {
            // Each bird shows only on some laps: bird 0 every 5th, bird 1 every 3rd, bird 2 every
            // 8th.
            if (sceneLaps[i] % (birdIntervals[i] + 1) != 0) {
                continue;
            }

            // Bird 2 appears only from stage 3 on, with a trail of six half-width bands.
            if (i == 2) {
                if (stageIndex < 3) {
                    continue;
                }
                // fading trail behind the third bird
                int bx = sceneX[i];
                int by = sceneY[i];
                int[] bands = new int[] { -1325400065, 1895825407, 1090519039, 553648127, 318767103, 184549375 };

                int bandWidth = sceneWidths[i] / 2;
                for (int k = 0; k < bands.length; k++) {
                    GameScreen.fadeScreen(g, bands[k], bx, by, bandWidth, 1);
                    bx += bandWidth;
                }
            }

            birdSprites[i].draw(g, sceneX[i], sceneY[i]);
        }

        for (int i = 0; i < skySprites.length; i++) {
            skySprites[i].draw(g, 0, groundY);
        }

        // The portrait stands in the corner during the intro, the bonus message and the tutorial
        // end; otherwise it stands beside the panel.
        if (phase == INTRO_PHASE || messageShown || phase == 10 && tutorial) {
            game.drawPortrait(g, 0, screenHeight);
        } else {
            game.drawPortrait(g, scrollX, scrollY);
        }
    }

    /** Initializes the clouds animation parameters. */
    private void initClouds(int w, int h) {
        // Stores the cloud area, then fills each slot with a probability of cloudChance in 10.
        areaWidth = w;
        areaHeight = h;
        cloudDir = 1;
        cloudState = new int[cloudMax][4];
        for (int i = 0; i < cloudMax; i++) {
            if (GameScreen.randomInt(10) < cloudChance) {
                spawnCloud(i);
                // Initial clouds start anywhere across the area instead of at the edge.
                cloudState[i][1] = (GameScreen.randomInt(areaWidth) << 10);
            } else {
                cloudState[i][0] = -1;
            }
        }
    }

    /** Starts a new cloud in the given slot. */
    private void spawnCloud(int i) {
        // Picks a random cloud sprite for the slot.
        cloudState[i][0] = GameScreen.randomInt(cloudCount);

        // Spawns at the edge it drifts away from: direction 1 gives x 0, moved left by the sprite
        // width so it starts just off screen; direction -1 gives the full width.
        cloudState[i][1] = ((areaWidth >> 1) - (areaWidth >> 1) * (cloudDir > 0 ? 1 : -1)) << 10;
        if (cloudState[i][1] == 0) {
            cloudState[i][1] -= cloudSprites[cloudState[i][0]]
                    .getWidth() << 10;
        }

        // Height offset within half the area height either side of the cloud base.
        cloudState[i][2] = GameScreen.randomInt(areaHeight) - (areaHeight >> 1);

        int speed = 1 + GameScreen.randomInt(3);

        // Speed 1 to 3 tenths of a pixel per update in fixed point; for example, 2 gives 204,
        // about 0.2 px.
        cloudState[i][3] = (cloudDir * speed << 10) / 10;
    }

    /** Updates the clouds animation parameters. */
    private void updateClouds() {
        for (int i = 0; i < cloudMax; i++) {
            if (cloudState[i][0] > -1) {
                cloudState[i][1] += cloudState[i][3];

                int px = cloudState[i][1] >> 10;

                // A cloud is freed once it is a full sprite width past either side.
                if (px + cloudOffsets[cloudState[i][0]] < 0 || px - cloudOffsets[cloudState[i][0]] > areaWidth) {
                    cloudState[i][0] = -1;
                }
            }
        }

        // With a chance of cloudChance in 10 per update, every free slot respawns.
        if (GameScreen.randomInt(10) < cloudChance) {
            for (int i = 0; i < cloudMax; i++) {
                if (cloudState[i][0] == -1) {
                    spawnCloud(i);
                }
            }
        }
    }

    /** Ends the help dialog and checks for tutorial progress. */
    private void endDialog() {
        dialogOpen = false;
        // Option 1 skips the soft key refresh here, because its setPhase(7) requests one itself.
        needsSync = (selectedButton != 1 || dialogExitRequested);
        // In the tutorial, the hint appears when exactly one option has been used.
        if (tutorial) {
            int remaining = 0;
            for (int i = 0; i < buttonEnabled.length; i++) {
                if (!buttonEnabled[i]) {
                    remaining++;
                }
            }

            if (remaining == 1) {
                String text = Engine.getText(1048584);
                game.showPanel(19, 1, text, null);
            }
        }
        // Refreshes the label scroll, since a strike-out may have changed the cursor row.
        updateCursorHint();
    }

    /** Draws the help dialog on the screen. */
    private void drawDialog(Graphics g) {

        // The box is centred horizontally and on its fixed-point y vertically.
        int x = (screenWidth - boxWidth) >> 1;
        int y = (boxYFixed >> 10) - (boxHeight >> 1);

        GameScreen.drawFrame(g, wheelSprites, x, y, boxWidth,
                boxHeight, 15000804, false);

        // While open or dropping away, the selected option's label is drawn near the box bottom,
        // clipped to the padding and shifted by its scroll.
        if (subState == 2 || subState == 3) {
            g.setClip(x + boxPadding, y, boxWidth - (boxPadding << 1),
                    boxHeight);
            int tx = x + boxPadding + GameScreen.scrollState[3];
            int ty = y + boxHeight - bodyFont.getHeight();
            ty -= bodyFont.getHeight() >> 1;
            bodyFont.drawString(g, dialogLabels[selectedButton], tx, ty,
                    Graphics.TOP | Graphics.LEFT);
        }

        // The button row sits one padding below the top, measured from the highlight's reference
        // point.
        int oy = y + (dialogSprites[4].getRefY()
                + boxPadding);
        int slotX = x + (boxPadding >> 1);

        for (int i = 0; i < 3; i++) {
            int px = slotX + (boxPadding + dialogSprites[0].getRefX());

            // The highlight behind the selected button is shown only while the dialog takes input.
            if (i == selectedButton && subState == 2) {
                dialogSprites[i + 3].draw(g, px, oy);
            }

            if (buttonEnabled[i]) {
                dialogSprites[i].draw(g, px, oy);
            } else {
                dialogSprites[i + 6].draw(g, px, oy);
            }
            // Each slot advances by the button width plus one padding.
            slotX = px + (dialogSprites[0].getWidth() - dialogSprites[0]
                    .getRefX());
        }
    }
}
