/*
 * Runs two mini-games that share one set of static sprites, screen sizes and a tiled background: a
 * static spinning ring and an abstract grid puzzle whose subclasses supply the content. The ring
 * is set up by initRing and started by checkStart. advanceRing then drives it each frame through
 * waiting, speeding up, slowing down and result phases, and paintRing draws it. It ends by setting
 * ringFinished and leaves the stopped slot's type and level in targetIndex and targetLevel. The
 * grid side is a state machine in setState and tick that runs attempts through the subclass hooks,
 * then trophy panels and a result panel, while keyEvent moves a cursor over up to 16 cells and
 * answers the panels. loadSprites must run with game set before either part lays out or paints,
 * and releaseSprites frees the same sprites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static members hold the ring game and the sprites and sizes shared by every instance, and
 * instance members hold one grid puzzle. mode is static, so the most recently constructed puzzle
 * sets it for all of them.
 */
public abstract class DialPuzzleScreen {
    /**
     * Set to 1 by advanceRing once the result display has run out; initRing resets it to 0.
     */
    public static int ringFinished;
    /**
     * Shared host screen; loadSprites, initRing and the constructor all read it, so it must be set
     * before any of them.
     */
    public static GameScreen game;
    // slot angles in degrees, fixed point with 10 fractional bits
    private static int[] angles = new int[10];
    /**
     * Ring speed in the angles' fixed point per 1000 units of dt: 614400 is 600 degrees and 51200
     * is 50 degrees per 1000 units.
     */
    private static int spinSpeed;
    /**
     * Per-slot piece type; initRing gives all ten slots the current stage's screen type.
     */
    private static int[] slotColors = new int[10];
    /**
     * Per-slot level: 0, 1, 2 repeating for slots 0 to 8, and 3 for slot 9, which draws no piece.
     */
    private static int[] slotIndex = new int[10];
    /**
     * Sector fill colour, taken from colorTable at type * 3 + level, or entry 9 for slot 9.
     */
    private static int[] slotDrawColors = new int[10];
    /**
     * Holds the stage's screen type until the spin stops, then the type of the slot under the
     * hand; paintRing uses it to pick the heading text.
     */
    public static int targetIndex;
    /**
     * Level of the slot under the hand when the spin stops; the result text shows it one-based.
     */
    public static int targetLevel;
    private static String message;
    private static Sprite[] pieceSprites;
    private static Sprite centerSprite;
    private static Sprite handSprite;
    private static Sprite topLeftSprite;
    private static Sprite topRightSprite;
    private static Sprite pointerSprite;
    /**
     * Height of the taller corner sprite; paintRing keeps the ring below this band when the board
     * is tall enough.
     */
    private static int cornerHeight;
    private static final int[] pieceIds = new int[]{2818067, 2818066, 2818065};
    /**
     * Three colours per piece type for types 0 to 2, then entry 9 for the slot without a piece.
     */
    private static final int[] colorTable = new int[]{13433684, 9817406, 6920986, 16139937, 10815064, 13899640, 5823999, 3518414, 552327, 2832450};
    /**
     * Ring phase: 0 waits for start, 1 speeds up, 2 slows down and looks for a stop, 3 shows the
     * result.
     */
    private static int phase;
    /**
     * Countdown in dt units: in phase 0 it only drives the blinking start prompt, and in phase 3
     * it times the result display and its fade.
     */
    private static int timeLeft;
    private static int[] messageIds = new int[]{1048630, 1048631, 1048632};
    /**
     * Puzzle variant. Mode 0 turns on scrolling and the level heading, and mode 1 lowers the grid
     * by 10 pixels. It must be 0 to 2 for the array lookups in setState.
     */
    private static int mode;
    /**
     * Set after the first intro panel (state 4) and never cleared, so later rounds of the same
     * instance skip straight to state 5.
     */
    private boolean pauseShown;
    private static final int[] cellIds = new int[]{2752604, 2752605, 2752606, 2752607, 2752608, 2818048, 2818049, 2818050};
    private static Sprite[] cellSprites;
    private static Sprite tickSprite;
    private static Sprite cellFlagSprite;
    private static Sprite crackSprite;
    private static final int[] arrowIds = new int[]{2818062, 2818061, 2818060, 2818063};
    private static Sprite[] arrowSprites;
    private static Sprite pinSprite;
    private static Sprite topSprite;
    private static Sprite midSprite;
    private static Sprite bottomSprite;
    private static Sprite hintSprite;
    private static Sprite cursorSprite;
    /**
     * Digit sprite width; paint uses a quarter of it as the overlap and drop between parts of the
     * attempt counter.
     */
    private static int cursorWidth;
    public static Sprite bonusSprite;
    private static final int[] bonusIds = new int[]{2752585, 2752584, 2752583};
    private static int topWidth;
    private static int topHeight;
    private static int midHeight;
    private static int bottomHeight;
    /**
     * Set by keyEvent when the player accepts a right answer or takes command 66669 on the result
     * screen.
     */
    public boolean finished;
    /**
     * Cell centre coordinates indexed [row][col], filled for a full 4 by 4 grid by layoutGrid; y
     * is stored before scrollY is taken off.
     */
    protected int[][] cellX;
    protected int[][] cellY;
    /**
     * cellImage, cellState and cellTimer are indexed col + row * cols, so rows and cols must each
     * stay at most 4 to match the position arrays.
     */
    protected int[] cellImage;
    /**
     * Cell state: 0 draws the plain cell, 5 adds a crack for a while, 1 shows the flag sprite, 2
     * to 4 are flip animations, and 7 is hidden and skipped by the cursor.
     */
    protected int[] cellState;
    /**
     * Ticks left in an animated cell state; advanceCellStates moves the cell on when this reaches
     * 0.
     */
    protected int[] cellTimer;
    protected static int screenWidth;
    protected static int boardHeight;
    private static int screenHeight;
    private int cellWidth;
    protected int cellHeight;
    protected int originX;
    private int originY;
    protected int stepX;
    private int stepY;
    /**
     * Cursor position; keyEvent keeps it inside rows and cols.
     */
    protected int row;
    protected int col;
    protected int rows;
    protected int cols;
    /**
     * While set, the cursor cannot move, and paintBoard draws no pin, no arrows and no selected
     * frame.
     */
    protected boolean inputLocked;
    /**
     * Blocks row changes and hides the up and down arrows.
     */
    protected boolean lockVertical;
    /**
     * Attempts in the current round; state 0 resets it and state 2 increments it.
     */
    protected int attempts = 0;
    /**
     * Once attempts equals this, the next positive choice ends the round.
     */
    protected int maxAttempts = 2;
    protected int kind;
    protected int state;
    /**
     * Outcome of the last finished round: true when pickChoice returned 1 on the deciding attempt.
     */
    private boolean lastAnswerRight;
    /**
     * Top band kept for the heading, 1.4 font heights tall; scrolling keeps the selected row below
     * it.
     */
    protected int headerHeight;
    /**
     * Vertical scroll taken off every cell y when painting; tick moves it 6 pixels at a time.
     */
    private int scrollY;
    protected boolean scrolling;
    /**
     * Only when set do states 1 and 3 arm the 1000-unit timer.
     */
    protected boolean timed;
    private int timer;
    /**
     * Save record 2 for this variant, read once at construction; its entry at mode picks which
     * message set states 4 and 8 use.
     */
    private int[] saveSlots;
    private static final int[] levelMessageIds = new int[]{1048633, 1048634, 1048635, 1048636, 1048637, 1048638};
    protected int level;
    /**
     * While set, tick advances the host's text animation.
     */
    protected static boolean messageShown;

