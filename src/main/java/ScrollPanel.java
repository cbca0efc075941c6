import javax.microedition.lcdui.Graphics;

/**
 * The puzzle of stage colour 0 (mode 0): the cards are shown face up, then turned face down, and
 * a picture is named; the player picks the card that shows it. Higher levels deal more rows and
 * cards. The grid may run past the board: the base then scrolls it to the selected row.
 */
public final class ScrollPanel extends CardPuzzle {
    // Rows and columns of the grid for levels 0..3.
    private static final int[] ROWS = new int[]{2, 3, 3, 4};
    private static final int[] COLS = new int[]{3, 3, 4, 4};
    // How long the cards stay face up, in ms, for levels 0..3.
    private static final int[] SHOW_MS = new int[]{3000, 4000, 5000, 6000};
    // Text ids: the prompt while the cards show, the named picture, and the first picture name.
    private static final int WATCH_TEXT = 1966110;
    private static final int FIND_TEXT = 1966111;
    private static final int NAME_TEXT = 1966114;
    // None of the fields below has an initialiser: the base constructor runs onLoad and onRetry
    // before initialisers would run, and they would then undo what those set.
    // 0 turn the cards up, 1 show them, 2 turn them down, 3 the player's turn; target is the
    // cell of the named picture.
    private int phase;
    private int wait;

    public ScrollPanel(int level) {
        super(level, 0);
    }

    protected void onLoad() {
        // kind indexes the level tables, so it must be 0 to 3.
        level = kind;
        rows = ROWS[kind];
        cols = COLS[kind];
        maxAttempts = 2;
        timed = true;
    }

    /**
     * Deals the eight pictures once each; past eight cards, the rest repeat any picture but the
     * target's, so the named picture lies on one card only. All cards start face down.
     */
    protected void onRetry() {
        // Up to 16 cards at level 3; the cell arrays must hold that many.
        int n = rows * cols;
        int[] pictures = new int[8];
        for (int i = 0; i < 8; ++i) {
            pictures[i] = i;
        }
        shuffle(pictures, 8);
        // pictures[0] is the target's, and the repeats come from pictures[1..7].
        for (int i = 0; i < n; ++i) {
            // Example, level 1: nine cards, pictures[0..7] once each and one repeat.
            cellImage[i] = i < 8 ? pictures[i] : pictures[1 + GameScreen.randomInt(7)];
            cellState[i] = 1;
            cellTimer[i] = 0;
        }
        // Before this the first cards follow the shuffled pictures in order, so the target would
        // always be cell 0.
        shuffle(cellImage, n);
        for (int i = 0; i < n; ++i) {
            // Exactly one cell matches. At level 0 only six cards are dealt, and pictures[0] is
            // always among them.
            if (cellImage[i] == pictures[0]) {
                target = i;
            }
        }
        row = 0;
        col = 0;
        inputLocked = true;
        picked = -1;
        phase = 0;
        hideMessage();
    }

    protected boolean isKeyDone(int dt) {
        // Each step waits until no card is turning.
        if (turning()) {
            return false;
        }
        int n = rows * cols;
        if (phase == 0) {
            for (int i = 0; i < n; ++i) {
                setCellState(i, 0);
            }
            showMessage(Engine.getText(WATCH_TEXT), true);
            wait = SHOW_MS[level];
            phase = 1;
            return false;
        }
        if (phase == 1) {
            // Example, level 0 (3000 ms, 2 rows): after 1500 ms the row is 1500 * 2 / 3000 = 1;
            // the min keeps it at 1 once the time runs out.
            wait -= dt;
            // The hidden cursor's row sweeps from the top row to the bottom one while the cards
            // show, so the base scrolls every row of a tall grid into view.
            row = Math.min(rows - 1, (SHOW_MS[level] - wait) * rows / SHOW_MS[level]);
            if (wait > 0) {
                return false;
            }
            for (int i = 0; i < n; ++i) {
                setCellState(i, 1);
            }
            // The player's cursor starts on the top row.
            row = 0;
            hideMessage();
            phase = 2;
            return false;
        }
        // All cards are face down again: the picture is named and the player's turn starts.
        String name = Engine.getText(NAME_TEXT + cellImage[target]);
        // The eight picture names have consecutive text ids starting at NAME_TEXT.
        showMessage(Engine.formatText(Engine.getText(FIND_TEXT), new String[]{name}), false);
        inputLocked = false;
        phase = 3;
        return true;
    }

    /**
     * Picks the card under the cursor: only a face-down card, and once an attempt.
     */
    protected void onCancel() {
        int i = col + row * cols;
        if (picked < 0 && cellState[i] == 1) {
            picked = i;
            inputLocked = true;
        }
    }

    protected void paintContent(Graphics g) {
        paintBoard(g);
        if (messageShown) {
            // drawText keeps the right end on screen, so an x at the screen's edge right-aligns
            // the message in the header, clear of the level the base draws on the left.
            paintMessage(g, screenWidth, headerHeight >> 1);
        }
    }

    /**
     * Centres the columns in use. The rows are centred below the header while they fit on the
     * board, and otherwise start at the header and run past the board.
     */
    protected void layoutCells() {
        // The row step is read from the base layout, which must space rows evenly.
        int stepY = cellY[1][0] - cellY[0][0];
        // Example: three columns leave one column unused, so the grid moves half a step right.
        int dx = (4 - COLS[kind]) * stepX >> 1;
        int free = boardHeight - headerHeight - (ROWS[kind] - 1) * stepY - cellHeight;
        // Negative free space counts as 0. Row 0's centre lands half a cell below the grid's top,
        // so cellY holds a cell's centre.
        int dy = headerHeight + Math.max(free >> 1, 0) - cellY[0][0] + (cellHeight >> 1);
        // All sixteen cells move, used or not.
        for (int j = 0; j < 4; ++j) {
            for (int k = 0; k < 4; ++k) {
                cellX[j][k] += dx;
                cellY[j][k] += dy;
            }
        }
    }

    private static void shuffle(int[] a, int n) {
        // Fisher–Yates over the first n entries only.
        for (int i = n - 1; i > 0; --i) {
            int j = GameScreen.randomInt(i + 1);
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
