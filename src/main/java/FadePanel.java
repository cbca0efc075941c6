import javax.microedition.lcdui.Graphics;

/**
 * The puzzle of stage colour 2 (mode 2): the cards are shown face up, then turned face down one
 * at a time in a random order; the player picks the card that turned last. Higher levels deal
 * more cards and turn them faster.
 */
public final class FadePanel extends CardPuzzle {
    // Rows and columns of the grid, and ms between two cards turning down, for levels 0..3.
    private static final int[] ROWS = new int[]{2, 3, 3, 3};
    /**
     * Indexed by level 0 to 3. The largest grid, 3 by 4, fits the 16 entries of order and the
     * base's 4 by 4 cells.
     */
    private static final int[] COLS = new int[]{3, 3, 4, 4};
    private static final int[] TURN_MS = new int[]{1000, 800, 600, 400};
    // How long the cards stay face up before the first turns, in ms.
    private static final int SHOW_MS = 1500;
    // Text ids: the prompt while the cards show, and the question of the player's turn.
    private static final int WATCH_TEXT = 1966110;
    private static final int LAST_TEXT = 1966113;
    // None of the fields below has an initialiser: the base constructor runs onLoad and onRetry
    // before initialisers would run, and they would then undo what those set.
    // The cells in the order they turn face down, and how many have turned.
    private int[] order;
    private int turned;
    // 0 turn the cards up, 1 show them, 2 turn them down, 3 name the question, 4 the player's
    // turn; target is the cell that turned last.
    private int phase;
    private int wait;

    public FadePanel(int level) {
        super(level, 2);
    }

    protected void onLoad() {
        level = kind;
        rows = ROWS[kind];
        cols = COLS[kind];
        maxAttempts = 3;
        timed = true;
        // Allocated once, at the size of the full 4 by 4 grid, and reused when onLoad runs again.
        if (order == null) {
            order = new int[16];
        }
    }

    /**
     * Deals random pictures face down and draws the order they will turn in.
     */
    protected void onRetry() {
        int n = rows * cols;
        for (int i = 0; i < n; ++i) {
            cellImage[i] = GameScreen.randomInt(8);
            // State 1 is face down; phase 0 turns every card up.
            cellState[i] = 1;
            cellTimer[i] = 0;
            order[i] = i;
        }
        // Fisher–Yates shuffle over the n cells in use.
        for (int i = n - 1; i > 0; --i) {
            int j = GameScreen.randomInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        target = order[n - 1];
        row = 0;
        col = 0;
        inputLocked = true;
        picked = -1;
        phase = 0;
        hideMessage();
    }

    protected boolean isKeyDone(int dt) {
        int n = rows * cols;
        if (phase == 2) {
            // One card starts turning each TURN_MS, whether or not the one before has finished.
            wait -= dt;
            if (wait > 0) {
                return false;
            }
            setCellState(order[turned], 1);
            // Adding rather than setting carries a late frame's overshoot over: 30 ms late, the
            // next card turns 30 ms sooner. The first card turns on the first frame of this phase,
            // since phase 1 leaves wait at or below 0.
            wait += TURN_MS[level];
            if (++turned == n) {
                // Phase 3 has no branch of its own: it falls through to the question once the last
                // card has finished turning.
                phase = 3;
            }
            return false;
        }
        // The other steps wait until no card is turning.
        if (turning()) {
            return false;
        }
        if (phase == 0) {
            for (int i = 0; i < n; ++i) {
                setCellState(i, 0);
            }
            showMessage(Engine.getText(WATCH_TEXT), true);
            wait = SHOW_MS;
            phase = 1;
            return false;
        }
        if (phase == 1) {
            wait -= dt;
            if (wait > 0) {
                return false;
            }
            turned = 0;
            phase = 2;
            return false;
        }
        showMessage(Engine.getText(LAST_TEXT), true);
        inputLocked = false;
        phase = 4;
        return true;
    }

    /**
     * Picks the card under the cursor, once an attempt.
     */
    protected void onCancel() {
        if (picked < 0) {
            // Row-major cell index: row 1, column 2 of a 3-column grid is 5. A pick ends the turn
            // through isTimeUp.
            picked = col + row * cols;
            inputLocked = true;
        }
    }

    protected void paintContent(Graphics g) {
        paintBoard(g);
        // With headerHeight 20, cellY[0][0] 100 and cellHeight 40, the message sits at y = (20 +
        // 100 - 20) >> 1 = 50.
        if (messageShown) {
            // Centred between the header and the grid.
            paintMessage(g, screenWidth >> 1, headerHeight + cellY[0][0] - (cellHeight >> 1) >> 1);
        }
    }

    /**
     * Centres the rows and columns in use where the base centres all four.
     */
    protected void layoutCells() {
        // Shift by half the unused columns and rows: 3 columns of 4 move right by half a step. All
        // 16 cells move, used or not; the row step is the gap between the first two rows.
        int dx = (4 - COLS[kind]) * stepX >> 1;
        int dy = (4 - ROWS[kind]) * (cellY[1][0] - cellY[0][0]) >> 1;
        for (int j = 0; j < 4; ++j) {
            for (int k = 0; k < 4; ++k) {
                cellX[j][k] += dx;
                cellY[j][k] += dy;
            }
        }
    }
}