    /**
     * Lays the ten 36-degree sectors around the circle from a random start and resets speed,
     * countdown and phase. Example: start 350 puts slot 1 at (350 + 36) % 360 = 26 degrees, stored
     * as 26 << 10 = 26624.
     */
    public static void initRing() {
        targetIndex = GameScreen.screenTypes[game.stageIndex];
        ringFinished = 0;
        int start = GameScreen.randomInt(360);
        for (int i = 0; i < 10; ++i) {
            DialPuzzleScreen.angles[i] = (start + i * 36) % 360;
            DialPuzzleScreen.angles[i] <<= 10;
            DialPuzzleScreen.slotColors[i] = GameScreen.screenTypes[game.stageIndex];
            if (i == 9) {
                DialPuzzleScreen.slotIndex[i] = 3;
                DialPuzzleScreen.slotDrawColors[i] = DialPuzzleScreen.colorTable[i];
                continue;
            }
            DialPuzzleScreen.slotIndex[i] = i % 3;
            DialPuzzleScreen.slotDrawColors[i] = DialPuzzleScreen.colorTable[DialPuzzleScreen.slotColors[i] * 3 + DialPuzzleScreen.slotIndex[i]];
        }
        spinSpeed = 0;
        timeLeft = 2000;
        phase = 0;
    }

    /**
     * Acts only in phase 0, so a second press does nothing. Switching to phase 1 begins the
     * speed-up in advanceRing and swaps the soft keys for command 9.
     */
    public static void checkStart(int key, int type) {
        if (phase == 0) {
            int action = 0;
            if (type == 0) {
                action = Engine.getGameAction(key);
            }
            // A type 3 command with id 1 also starts the spin.
            if (action == Canvas.KEY_NUM5 || type == 3 && key == 1) {
                phase = 1;
                Engine.playMusic(655361, 1);
                Engine.clearSoftKeys();
                Engine.setSoftKey(9, 3);
            }
        }
    }

    /**
     * Re-adds the soft keys for the current phase. Phase 0 falls through into the next case and so
     * gets commands 1 and 9, phases 1 and 2 get command 9 only, and phase 3 gets none.
     */
    public static void restorePhase() {
        switch (DialPuzzleScreen.phase) {
            case 0:
                Engine.setSoftKey(1, 0);
            case 1:
            case 2:
                Engine.setSoftKey(9, 0);
                break;
        }
    }

    /**
     * Called every frame with the elapsed time. Angles move only in phases 1 and 2, and the switch
     * afterwards changes speed or timers, so a new speed first moves the ring on the next call.
     */
    public static void advanceRing(int dt) {
        boolean inZone = false;
        if (phase == 1 || phase == 2) {
            // Example: at 614400 with dt 50, each slot moves 30720, which is 30 degrees.
            int advance = DialPuzzleScreen.spinSpeed * dt / 1000;
            for (int i = 0; i < 10; ++i) {
                // Wraps at 360 << 10.
                DialPuzzleScreen.angles[i] = (DialPuzzleScreen.angles[i] + advance) % 368640;
                // Adding 18 gives a sector edge, where paintRing draws a pointer. inZone is set
                // when any edge lies within 5 degrees of 300, the hand's angle, and the hand frame
                // is then reset to 0.
                int deg = (DialPuzzleScreen.angles[i] >> 10) + 18;
                if (300 < deg - 5 || 300 > deg + 5) continue;
                inZone = true;
            }
        }
        if (inZone) {
            DialPuzzleScreen.handSprite.setFrame(0);
        }
        switch (phase) {
            case 0: {
                DialPuzzleScreen.timeLeft -= dt;
                break;
            }
            case 1: {
                // Adds 20 degrees per second on each call whatever dt is, so full speed is reached
                // after 30 calls.
                DialPuzzleScreen.spinSpeed += 20480;
                if (DialPuzzleScreen.spinSpeed >= 614400) {
                    DialPuzzleScreen.spinSpeed = 614400;
                    phase = 2;
                }
                DialPuzzleScreen.handSprite.animate(dt);
                break;
            }
            case 2: {
                // Slows by 6 degrees per second per call. From 614400 it takes 92 calls to reach
                // the 51200 floor, and after that the ring crawls until a slot stops.
                DialPuzzleScreen.spinSpeed -= 6144;
                DialPuzzleScreen.handSprite.animate(dt);
                if (DialPuzzleScreen.spinSpeed <= 51200) {
                    DialPuzzleScreen.spinSpeed = 51200;
                    int delta = 0;
                    for (int i = 0; i < 10; ++i) {
                        int deg = DialPuzzleScreen.angles[i] >> 10;
                        // Only a slot whose centre lies from 90 up to 99 degrees stops the ring;
                        // with 36-degree spacing at most one slot fits this window.
                        if (deg < 90 || deg >= 100) continue;
                        Engine.stopSounds();
                        phase = 3;
                        DialPuzzleScreen.timeLeft = 2800;
                        // After the snap, slot i sits at 90 degrees and slot i + 6 at 90 + 6 *
                        // 36 = 306. Its arc 288..324 then covers 300 degrees, where the hand is
                        // drawn (-60 in paintRing), so the target is the slot under the hand.
                        int target = (i + 6) % 10;
                        DialPuzzleScreen.targetIndex = DialPuzzleScreen.slotColors[target];
                        DialPuzzleScreen.targetLevel = DialPuzzleScreen.slotIndex[target];
                        DialPuzzleScreen.message = Engine.getText(1048647);
                        DialPuzzleScreen.message = Engine.formatText(DialPuzzleScreen.message, new String[]{"" + (DialPuzzleScreen.targetLevel + 1)});
                        game.setText(DialPuzzleScreen.message);
                        int mx = Engine.getScreenWidth();
                        int my = Engine.getScreenHeight() + GameScreen.font.getHeight();
                        game.startExplode(mx, my, 2000, false);
                        // snap the winning slot to 90 degrees
                        delta = 92160 - DialPuzzleScreen.angles[i];
                    }
                    // delta stays 0 while no slot is in the window, so the ring keeps turning at
                    // the floor speed. Example: a winning slot at 95 degrees (97280) gives delta
                    // -5120, turning every slot back by 5 degrees.
                    if (delta != 0) {
                        for (int i = 0; i < 10; ++i) {
                            DialPuzzleScreen.angles[i] += delta;
                        }
                    }
                }
                break;
            }
            case 3: {
                DialPuzzleScreen.handSprite.setFrame(0);
                game.updateText(dt);
                DialPuzzleScreen.timeLeft -= dt;
                if (DialPuzzleScreen.timeLeft >= 0) break;
                // Once the 2800 ms display runs out, ringFinished is set to 1, and again on every later
                // call, since phase stays 3.
                DialPuzzleScreen.ringFinished = 1;
            }
        }
    }

    /**
     * Draws three one-pixel circles at radii outerR + 3, + 2 and + 1, coloured 0, half and all of
     * the way from colorIn to colorOut. Each circle is drawn three times with one-pixel x and y
     * offsets to thicken the line. Example: a red channel going from 0 to 100 gives 0, 50 and 100.
     */
    private static void drawGlowRing(Graphics g, int cx, int cy, int outerR, int width, int colorIn, int colorOut) {
        int r0 = colorIn >> 16 & 0xFF;
        int g0 = colorIn >> 8 & 0xFF;
        int b0 = colorIn & 0xFF;
        int dr = (colorOut >> 16 & 0xFF) - r0;
        int dg = (colorOut >> 8 & 0xFF) - g0;
        int db = (colorOut & 0xFF) - b0;
        for (int i = 0; i < 3; ++i) {
            g.setColor(r0 + i * dr / 2, g0 + i * dg / 2, b0 + i * db / 2);
            int r = outerR - i + 3;
            g.drawArc(cx - r, cy - r, r << 1, r << 1, 0, 360);
            g.drawArc(cx - r + 1, cy - r, r << 1, r << 1, 0, 360);
            g.drawArc(cx - r, cy - r + 1, r << 1, r << 1, 0, 360);
        }
    }

    /**
     * Refreshes the shared screen sizes first, because paintBackground and the layout below read
     * them.
     */
    public static void paintRing(Graphics g) {
        DialPuzzleScreen.screenHeight = Engine.getScreenHeight();
        DialPuzzleScreen.screenWidth = Engine.getScreenWidth();
        DialPuzzleScreen.boardHeight = Engine.getScreenHeight() - Engine.getSoftKeyHeight();
        DialPuzzleScreen.paintBackground(g);
        int cx = DialPuzzleScreen.screenWidth >> 1;
        int cy = DialPuzzleScreen.screenHeight >> 1;
        // The radius is 38 percent of the smaller of the width and the board height less one more
        // soft-key height. Example: 240 by 320 with a 20-pixel soft-key bar gives boardHeight 300
        // and radius min(240, 280) * 38 / 100 = 91.
        int outerR = Math.min(DialPuzzleScreen.screenWidth, DialPuzzleScreen.boardHeight - Engine.getSoftKeyHeight()) * 38 / 100;
        // If the board fits the ring with a 6-pixel margin plus the corner band, the centre moves
        // halfway between cornerHeight and boardHeight. Example: boardHeight 300, radius 91 and
        // cornerHeight 40 give 300 > 194 + 40, so cy = 170.
        if (DialPuzzleScreen.boardHeight > (outerR + 6 << 1) + DialPuzzleScreen.cornerHeight) {
            cy = DialPuzzleScreen.boardHeight + DialPuzzleScreen.cornerHeight >> 1;
        }
        String ringText = Engine.getText(DialPuzzleScreen.messageIds[DialPuzzleScreen.targetIndex]);
        int msgX = Engine.getScreenWidth() >> 1;
        int msgY = GameScreen.font.getHeight() >> 2;
        GameScreen.font.drawString(g, ringText, msgX, msgY, Graphics.TOP | Graphics.HCENTER);
        DialPuzzleScreen.drawGlowRing(g, cx, cy, outerR, 3, 10204616, 6056566);
        DialPuzzleScreen.drawGlowRing(g, cx, cy, outerR + 3, 3, 6056566, 10204616);
        for (int i = 0; i < 10; ++i) {
            int c = DialPuzzleScreen.angles[i] >> 10;
            g.setColor(DialPuzzleScreen.slotDrawColors[i]);
            // Each sector spans 36 degrees centred on the slot angle; Graphics arcs count degrees
            // anticlockwise from three o'clock.
            g.fillArc(cx - outerR, cy - outerR, outerR << 1, outerR << 1, c - 18, 36);
            // Slot 9 gets only its colour, and the others draw their piece at three quarters of
            // the radius.
            if (i < 9) {
                int r = outerR * 3 / 4;
                int px = cx + DialPuzzleScreen.offsetX(r, c);
                int py = cy + DialPuzzleScreen.offsetY(r, c);
                DialPuzzleScreen.pieceSprites[DialPuzzleScreen.slotColors[i]].draw(g, px, py);
            }
        }
        DialPuzzleScreen.centerSprite.draw(g, cx, cy);
        DialPuzzleScreen.topLeftSprite.draw(g, 0, 0);
        DialPuzzleScreen.topRightSprite.draw(g, DialPuzzleScreen.screenWidth, 0);
        for (int i = 0; i < 10; ++i) {
            int pr = outerR + 3;
            // Pointers sit on the sector edges, just outside the rim.
            int panel = (DialPuzzleScreen.angles[i] >> 10) + 18;
            int bx = cx + DialPuzzleScreen.offsetX(pr, panel);
            int by = cy + DialPuzzleScreen.offsetY(pr, panel);
            DialPuzzleScreen.pointerSprite.draw(g, bx, by);
        }
        int handX = cx + DialPuzzleScreen.offsetX(outerR, -60);
        int handY = cy + DialPuzzleScreen.offsetY(outerR, -60);
        handX += DialPuzzleScreen.handSprite.getWidth() >> 1;
        DialPuzzleScreen.handSprite.draw(g, handX, handY);
        // The prompt shows while timeLeft / 500 is even, so it blinks every 500 units of
        // countdown.
        if (phase == 0 && DialPuzzleScreen.timeLeft / 500 % 2 == 0) {
            String start = Engine.getText(1048628);
            GameScreen.font.drawString(g, start, Engine.getScreenWidth() >> 1, Engine.getScreenHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (phase == 3) {
            game.drawText(g, DialPuzzleScreen.screenWidth >> 1, DialPuzzleScreen.boardHeight >> 1);
            // During the last 800 units of the result display, the fade runs from 0 to 800 of 800.
            if (DialPuzzleScreen.timeLeft < 800) {
                game.fade(g, 800 - DialPuzzleScreen.timeLeft, 800, false);
            }
        }
    }

    // angles are mapped to a 256-step table
    private static int offsetX(int r, int c) {
        // Scales r by the table value and shifts right 10 bits. Example: 90 degrees maps to step
        // 90 * 255 / 360 = 63.
        return r * GameScreen.cos(c * 255 / 360) >> 10;
    }

    /**
     * Negated because screen y grows downward while arc angles grow anticlockwise.
     */
    private static int offsetY(int r, int c) {
        return -(r * GameScreen.sin(c * 255 / 360) >> 10);
    }

    /**
     * Calls setState(0) before returning, which runs layoutGrid, layoutCells, onLoad and onRetry.
     * These subclass methods therefore run before the subclass constructor body and its field
     * initialisers. loadSprites and game must be ready before construction.
     */
    protected DialPuzzleScreen(int kind, int mode) {
        this.kind = kind;
        DialPuzzleScreen.mode = mode;
        this.row = 0;
        this.col = 0;
        this.rows = 1;
        this.cols = 1;
        this.cellX = new int[4][4];
        this.cellY = new int[4][4];
        this.cellImage = new int[16];
        this.cellState = new int[16];
        this.cellTimer = new int[16];
        this.finished = false;
        this.lastAnswerRight = false;
        this.setState(0);
        this.saveSlots = GameScreen.saveData.get(2, game.variant);
    }

    /**
     * Lays out a 4 by 4 grid of cell centres sized from the first cell sprite. Spare space is
     * spread into five gaps, each capped at half a cell, and layoutCells runs last.
     */
    protected final void layoutGrid() {
        DialPuzzleScreen.screenHeight = Engine.getScreenHeight();
        DialPuzzleScreen.screenWidth = Engine.getScreenWidth();
        DialPuzzleScreen.boardHeight = DialPuzzleScreen.screenHeight - Engine.getSoftKeyHeight();
        this.headerHeight = GameScreen.font.getHeight() * 14 / 10;
        this.cellWidth = DialPuzzleScreen.cellSprites[0].getWidth();
        this.cellHeight = DialPuzzleScreen.cellSprites[0].getHeight();
        int usableW = DialPuzzleScreen.screenWidth - 4 * this.cellWidth;
        // Example: width 240 and 40-pixel cells leave 80 pixels, so gapX = min(16, 20) = 16 and
        // stepX = 56.
        int gapX = Math.min(usableW / 5, this.cellWidth >> 1);
        int usableH = DialPuzzleScreen.boardHeight - 4 * this.cellHeight - this.headerHeight;
        int gapY = Math.min(usableH / 5, this.cellHeight >> 1);
        // Rows are kept at least one pixel further apart than the down arrow sprite is tall.
        gapY = Math.max(gapY, DialPuzzleScreen.arrowSprites[3].getHeight() + 1);
        this.stepX = this.cellWidth + gapX;
        this.stepY = this.cellHeight + gapY;
        // Centres the four columns, then adds half a cell because the positions are centres.
        // Continuing the example, (240 - 224 + 16) >> 1 = 16, plus 20 gives 36, so the columns sit
        // at 36, 92, 148 and 204 with 16-pixel margins.
        this.originX = (DialPuzzleScreen.screenWidth - (this.stepX << 2) + gapX >> 1) + (this.cellWidth >> 1);
        this.originY = (DialPuzzleScreen.boardHeight - (this.stepY << 2) + gapY >> 1) + (this.cellHeight >> 1);
        // Mode 0 clamps the first row's centre to the header band and turns on scrolling for grids
        // taller than the board.
        if (DialPuzzleScreen.mode == 0) {
            if (this.originY < this.headerHeight) {
                this.originY = this.headerHeight;
            }
            this.scrolling = true;
        }
        this.scrollY = 0;
        for (int j = 0; j < 4; ++j) {
            for (int k = 0; k < 4; ++k) {
                this.cellX[j][k] = k * this.stepX + this.originX;
                this.cellY[j][k] = j * this.stepY + this.originY;
                // Mode 1 lowers every cell by 10 pixels.
                if (DialPuzzleScreen.mode != 1) continue;
                this.cellY[j][k] += 10;
            }
        }
        this.layoutCells();
    }

    /**
     * Must run with game set before layoutGrid or any painting. bonusSprite follows the screen
     * type of the stage that is current when this runs.
     */
    public static void loadSprites() {
        DialPuzzleScreen.pieceSprites = GameScreen.loadImages(DialPuzzleScreen.pieceIds);
        DialPuzzleScreen.centerSprite = GameScreen.loadImage(2818069);
        DialPuzzleScreen.handSprite = GameScreen.loadImage(2818068);
        DialPuzzleScreen.handSprite.setAnimation(0, 1, false);
        DialPuzzleScreen.topLeftSprite = GameScreen.loadImage(2818072);
        DialPuzzleScreen.topRightSprite = GameScreen.loadImage(2818070);
        DialPuzzleScreen.pointerSprite = GameScreen.loadImage(2818071);
        // cornerHeight decides in paintRing whether the ring is moved below the corners.
        DialPuzzleScreen.cornerHeight = Math.max(DialPuzzleScreen.topLeftSprite.getHeight(), DialPuzzleScreen.topRightSprite.getHeight());
        GameScreen.optionsOpen = false;
        DialPuzzleScreen.topSprite = GameScreen.loadImage(2818056);
        DialPuzzleScreen.midSprite = GameScreen.loadImage(2818058);
        DialPuzzleScreen.bottomSprite = GameScreen.loadImage(2818057);
        DialPuzzleScreen.topWidth = DialPuzzleScreen.topSprite.getWidth();
        DialPuzzleScreen.topHeight = DialPuzzleScreen.topSprite.getHeight();
        DialPuzzleScreen.midHeight = DialPuzzleScreen.midSprite.getHeight();
        DialPuzzleScreen.bottomHeight = DialPuzzleScreen.bottomSprite.getHeight();
        DialPuzzleScreen.cellSprites = GameScreen.loadImages(DialPuzzleScreen.cellIds);
        DialPuzzleScreen.tickSprite = GameScreen.loadImage(2818053);
        DialPuzzleScreen.cellFlagSprite = GameScreen.loadImage(2818052);
        DialPuzzleScreen.crackSprite = GameScreen.loadImage(2818054);
        DialPuzzleScreen.pinSprite = GameScreen.loadImage(2818059);
        DialPuzzleScreen.arrowSprites = GameScreen.loadImages(DialPuzzleScreen.arrowIds);
        DialPuzzleScreen.hintSprite = GameScreen.loadImage(2818064);
        DialPuzzleScreen.bonusSprite = GameScreen.loadImage(bonusIds[GameScreen.screenTypes[game.stageIndex]]);
        DialPuzzleScreen.cursorSprite = GameScreen.loadImage(2752520);
        DialPuzzleScreen.cursorSprite.setFrame(0);
        DialPuzzleScreen.cursorWidth = DialPuzzleScreen.cursorSprite.getWidth();
        game.loadPortrait(0);
    }

    /**
     * Frees what loadSprites loaded, and also clears the ring message and the host text.
     */
    public static void releaseSprites() {
        GameScreen.unloadImages(DialPuzzleScreen.pieceSprites);
        GameScreen.unloadImage(DialPuzzleScreen.centerSprite);
        GameScreen.unloadImage(DialPuzzleScreen.handSprite);
        GameScreen.unloadImage(DialPuzzleScreen.topLeftSprite);
        GameScreen.unloadImage(DialPuzzleScreen.topRightSprite);
        GameScreen.unloadImage(DialPuzzleScreen.pointerSprite);
        DialPuzzleScreen.message = null;
        GameScreen.unloadImage(DialPuzzleScreen.topSprite);
        GameScreen.unloadImage(DialPuzzleScreen.midSprite);
        GameScreen.unloadImage(DialPuzzleScreen.bottomSprite);
        GameScreen.unloadImages(DialPuzzleScreen.cellSprites);
        GameScreen.unloadImage(DialPuzzleScreen.tickSprite);
        GameScreen.unloadImage(DialPuzzleScreen.cellFlagSprite);
        GameScreen.unloadImage(DialPuzzleScreen.crackSprite);
        GameScreen.unloadImage(DialPuzzleScreen.pinSprite);
        GameScreen.unloadImages(DialPuzzleScreen.arrowSprites);
        GameScreen.unloadImage(DialPuzzleScreen.hintSprite);
        GameScreen.unloadImage(DialPuzzleScreen.bonusSprite);
        GameScreen.unloadImage(DialPuzzleScreen.cursorSprite);
        game.unloadPortrait();
        game.clearText();
    }

    /**
     * Called by setState(0) after layoutGrid, once per round.
     */
    protected abstract void onLoad();

    /**
     * Called at the start of every attempt (state 2).
     */
    protected abstract void onRetry();

    /**
     * Polled each tick in state 5; true moves on to state 6.
     */
    protected abstract boolean isKeyDone(int dt);

    /**
     * Polled each tick in state 6; true moves on to state 7.
     */
    protected abstract boolean isTimeUp(int dt);

    /**
     * Polled each tick in state 7. A value of 0 or less keeps waiting. 1 ends the round as right
     * on the last attempt and otherwise starts another attempt, and 2 ends the round as wrong.
     */
    protected abstract int pickChoice(int dt);

    /**
     * Called by keyEvent when select is pressed in state 6.
     */
    protected abstract void onCancel();

    /**
     * Drawn by paint in every state except 8.
     */
    protected abstract void paintContent(Graphics g);

    /**
     * Called at the end of layoutGrid, after cellX and cellY are filled.
     */
    protected abstract void layoutCells();

    /**
     * Rebuilds the soft keys for the current state, after every state change and every cursor
     * move. In state 6, mode 0 offers command 0 only while the selected cell is in state 1.
     */
    public final void playStateSound() {
        Engine.clearSoftKeys();
        switch (this.state) {
            case 8: {
                if (this.lastAnswerRight) {
                    Engine.setSoftKey(66670, 1);
                    break;
                }
                Engine.setSoftKey(66668, 1);
                Engine.setSoftKey(66669, 3);
                break;
            }
            case 4: {
                Engine.setSoftKey(1, 1);
                break;
            }
            case 6: {
                boolean offerCommand = true;
                if (DialPuzzleScreen.mode == 0 && this.cellState[this.col + this.row * this.cols] != 1) {
                    offerCommand = false;
                }
                if (offerCommand) {
                    Engine.setSoftKey(0, 1);
                }
                Engine.setSoftKey(9, 3);
                break;
            }
            default: {
                Engine.setSoftKey(9, 3);
            }
        }
    }

    /**
     * On the result screen (state 8), a select after a right answer records the win and finishes.
     * Otherwise a select or command 66668 restarts from state 0, command 66669 finishes, and any
     * other key is ignored. State 9 ignores all input.
     */
    public final void keyEvent(int key, int type) {
        int action = 0;
        int col0 = this.col;
        int row0 = this.row;
        if (type == 0) {
            action = Engine.getGameAction(key);
        }
        // Type 3 carries command ids, and 1, 66670 and 0 are ones playStateSound adds.
        boolean select = action == Canvas.KEY_NUM5 || type == 3 && (key == 1 || key == 66670 || key == 0);
        if (this.state == 8) {
            if (this.lastAnswerRight && select) {
                // Marks the stage's screen type as done in save record 2.
                int[] slots = GameScreen.saveData.get(2, game.variant);
                slots[GameScreen.screenTypes[game.stageIndex]] = 1;
                this.finished = true;
                return;
            }
            if (!select && key != 66668) {
                if (key == 66669) {
                    this.finished = true;
                }
                return;
            } else {
                this.setState(0);
                Engine.playMusic(589824, 1);
                return;
            }
        }
        if (this.state == 9) {
            return;
        }
        // Here key 1 counts for any event type. In state 4 it dismisses the intro panel, and in
        // state 6 it calls onCancel.
        if (select || key == 1) {
            if (this.state == 4) {
                this.setState(5);
                return;
            }
            if (this.state == 6) {
                this.onCancel();
            }
        }
        // '8' and '2' change rows; '4' and '6' change columns.
        if (action == Canvas.KEY_NUM8 && !this.lockVertical && !this.inputLocked) {
            if (this.row < this.rows - 1) {
                ++this.row;
            }
        } else if (action == Canvas.KEY_NUM2 && !this.lockVertical && !this.inputLocked) {
            if (this.row > 0) {
                --this.row;
            }
        } else if (action == Canvas.KEY_NUM4 && !this.inputLocked) {
            // Steps left and skips hidden cells (state 7) in the current row. After cols steps
            // without finding one, it returns to the start. Example: cols 4, col 2, cells 1 and 0
            // hidden: the column runs 1, 0, 0, 0 and then goes back to 2.
            int n = 0;
            int start = this.col;
            do {
                if (this.col > 0) {
                    --this.col;
                }
                if (++n < this.cols) continue;
                this.col = start;
                break;
            } while (this.cellState[this.col + this.row * this.cols] == 7);
        } else if (action == Canvas.KEY_NUM6 && !this.inputLocked) {
            // The same search rightwards, stopping at the last column.
            int n = 0;
            int start = this.col;
            do {
                if (this.col < this.cols - 1) {
                    ++this.col;
                }
                if (++n < this.cols) continue;
                this.col = start;
                break;
            } while (this.cellState[this.col + this.row * this.cols] == 7);
        }
        // Only a real move refreshes the soft keys, since state 6 ties them to the selected cell.
        if (col0 != this.col || row0 != this.row) {
            this.playStateSound();
        }
    }

    /**
     * Requests a new cell state and inserts a flip when a cell goes between states 0 or 5 and
     * states 1 or 7. A flip lasts twice the tick sprite's frame count in ticks. A flip towards 1
     * or 7 passes through state 2, and advanceCellStates turns that into 1 when the timer runs
     * out.
     */
    protected final void setCellState(int idx, int next) {
        int period = DialPuzzleScreen.tickSprite.getFrameCount() << 1;
        if ((this.cellState[idx] == 0 || this.cellState[idx] == 5) && (next == 1 || next == 7)) {
            this.cellState[idx] = 2;
            this.cellTimer[idx] = period;
            return;
        }
        if ((this.cellState[idx] == 1 || this.cellState[idx] == 7) && (next == 0 || next == 5)) {
            // Leaving 1 or 7 goes through state 4 on the way to 5 and through state 3 on the way
            // to 0.
            this.cellState[idx] = next == 5 ? 4 : 3;
            this.cellTimer[idx] = period;
            return;
        }
        // Any other request is set at once, and a direct 5 gets the 12-tick crack timer.
        this.cellState[idx] = next;
        if (next == 5) {
            this.cellTimer[idx] = 12;
        }
    }

    /**
     * Called once per tick. It decrements each positive timer and acts only on the tick the timer
     * reaches 0, so a timer of 0 means no pending change. State 3 ends at 0, 4 becomes 5 with 12
     * more ticks, 2 becomes 1, and 5 becomes 0.
     */
    private void advanceCellStates() {
        for (int i = 0; i < this.cellTimer.length; ++i) {
            if (this.cellTimer[i] <= 0 || --this.cellTimer[i] != 0) continue;
            if (this.cellState[i] == 3) {
                this.cellState[i] = 0;
                continue;
            }
            if (this.cellState[i] == 4) {
                this.cellState[i] = 5;
                this.cellTimer[i] = 12;
                continue;
            }
            if (this.cellState[i] == 2) {
                this.cellState[i] = 1;
                continue;
            }
            if (this.cellState[i] != 5) continue;
            this.cellState[i] = 0;
        }
    }

    /**
     * Draws the pin, every cell that is not hidden, then the move arrows at the selected cell, all
     * with scrollY taken off the y values.
     */
    protected final void paintBoard(Graphics g) {
        int csx = this.cellX[this.row][this.col];
        int csy = this.cellY[this.row][this.col] - this.scrollY;
        if (!this.inputLocked) {
            DialPuzzleScreen.pinSprite.draw(g, csx, csy);
        }
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                boolean sel = c == this.col && r == this.row && !this.inputLocked;
                int ind = c + r * this.cols;
                int img = this.cellImage[ind];
                int st = this.cellState[ind];
                int timer = this.cellTimer[ind];
                int sx = this.cellX[r][c];
                int sy = this.cellY[r][c] - this.scrollY;
                if (st == 7) continue;
                // State 1 draws the flag sprite in place of the cell image.
                if (st == 1) {
                    DialPuzzleScreen.cellSprites[img].setFrame(sel ? 1 : 0);
                    DialPuzzleScreen.cellFlagSprite.draw(g, sx, sy);
                    continue;
                }
                if (st == 2 || st == 3 || st == 4) {
                    // flip animation: first half shows the tick sprite, second half the cell
                    int period = DialPuzzleScreen.tickSprite.getFrameCount() << 1;
                    // Example with 4 tick frames and period 8: a state 3 cell just set has timer 8
                    // and phase 0, so tick frame 0 shows, and the cell image returns once the
                    // timer falls to 4. State 2 runs the other way, showing the cell image first
                    // and tick frames 3 down to 1 at the end.
                    int flipPhase = st == 2 ? timer : period - timer;
                    if (flipPhase < period >> 1) {
                        DialPuzzleScreen.tickSprite.setFrame(flipPhase);
                        DialPuzzleScreen.tickSprite.draw(g, sx, sy);
                        continue;
                    }
                    DialPuzzleScreen.cellSprites[img].draw(g, sx, sy);
                    continue;
                }
                if (st == 5) {
                    DialPuzzleScreen.cellSprites[img].setFrame(sel ? 1 : 0);
                    DialPuzzleScreen.cellSprites[img].draw(g, sx, sy);
                    DialPuzzleScreen.crackSprite.draw(g, sx, sy);
                    continue;
                }
                DialPuzzleScreen.cellSprites[img].setFrame(sel ? 1 : 0);
                DialPuzzleScreen.cellSprites[img].draw(g, sx, sy);
            }
        }
        if (!this.inputLocked) {
            g.setColor(65280);
            // The arrows stop at the last row whose first cell is not hidden and at the last
            // column of row 0 that is not hidden, not at rows and cols.
            int effRows = this.rows - 1;
            while (effRows > 0 && this.cellState[effRows * this.cols] == 7) {
                --effRows;
            }
            ++effRows;
            int effCols = this.cols - 1;
            while (effCols > 0 && this.cellState[effCols] == 7) {
                --effCols;
            }
            ++effCols;
            if (this.col > 0) {
                DialPuzzleScreen.arrowSprites[0].draw(g, csx, csy);
            }
            if (this.col < effCols - 1) {
                DialPuzzleScreen.arrowSprites[1].draw(g, csx, csy);
            }
            if (!this.lockVertical) {
                if (this.row > 0) {
                    DialPuzzleScreen.arrowSprites[2].draw(g, csx, csy);
                }
                if (this.row < effRows - 1) {
                    DialPuzzleScreen.arrowSprites[3].draw(g, csx, csy);
                }
            }
        }
    }

    /**
     * Matches the music that setState(8) starts; every other state uses the music started in state
     * 4 and on restart.
     */
    public final int getMusicId() {
        return this.state == 8 ? 655360 : 589824;
    }

    /**
     * Advances the puzzle one frame: the state switch runs first, then scrolling, the message
     * animation and the cell timers.
     */
    public final void tick(int dt) {
        switch (this.state) {
            case 3:
            case 1: {
                // When timed is false the timer is never re-armed, so these states pass as soon as
                // it is at or below 0.
                this.timer -= dt;
                if (this.timer > 0) break;
                // State 1 starts another attempt. State 3 shows the intro panel once per instance
                // and afterwards goes straight to waiting for isKeyDone.
                if (this.state == 1) {
                    this.setState(2);
                    break;
                }
                if (!this.pauseShown) {
                    this.setState(4);
                    this.pauseShown = true;
                    break;
                }
                this.setState(5);
                break;
            }
            case 5: {
                if (!this.isKeyDone(dt)) break;
                this.setState(6);
                break;
            }
            case 6: {
                if (!this.isTimeUp(dt)) break;
                this.setState(7);
                break;
            }
            case 7: {
                int choice = this.pickChoice(dt);
                if (choice <= 0) break;
                // Example with maxAttempts 2: choice 1 on attempt 1 goes back to state 1 for
                // attempt 2, where choice 1 ends the round as right. Choice 2 ends the round as
                // wrong on any attempt.
                if (this.attempts == this.maxAttempts || choice == 2) {
                    this.lastAnswerRight = choice == 1;
                    this.setState(9);
                    break;
                }
                this.setState(1);
                break;
            }
            case 9: {
                // Each tick in state 9 asks for the next unlock and shows its trophy panel. Only
                // when none is left, shown by a negative result, does the result screen follow.
                int trophy = GameScreen.saveData.nextUnlock(-100, game.variant);
                if (trophy < 0) {
                    this.setState(8);
                    break;
                }
                game.showPanel(23, 1, Engine.getText(983071) + "\\n" + Engine.getText(GameScreen.trophyNameIds[trophy]), GameScreen.loadImage(GameScreen.trophyImageIds[GameScreen.trophyIcons[game.variant][trophy]]));
            }
        }
        // Scrolls 6 pixels per tick until the selected row's cell lies between the header and the
        // bottom of the board.
        if (this.scrolling) {
            if (this.cellY[this.row][0] + (this.cellHeight >> 1) - this.scrollY > DialPuzzleScreen.boardHeight) {
                this.scrollY += 6;
            }
            if (this.cellY[this.row][0] - (this.cellHeight >> 1) - this.scrollY < this.headerHeight) {
                this.scrollY -= 6;
            }
        }
        if (DialPuzzleScreen.messageShown) {
            game.updateText(dt);
        }
        this.advanceCellStates();
    }

    /**
     * In state 8 only the background is drawn, plus the portrait after a wrong answer. Otherwise
     * the subclass content is drawn, with a heading while game.visible is false.
     */
    public final void paint(Graphics g) {
        DialPuzzleScreen.paintBackground(g);
        if (this.state == 8) {
            if (!this.lastAnswerRight) {
                game.drawPortrait(g, 0, DialPuzzleScreen.screenHeight);
            }
        } else {
            this.paintContent(g);
            if (!game.visible) {
                if (DialPuzzleScreen.mode == 0) {
                    int lx = this.cellX[0][0] - (this.cellWidth >> 1);
                    String label = Engine.getText(1048645);
                    int ly = Math.max(GameScreen.font.getHeight(), DialPuzzleScreen.cursorSprite.getHeight());
                    GameScreen.font.drawString(g, label, lx, ly, Graphics.BOTTOM | Graphics.LEFT);
                    lx += GameScreen.font.stringWidth(label) + DialPuzzleScreen.cursorSprite.getWidth();
                    // The level is shown one-based.
                    GameScreen.drawNumber(g, DialPuzzleScreen.cursorSprite, lx, ly - (DialPuzzleScreen.cursorSprite.getHeight() >> 1), this.level + 1, 0, true);
                } else {
                    // Draws attempts, a separator and maxAttempts after the hint icon. Each part
                    // overlaps the previous one by a quarter of a digit width and sits a quarter
                    // lower, giving a stepped layout.
                    int overlap = -DialPuzzleScreen.cursorWidth / 4;
                    int oh = DialPuzzleScreen.cursorWidth / 4;
                    int lx = 0;
                    int ly = 0;
                    DialPuzzleScreen.hintSprite.draw(g, lx, ly);
                    lx += DialPuzzleScreen.hintSprite.getWidth() * 14 / 10;
                    ly += DialPuzzleScreen.hintSprite.getHeight() * 6 / 10;
                    lx += GameScreen.drawNumber(g, DialPuzzleScreen.cursorSprite, lx, ly, this.attempts, 0, true) + overlap;
                    lx += GameScreen.drawSeparator(g, DialPuzzleScreen.cursorSprite, lx, ly += oh) + overlap;
                    GameScreen.drawNumber(g, DialPuzzleScreen.cursorSprite, lx, ly + oh, this.maxAttempts, 0, true);
                }
            }
        }
        if (this.state == 4) {
            game.drawPortrait(g, 0, DialPuzzleScreen.screenHeight);
        }
        // Fades only in modes other than 0 or on the first attempt, and only while the timer runs
        // or in state 2. Progress goes from 0 to 1000 as the timer drops; states 1 and 2 use the
        // normal direction and the other states the inverted one.
        if ((DialPuzzleScreen.mode != 0 || this.attempts <= 1) && (this.timer > 0 || this.state == 2)) {
            boolean invert = this.state != 1 && this.state != 2;
            game.fade(g, 1000 - this.timer, 1000, invert);
        }
        // Leaves an empty clip, so later drawing with this Graphics is discarded until the clip is
        // reset.
        g.setClip(0, 0, 0, 0);
    }

    /**
     * Sets the state and runs its entry actions; states 0 and 2 chain on into 2 and then 3.
     * playStateSound runs as each nested call returns, by which time state holds the final value,
     * so the soft keys match state 3. Example: setState(0) resets attempts to 0, lays out and
     * loads, then state 2 makes attempts 1 and state 3 arms the timer.
     */
    private void setState(int st) {
        switch (this.state = st) {
            case 0: {
                this.attempts = 0;
                this.layoutGrid();
                this.onLoad();
                this.setState(2);
                break;
            }
            case 1: 
            case 3: {
                if (!this.timed) break;
                this.timer = 1000;
                break;
            }
            case 2: {
                ++this.attempts;
                this.onRetry();
                this.setState(3);
                break;
            }
            case 4: {
                Engine.playMusic(589824, 1);
                int panelKind = 10 + DialPuzzleScreen.mode;
                // messageOffset picks the later three messages when saveSlots[mode] is 1.
                int messageOffset = this.saveSlots[DialPuzzleScreen.mode] == 1 ? 3 : 0;
                String msg = Engine.getText(levelMessageIds[DialPuzzleScreen.mode + messageOffset]);
                if (DialPuzzleScreen.mode == 0) {
                    msg = Engine.formatText(msg, new String[]{"" + (this.level + 1)});
                }
                game.showPanel(panelKind, 0, msg, null);
                break;
            }
            case 8: {
                Engine.playMusic(655360, 1);
                if (!this.lastAnswerRight) {
                    game.showPanel(13, 0, Engine.getText(1048641), null);
                    break;
                }
                // mode picks one of three option names, so it must be 0 to 2 here.
                String optionName = "\\n\\n" + Engine.getText(new int[]{983144, 983145, 983146}[DialPuzzleScreen.mode]);
                String outcome = this.saveSlots[DialPuzzleScreen.mode] == 1 ? Engine.getText(1048640) : Engine.getText(1048639);
                game.showPanel(14, 1, outcome + optionName, null);
                // Indexing needs stageIndex + 1 within record 1. When that entry is negative,
                // record 9 stores the next stage.
                if (GameScreen.saveData.get(1, game.variant)[game.stageIndex + 1] < 0) {
                    GameScreen.saveData.get(9, game.variant)[0] = game.stageIndex + 1;
                }
                GameScreen.saveData.get(4, game.variant)[0] = game.stageIndex;
            }
        }
        this.playStateSound();
    }

    /**
     * Tiles the screen in columns topWidth wide: the top sprite at y 0, middle sprites from
     * topHeight down to bottomHeight above the screen bottom, and the bottom sprite at y
     * screenHeight. It reads the shared sizes set by paintRing or layoutGrid. topWidth and
     * midHeight must be positive for the loops to end.
     */
    private static void paintBackground(Graphics g) {
        for (int x = 0; x < DialPuzzleScreen.screenWidth; x += DialPuzzleScreen.topWidth) {
            int y = 0;
            DialPuzzleScreen.topSprite.draw(g, x, 0);
            for (y = DialPuzzleScreen.topHeight; y < DialPuzzleScreen.screenHeight - DialPuzzleScreen.bottomHeight; y += DialPuzzleScreen.midHeight) {
                DialPuzzleScreen.midSprite.draw(g, x, y);
            }
            DialPuzzleScreen.bottomSprite.draw(g, x, DialPuzzleScreen.screenHeight);
        }
    }

    /**
     * Starts the host text animation and sets messageShown so tick keeps it moving. It uses a wave
     * when flash is set; otherwise an explode from x 120 below the screen in mode 0, or a drop in
     * the other modes.
     */
    protected static void showMessage(String text, boolean flash) {
        int h = GameScreen.font.getHeight();
        game.setText(text);
        if (flash) {
            game.startWave(h >> 1, 2);
        } else if (DialPuzzleScreen.mode == 0) {
            int my = Engine.getScreenHeight() + h;
            game.startExplode(120, my, 2000, false);
        } else {
            game.startDrop(h * 12 / 10, 1000);
        }
        messageShown = true;
    }

    /**
     * Only draws the text; the animation advances in tick while messageShown is set.
     */
    protected static void paintMessage(Graphics g, int x, int y) {
        game.drawText(g, x, y);
    }

    /**
     * Clears the text and stops tick from updating it.
     */
    protected static void hideMessage() {
        game.clearText();
        messageShown = false;
    }
}
